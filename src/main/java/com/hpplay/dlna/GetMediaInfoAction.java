/*
 * Answers the renderer's GetMediaInfo action. It reads InstanceID, has the device's avTransport
 * fill nine empty holders, and appends their values to the response list as name/value pairs, in
 * the action's argument order.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;
import org.apache.http.message.BasicNameValuePair;

final class GetMediaInfoAction implements ActionHandler
{
	public GetMediaInfoAction(MediaRendererDevice service)
	{
		this.service = service;
	}

	@Override
	public final void handle(Attributes atts, List response)
			throws ActionException
	{
		// Without an avTransport the action fails with 501 before any argument is read.
		if (service.avTransport == null) {
			throw new ActionException(501,
					"GetMediaInfo Handler Not Specified");
		}

		// Long.valueOf throws a NumberFormatException, not an ActionException, when InstanceID is
		// absent or not a number.
		long InstanceID = Long.valueOf(atts.getValue("InstanceID")).longValue();

		// Each holder goes in empty and is read back through its value field after getMediaInfo
		// returns.
		Argument2 NrTracks = new Argument2();
		Argument2 MediaDuration = new Argument2();
		Argument2 CurrentURI = new Argument2();
		Argument2 CurrentURIMetaData = new Argument2();
		Argument2 NextURI = new Argument2();
		Argument2 NextURIMetaData = new Argument2();
		Argument2 PlayMedium = new Argument2();
		Argument2 RecordMedium = new Argument2();
		Argument2 WriteStatus = new Argument2();
		service.avTransport.getMediaInfo(NrTracks, MediaDuration, CurrentURI, CurrentURIMetaData, NextURI, NextURIMetaData, PlayMedium, RecordMedium, WriteStatus);
		// NrTracks goes through String.valueOf. The other values are cast, so they must be Strings
		// or null, or the cast throws a ClassCastException.
		response.add(new BasicNameValuePair("NrTracks",
				String.valueOf(NrTracks.value)));
		response.add(new BasicNameValuePair("MediaDuration",
				(String)MediaDuration.value));
		response.add(new BasicNameValuePair("CurrentURI",
				(String)CurrentURI.value));
		response.add(new BasicNameValuePair("CurrentURIMetaData",
				(String)CurrentURIMetaData.value));
		response.add(new BasicNameValuePair("NextURI",
				(String)NextURI.value));
		response.add(new BasicNameValuePair("NextURIMetaData",
				(String)NextURIMetaData.value));
		response.add(new BasicNameValuePair("PlayMedium",
				(String)PlayMedium.value));
		response.add(new BasicNameValuePair("RecordMedium",
				(String)RecordMedium.value));
		response.add(new BasicNameValuePair("WriteStatus",
				(String)WriteStatus.value));
	}

	private MediaRendererDevice service;
}
