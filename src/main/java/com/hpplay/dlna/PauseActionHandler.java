/*
 * Handles Pause: after the 501 check and the InstanceID parse it calls AvTransportController.pause
 * and then sendLastChange on the shared render, so the change is sent after the state is updated.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class PauseActionHandler implements ActionHandler
{
	public PauseActionHandler(MediaRendererDevice device)
	{
		service = device;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		if (service.avTransport == null) {
			throw new ActionException(501, "Pause Handler Not Specified");
		}

		long InstanceID = Long.valueOf(atts.getValue("InstanceID")).longValue();

		service.avTransport.pause();
		service.avTransport.render.sendLastChange();
	}

	private MediaRendererDevice service;
}
