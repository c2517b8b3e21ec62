/*
 * Serves the GetPositionInfo action of MediaRendererDevice: the device's AVTransport controller
 * fills eight output holders, and handle copies them into the response list as name-value pairs in
 * a fixed order.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;
import org.apache.http.message.BasicNameValuePair;

final class GetPositionInfoAction implements ActionHandler
{
	public GetPositionInfoAction(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		// With no AVTransport controller on the device, the action fails with error 501 before any
		// argument is read.
		if (service.avTransport == null) {
			throw new ActionException(501,
					"GetPositionInfo Handler Not Specified");
		}

		// A missing or non-numeric InstanceID throws NumberFormatException here, not an
		// ActionException.
		long InstanceID = Long.valueOf(atts.getValue("InstanceID")).longValue();

		Argument2 Track = new Argument2();
		Argument2 TrackDuration = new Argument2();
		Argument2 TrackMetaData = new Argument2();
		Argument2 TrackURI = new Argument2();
		Argument2 RelTime = new Argument2();
		Argument2 AbsTime = new Argument2();
		Argument2 RelCount = new Argument2();
		Argument2 AbsCount = new Argument2();
		service.avTransport.getPositionInfo(Track, TrackDuration, TrackMetaData, TrackURI, RelTime, AbsTime, RelCount, AbsCount);
		// Track, RelCount and AbsCount go through String.valueOf, so a null there becomes the text
		// "null". The other fields are cast, so the controller must store Strings in them.
		response.add(new BasicNameValuePair("Track",
				String.valueOf(Track.value)));
		response.add(new BasicNameValuePair("TrackDuration",
				(String)TrackDuration.value));
		response.add(new BasicNameValuePair("TrackMetaData",
				(String)TrackMetaData.value));
		response.add(new BasicNameValuePair("TrackURI",
				(String)TrackURI.value));
		response.add(new BasicNameValuePair("RelTime",
				(String)RelTime.value));
		response.add(new BasicNameValuePair("AbsTime",
				(String)AbsTime.value));
		response.add(new BasicNameValuePair("RelCount",
				String.valueOf(RelCount.value)));
		response.add(new BasicNameValuePair("AbsCount",
				String.valueOf(AbsCount.value)));
	}

	private MediaRendererDevice service;
}
