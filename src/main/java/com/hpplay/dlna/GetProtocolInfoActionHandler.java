/*
 * Answers GetProtocolInfo. It fails with UPnP error 501 when the device has no connection manager;
 * otherwise connectionManager.setProtocolDefaults fills the Source and Sink holders, which are
 * returned as two response pairs.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;
import org.apache.http.message.BasicNameValuePair;

final class GetProtocolInfoActionHandler implements ActionHandler
{
	public GetProtocolInfoActionHandler(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		if (service.connectionManager == null) {
			throw new ActionException(501,
					"GetProtocolInfo Handler Not Specified");
		}

		Argument2 Source = new Argument2();
		Argument2 Sink = new Argument2();
		service.connectionManager.setProtocolDefaults(Source, Sink);
		// Both holders are cast to String, so any other type throws ClassCastException.
		response.add(new BasicNameValuePair("Source",
				(String)Source.value));
		response.add(new BasicNameValuePair("Sink",
				(String)Sink.value));
	}

	private MediaRendererDevice service;
}
