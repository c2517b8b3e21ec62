/*
 * For SetPlayMode: fails with UPnP error 501 when the device has no AVTransport controller, then
 * parses InstanceID with Long.valueOf, which throws NumberFormatException if it is missing or not
 * numeric. It reads NewPlayMode and adds nothing to the response.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class SetPlayModeActionHandler implements ActionHandler
{
	public SetPlayModeActionHandler(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		if (service.avTransport == null) {
			throw new ActionException(501, "SetPlayMode Handler Not Specified");
		}

		long InstanceID = Long.valueOf(atts.getValue("InstanceID")).longValue();

		String NewPlayMode = atts.getValue("NewPlayMode");

		AvTransportController avTransport = service.avTransport;
	}

	private MediaRendererDevice service;
}
