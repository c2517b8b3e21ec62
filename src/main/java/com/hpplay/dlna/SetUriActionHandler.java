/*
 * Handles SetAVTransportURI: after the 501 check and the InstanceID parse it passes CurrentURI and
 * CurrentURIMetaData to setAvTransportUri. That call can block for several seconds, and only then
 * does sendLastChange report the state it left. A null or empty URI changes nothing, but the
 * change is still sent.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class SetUriActionHandler implements ActionHandler
{
	public SetUriActionHandler(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		if (service.avTransport == null) {
			throw new ActionException(501,
					"SetAVTransportURI Handler Not Specified");
		}

		long InstanceID = Long.valueOf(atts.getValue("InstanceID")).longValue();

		String CurrentURI = atts.getValue("CurrentURI");

		String CurrentURIMetaData = atts.getValue("CurrentURIMetaData");

		service.avTransport.setAvTransportUri(CurrentURI, CurrentURIMetaData);
		service.avTransport.render.sendLastChange();
	}

	private MediaRendererDevice service;
}
