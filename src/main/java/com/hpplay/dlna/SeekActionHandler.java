/*
 * Handles Seek: after the 501 check and the InstanceID parse it passes the Target string to
 * AvTransportController.seek. Unlike Pause, Play and Stop, it makes no sendLastChange call.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class SeekActionHandler implements ActionHandler
{
	public SeekActionHandler(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		if (service.avTransport == null) {
			throw new ActionException(501, "Seek Handler Not Specified");
		}

		long InstanceID = Long.valueOf(atts.getValue("InstanceID")).longValue();

		String Unit = atts.getValue("Unit");

		String Target = atts.getValue("Target");

		service.avTransport.seek(Target);
	}

	private MediaRendererDevice service;
}
