/*
 * Answers GetCurrentConnectionInfo. It fails with UPnP error 501 when the device has no connection
 * manager; otherwise connectionManager.setRenderDefaults fills seven Argument2 holders, and each
 * one is added as a name/value response pair in the fixed order RcsID to Status.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;
import org.apache.http.message.BasicNameValuePair;

final class GetCurrentConnectionInfoActionHandler implements ActionHandler
{
	public GetCurrentConnectionInfoActionHandler(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		if (service.connectionManager == null) {
			throw new ActionException(501,
					"GetCurrentConnectionInfo Handler Not Specified");
		}

		// getValue returns null when the argument is absent, and Integer.valueOf throws
		// NumberFormatException for null or non-numeric text.
		int ConnectionID = Integer.valueOf(atts.getValue("ConnectionID")).intValue();

		Argument2 RcsID = new Argument2();
		Argument2 AVTransportID = new Argument2();
		Argument2 ProtocolInfo = new Argument2();
		Argument2 PeerConnectionManager = new Argument2();
		Argument2 PeerConnectionID = new Argument2();
		Argument2 Direction = new Argument2();
		Argument2 Status = new Argument2();
		service.connectionManager.setRenderDefaults(RcsID, AVTransportID, ProtocolInfo,
				PeerConnectionManager, PeerConnectionID, Direction, Status);
		// The ID holders must contain Integer and the text holders String; another type throws
		// ClassCastException, and a null Integer throws NullPointerException on toString.
		response.add(new BasicNameValuePair("RcsID",
				((Integer)RcsID.value).toString()));
		response.add(new BasicNameValuePair("AVTransportID",
				((Integer)AVTransportID.value).toString()));
		response.add(new BasicNameValuePair("ProtocolInfo",
				(String)ProtocolInfo.value));
		response.add(new BasicNameValuePair("PeerConnectionManager",
				(String)PeerConnectionManager.value));
		response.add(new BasicNameValuePair("PeerConnectionID",
				((Integer)PeerConnectionID.value).toString()));
		response.add(new BasicNameValuePair("Direction",(String)Direction.value));
		response.add(new BasicNameValuePair("Status", (String)Status.value));
	}

	private MediaRendererDevice service;
}
