/*
 * Answers GetCurrentConnectionIDs. With no connection manager it fails with UPnP error 501;
 * otherwise connectionManager.setDefaultZero fills an Argument2 holder and its value becomes the
 * ConnectionIDs response pair.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;
import org.apache.http.message.BasicNameValuePair;

final class GetCurrentConnectionIdsActionHandler implements ActionHandler
{
	public GetCurrentConnectionIdsActionHandler(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		if (service.connectionManager == null) {
			throw new ActionException(501,
					"GetCurrentConnectionIDs Handler Not Specified");
		}
		Argument2 ConnectionIDs = new Argument2();
		service.connectionManager.setDefaultZero(ConnectionIDs);
		// The cast needs a String in the holder; any other type throws ClassCastException.
		response.add(new BasicNameValuePair("ConnectionIDs",
				(String)ConnectionIDs.value));
	}

	private MediaRendererDevice service;
}
