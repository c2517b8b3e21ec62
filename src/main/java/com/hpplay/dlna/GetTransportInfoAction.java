/*
 * Serves the GetTransportInfo action: the AVTransport controller fills the state, status and speed
 * holders, which become three response pairs in that order.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;
import org.apache.http.message.BasicNameValuePair;

final class GetTransportInfoAction implements ActionHandler
{
	public GetTransportInfoAction(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		// Without a controller the action fails with error 501.
		if (service.avTransport == null) {
			throw new ActionException(501,
					"GetTransportInfo Handler Not Specified");
		}

		// A missing or non-numeric InstanceID throws NumberFormatException.
		long InstanceID = Long.valueOf(atts.getValue("InstanceID")).longValue();

		Argument2 CurrentTransportState = new Argument2();
		Argument2 CurrentTransportStatus = new Argument2();
		Argument2 CurrentSpeed = new Argument2();
		// All three values are cast to String, so the controller must store Strings in them.
		service.avTransport.getTransportInfo(CurrentTransportState, CurrentTransportStatus, CurrentSpeed);
		response.add(new BasicNameValuePair("CurrentTransportState",
				(String)CurrentTransportState.value));
		response.add(new BasicNameValuePair("CurrentTransportStatus",
				(String)CurrentTransportStatus.value));
		response.add(new BasicNameValuePair("CurrentSpeed",
				(String)CurrentSpeed.value));
	}

	private MediaRendererDevice service;
}
