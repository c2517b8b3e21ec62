/*
 * Handles Stop: after the 501 check and the InstanceID parse it calls AvTransportController.stop
 * and then sendLastChange, which runs even when stop returned early without changing state.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class StopActionHandler implements ActionHandler
{
	public StopActionHandler(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		if (service.avTransport == null) {
			throw new ActionException(501, "Stop Handler Not Specified");
		}

		long InstanceID = Long.valueOf(atts.getValue("InstanceID")).longValue();

		service.avTransport.stop();
		service.avTransport.render.sendLastChange();
	}

	private MediaRendererDevice service;
}
