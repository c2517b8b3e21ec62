/*
 * Serves the GetTransportSettings action: the AVTransport controller fills the play mode and
 * record quality holders, which are returned as two response pairs.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;
import org.apache.http.message.BasicNameValuePair;

final class GetTransportSettingsAction implements ActionHandler
{
	public GetTransportSettingsAction(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		// No controller means error 501.
		if (service.avTransport == null) {
			throw new ActionException(501,
					"GetTransportSettings Handler Not Specified");
		}

		long InstanceID = Long.valueOf(atts.getValue("InstanceID")).longValue();

		Argument2 PlayMode = new Argument2();
		Argument2 RecQualityMode = new Argument2();
		// Both values are cast to String, so the controller must store Strings in them. A missing
		// InstanceID has already thrown NumberFormatException above.
		service.avTransport.getTransportSettings(PlayMode, RecQualityMode);
		response.add(new BasicNameValuePair("PlayMode",
				(String)PlayMode.value));
		response.add(new BasicNameValuePair("RecQualityMode",
				(String)RecQualityMode.value));
	}

	private MediaRendererDevice service;
}
