/*
 * Implements the AVTransport side of a DLNA media renderer on a shared dlnaRender: the methods
 * read and write its transportState string, mediaType, URI and metadata fields and pass playback
 * commands to render.control under one fixed session id. setAvTransportUri has to come first,
 * because it unescapes the URI and metadata, fills the session fields, picks video, audio or image
 * and starts playback. play, pause, seek and stop then act on that media, and the get methods
 * write replies into Argument2 output holders. The states checked are NO_MEDIA_PRESENT, STOPPED,
 * TRANSITIONING, PLAYING and PAUSED_PLAYBACK.
 */
package com.hpplay.dlna;

import android.net.Uri;

import app.net.Argument2;
import app.net.MulticastGroupManager;
import com.hpplay.didl.MediaItem;
import com.hpplay.happyplay.MediaTypes;
import com.tencent.stat.StatService;

import java.util.Properties;

/**
 * Keeps no playback state of its own; everything lives on the shared render, so the action
 * handlers and this class see the same values.
 */
public class AvTransportController {
	AvTransportController(dlnaRender render) {
		this.render = render;
	}

	
	/**
	 * Ignored while stopped or empty. Video and audio are paused through the player, while an
	 * image gets no player call and only has its state changed to PAUSED_PLAYBACK.
	 */
	public void pause() {
		if ((render.transportState.equals("STOPPED"))
				|| (render.transportState.equals("NO_MEDIA_PRESENT"))) {
			return;
		}

		if (render.mediaType.equals(MediaTypes.VIDEO)) {
			render.control.pause("dlna_with_no_session_id");
		}
		if (render.mediaType.equals(MediaTypes.AUDIO)) {
			render.control.pause("dlna_with_no_session_id");
		}
		render.transportState = "PAUSED_PLAYBACK";
	}

	
	/**
	 * Writes the comma-separated list of allowed actions for the current state; a state string not
	 * matched here leaves actions.value as the caller set it.
	 */
	public void getCurrentTransportActions(Argument2 actions) {
		if ((render.transportState.equals("STOPPED"))
				|| (render.transportState.equals("NO_MEDIA_PRESENT"))) {
			actions.value = "Play";
		} else if (render.transportState.equals("PAUSED_PLAYBACK")) {
			actions.value = "Stop,Seek,Play,Pause";
		} else if (render.transportState.equals("PLAYING")) {
			actions.value = "Stop,Pause,Seek,Play";
		} else if (render.transportState.equals("TRANSITIONING")) {
			actions.value = "Stop,Play,Pause,Seek";
		}
	}

	
	/**
	 * Always reports NORMAL play mode and no record quality, whatever the render state is.
	 */
	public void getTransportSettings(Argument2 playMode,
			Argument2 recordQualityMode) {
		playMode.value = "NORMAL";
		recordQualityMode.value = "NOT_IMPLEMENTED";
	}

	
	public void getDeviceCapabilities(Argument2 playMedia,
			Argument2 recordMedia, Argument2 recordQualityModes) {
		playMedia.value = "Network,Playlist";
		recordMedia.value = "NOT_IMPLEMENTED";
		recordQualityModes.value = "NOT_IMPLEMENTED";
	}

	
	/**
	 * track is 1 only when metadata is loaded and media is present. The player gives milliseconds,
	 * and integer division by 1000 truncates before ToTimeString, so 65432 ms is reported as 65 s.
	 * absTime copies relTime and both counters are Integer.MAX_VALUE.
	 */
	public void getPositionInfo(Argument2 track, Argument2 trackDuration,
			Argument2 trackMetaData, Argument2 trackUri, Argument2 relTime,
			Argument2 absTime, Argument2 relCount, Argument2 absCount) {
		if ((render.currentMetaData.equals(""))
				|| (render.transportState.equals("NO_MEDIA_PRESENT"))) {
			track.value = Long.valueOf(0L);
		} else {
			track.value = Long.valueOf(1L);
		}
		trackDuration.value = dlnaRender.ToTimeString(render, render.control
				.getDuration("dlna_with_no_session_id") / 1000);
		trackMetaData.value = "";
		trackUri.value = "";
		relTime.value = dlnaRender.ToTimeString(render, render.control
				.getCurrentPosition("dlna_with_no_session_id") / 1000);
		absTime.value = relTime.value;
		relCount.value = Integer.valueOf(2147483647);
		absCount.value = Integer.valueOf(2147483647);
	}

	
	/**
	 * With no metadata or no media this reports 0 tracks and 00:00:00. Otherwise it reports 1
	 * track, the player duration in whole seconds, and the raw strings stored by
	 * setAvTransportUri: trackMetaData holds the URI as received and nextUri holds the metadata.
	 */
	public void getMediaInfo(Argument2 nrTracks, Argument2 mediaDuration,
			Argument2 currentUri, Argument2 currentUriMetaData,
			Argument2 nextUri, Argument2 nextUriMetaData,
			Argument2 playMedium, Argument2 recordMedium, Argument2 writeStatus) {
		if ((render.currentMetaData.equals(""))
				|| (render.transportState.equals("NO_MEDIA_PRESENT"))) {
			nrTracks.value = Long.valueOf(0L);
			mediaDuration.value = "00:00:00";
			currentUri.value = "NOT_IMPLEMENTED";
			currentUriMetaData.value = "NOT_IMPLEMENTED";
		} else {
			nrTracks.value = Long.valueOf(1L);
			mediaDuration.value = dlnaRender.ToTimeString(render, render.control
					.getDuration("dlna_with_no_session_id") / 1000);
			currentUri.value = render.trackMetaData;
			currentUriMetaData.value = render.nextUri;
		}

		nextUri.value = "NOT_IMPLEMENTED";
		nextUriMetaData.value = "NOT_IMPLEMENTED";
		playMedium.value = "NETWORK";
		recordMedium.value = "NOT_IMPLEMENTED";
		writeStatus.value = "NOT_IMPLEMENTED";
	}

	
	/**
	 * Acts only while media is loaded and not stopped. The target string is converted by
	 * dlnaRender.ToTimeInteger for video or audio, an image ignores the seek, and transportState
	 * is not changed.
	 */
	public void seek(String target) {
		if ((!render.transportState.equals("STOPPED"))
				&& (!render.transportState.equals("NO_MEDIA_PRESENT"))) {
			if (render.mediaType.equals(MediaTypes.VIDEO)) {
				render.control.seekTo("dlna_with_no_session_id",
						dlnaRender.ToTimeInteger(render, target));
			}
			if (render.mediaType.equals(MediaTypes.AUDIO)) {
				render.control.seekTo("dlna_with_no_session_id",
						dlnaRender.ToTimeInteger(render, target));
			}
		}
	}

	
	/**
	 * A null or empty uri is ignored and keeps the current media. Otherwise the caller is blocked
	 * by sleeps: up to about 6 s waiting for a busy session, plus 1 s after starting video.
	 */
	public void setAvTransportUri(String uri, String metaData) {
		if ((uri == null) || (uri.equals(""))) {
			return;
		}

		render.trackMetaData = uri;
		render.nextUri = metaData;

		// unescapeXml is applied again and again until one pass returns its input unchanged;
		// currentMetaData ends up as the URL that is played.
		render.currentMetaData = MulticastGroupManager.unescapeXml(uri);
		while (!render.currentMetaData.equals(uri)) {
			uri = render.currentMetaData;
			render.currentMetaData = MulticastGroupManager.unescapeXml(uri);
		}
		Uri.parse(render.currentMetaData);

		render.nextMetaData = MulticastGroupManager.unescapeXml(metaData);
		while (!render.nextMetaData.equals(metaData)) {
			metaData = render.nextMetaData;
			render.nextMetaData = MulticastGroupManager.unescapeXml(metaData);
		}
		dlnaRender.getMetaDataTitle(render, render.nextMetaData);

		// clazz is assigned on every path below: from the parsed item's class, from
		// dlnaRender.getMetaDataClass, or from the tag fallback in the catch block.
		String clazz;
		try {
			// Each field copied from the parsed item has null or a lone ">" turned into an empty
			// string, so later code can call equals on it without a null check.
			MediaItem mi = MediaItem.parse(render.nextMetaData);
			render.session.password = mi.getAlbum();
			if (render.session.password == null) {
				render.session.password = "";
			}
			if (render.session.password.equals(">")) {
				render.session.password = "";
			}
			render.session.appName = mi.getArtist();
			if (render.session.appName == null) {
				render.session.appName = "";
			} else if (render.session.appName.equals(">")) {
				render.session.appName = "";
			}
			render.session.userName = mi.getTitle();
			if (render.session.userName == null) {
				render.session.userName = "";
			}
			if (render.session.userName.equals(">")) {
				render.session.userName = "";
			}
			render.session.pin = mi.getAlbumArtUri();
			if (render.session.pin == null) {
				render.session.pin = "";
			}
			if (render.session.pin.equals(">")) {
				render.session.pin = "";
			}
			render.session.token = mi.getCreator();
			if (render.session.token == null) {
				render.session.token = "";
			} else if (render.session.token.equals(">")) {
				render.session.token = "";
			}
			// The class is lowercased so that the lowercase startsWith checks below also match
			// values such as object.item.videoItem.
			if (mi.getUpnpClass() != null) {
				clazz = mi.getUpnpClass().toLowerCase();
			} else {
				clazz = dlnaRender.getMetaDataClass(render, render.currentMetaData);
			}
		} catch (RuntimeException e) {
			// fall back to reading the DIDL-Lite tags directly
			render.session.userName = "";
			// All session fields are cleared first, so a tag missing from the metadata leaves an
			// empty value instead of one kept from the previous media.
			render.session.password = "";
			render.session.appName = "";
			render.session.pin = "";
			render.session.token = "";
			// Text is cut by position. 10 is the length of <dc:title>, and i1 > j1 + 10 requires a
			// non-empty body. Example: <dc:title>Clip</dc:title> at index 0 gives j1 = 0 and i1 =
			// 14, so substring(10, 14) is Clip. The offsets below are 12, 13, 18 and 12, the
			// lengths of their opening tags.
			int j1 = render.nextMetaData.indexOf("<dc:title>");
			int i1 = render.nextMetaData.indexOf("</dc:title>");
			if (i1 > j1 + 10) {
				render.session.userName = render.nextMetaData.substring(j1 + 10, i1);
			}
			// Without a usable class tag the media is classed as video.
			int j3 = render.nextMetaData.indexOf("<upnp:class>");
			int i3 = render.nextMetaData.indexOf("</upnp:class>");
			if (i3 > j3 + 12) {
				clazz = render.nextMetaData.substring(j3 + 12, i3).toLowerCase();
			} else {
				clazz = "object.item.videoitem";
			}
			int j2 = render.nextMetaData.indexOf("<upnp:artist>");
			int i2 = render.nextMetaData.indexOf("</upnp:artist>");
			if (i2 > j2 + 13) {
				render.session.appName = render.nextMetaData.substring(j2 + 13, i2);
			}
			int j4 = render.nextMetaData.indexOf("<upnp:albumArtURI>");
			int i4 = render.nextMetaData.indexOf("</upnp:albumArtURI>");
			if (i4 > j4 + 18) {
				render.session.pin = render.nextMetaData.substring(j4 + 18, i4);
			}
			int j5 = render.nextMetaData.indexOf("<dc:creator>");
			int i5 = render.nextMetaData.indexOf("</dc:creator>");
			if (i5 > j5 + 12) {
				render.session.token = render.nextMetaData.substring(j5 + 12, i5);
			}
			// The closing bracket in <upnp:album> stops this search from matching the
			// <upnp:albumArtURI> tag.
			int j6 = render.nextMetaData.indexOf("<upnp:album>");
			int i6 = render.nextMetaData.indexOf("</upnp:album>");
			if (i6 > j6 + 12) {
				render.session.password = render.nextMetaData.substring(j6 + 12, i6);
			}
		}

		// startsWith also accepts subclasses such as object.item.videoitem.movie. A class that
		// matches none of the three prefixes leaves mediaType as the previous media set it.
		try {
			if (render.nextMetaData != null) {
				if (clazz.startsWith("object.item.videoitem")) {
					render.mediaType = "video";
				}
				if (clazz.startsWith("object.item.imageitem")) {
					render.mediaType = "image";
				}
				if (clazz.startsWith("object.item.audioitem")) {
					render.mediaType = "audio";
				}
			} else {
				render.mediaType = "video";
			}
		} catch (Exception e) {
			render.mediaType = "video";
			render.nextMetaData = "";
		}

		// When the running session is seeking or buffering, these flags are raised before the wait
		// below.
		if ((render.session.seeking) || (render.session.buffering)) {
			render.session.reverse = true;
			if (render.session.seeking) {
				render.session.fullscreen = true;
			}
			if (render.session.buffering) {
				render.session.looping = true;
			}
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
			}
			// wait a few seconds at most for the running session to wind down
			for (int i = 0;; i++)
			{
				// The loop sleeps for i = 0 to 50 and breaks at 51, so after the first 1 s it can
				// wait up to 51 × 100 ms = 5.1 s more, about 6.1 s in all.
				if (((!render.session.seeking) && (!render.session.buffering))
						|| (i > 50))
				{
					break;
				}
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
				}
			}
			// Cleared whether or not the session finished within the wait.
			render.session.looping = false;
			render.session.fullscreen = false;
		}

		// Every branch below starts from STOPPED. An image ends in PLAYING, video and audio in
		// TRANSITIONING, and any other mediaType stays STOPPED.
		render.transportState = "STOPPED";

		// An initialized session receives the image by broadcast, together with the
		// dlnaRender.md5Hex value of the URL; otherwise the player's photo callback shows it. The
		// early return skips the video and audio paths.
		if (render.mediaType.equals("image")) {
			String url = dlnaRender.md5Hex(render.currentMetaData);
			if (render.session.initialized) {
				dlnaRender.broadcastMessage(render, "com.hpplaysdk.photo.C_IMAGE", render.currentMetaData, url, "DLNA");
			} else {
				render.control.onPhotoDisplay("dlna_with_no_session_id",
						render.currentMetaData,
						"");
			}
			render.transportState = "PLAYING";

			Properties contentValues = new Properties();
			contentValues.setProperty("type", "picture");
			StatService.trackCustomKVEvent(render.appContext, "dlna", contentValues);
			return;
		}

		if (render.mediaType.equals(MediaTypes.VIDEO)) {
			// A newly set video is requested from position 0.0, which setVideoUrl then reads from
			// render.startPosition.
			dlnaRender.setStartPosition(render, 0.0F);

			// The preference is stored as a string, and parseInt throws NumberFormatException if
			// it is not numeric; a value of 2 sends every source through the smaller buffer.
			int enable_video_cache_select = Integer.parseInt(render.prefs.getString(
					"happyplay_enable_video_cache_select_preference", "1"));

			// host is lowercased only for the prefix tests, while url keeps its original case for
			// playback.
			String host = render.currentMetaData.toLowerCase();
			String url = render.currentMetaData;
			render.session.retryCount = 0;
			render.session.remoteAddress = render.currentMetaData;
			// local network sources that are not HLS get the larger buffer
			if (((host.startsWith("http://192.168.")) || (host
					.startsWith("http://172.16.")) || (host
					.startsWith("http://10.")))
					&& (!host.contains(".m3u8"))
					&& (enable_video_cache_select != 2)) {
				render.currentUri = "192.168.";
				render.session.bufferSize = 61440;
				render.control.setVideoUrl("dlna_with_no_session_id",
						url,
						render.startPosition,
						"DLNA",
						"",
						render.airPlayListener);
				render.control.play("dlna_with_no_session_id");
			} else {
				// With currentUri empty, stop() skips the player stop for this video unless the
				// sync-to-device preference is on.
				render.currentUri = "";
				render.session.bufferSize = 20480;
				render.control.setVideoUrl("dlna_with_no_session_id",
						url,
						render.startPosition,
						"DLNA",
						"",
						render.airPlayListener);
				render.control.play("dlna_with_no_session_id");
			}

			// The state is set before the 1 s sleep, so a sendLastChange made by the caller after
			// return reports TRANSITIONING.
			render.transportState = "TRANSITIONING";

			Properties contentValues = new Properties();
			contentValues.setProperty("type", "video");
			StatService.trackCustomKVEvent(render.appContext,
					"dlna",
					contentValues);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
		} else {
			// Audio uses the 20480 buffer, plays from render.startPosition as it stands and leaves
			// currentUri unchanged.
			if (render.mediaType.equals(MediaTypes.AUDIO)) {
				render.session.bufferSize = 20480;
				render.control.setVideoUrl("dlna_with_no_session_id",
						render.currentMetaData,
						render.startPosition,
						"DLNA",
						"",
						render.airPlayListener);
				render.control.play("dlna_with_no_session_id");
				render.transportState = "TRANSITIONING";
				Properties contentValues = new Properties();
				contentValues.setProperty("type", "music");
				StatService.trackCustomKVEvent(render.appContext,
						"dlna",
						contentValues);
			}
		}
	}

	
	/**
	 * Needs loaded media, so once stop() has cleared currentMetaData, play does nothing until a
	 * new URI is set. From STOPPED the URL is loaded again before play; any other state only
	 * resumes. Either way the state becomes PLAYING, including for an image, which gets no player
	 * call.
	 */
	public void play() {
		if ((!render.transportState.equals("NO_MEDIA_PRESENT"))
				&& (!render.currentMetaData.equals(""))) {
			if (render.transportState.equals("STOPPED")) {
				if (render.mediaType.equals(MediaTypes.VIDEO)) {
					render.control.setVideoUrl("dlna_with_no_session_id",
							render.currentMetaData,
							render.startPosition,
							"DLNA",
							"",
							render.airPlayListener);
					render.control.play("dlna_with_no_session_id");
				}
				if (render.mediaType.equals(MediaTypes.AUDIO)) {
					render.control.setVideoUrl("dlna_with_no_session_id",
							render.currentMetaData,
							render.startPosition,
							"DLNA",
							"",
							render.airPlayListener);
					render.control.play("dlna_with_no_session_id");
				}
				render.transportState = "PLAYING";
			} else {
				if (render.mediaType.equals(MediaTypes.VIDEO)) {
					render.control.play("dlna_with_no_session_id");
				}
				if (render.mediaType.equals(MediaTypes.AUDIO)) {
					render.control.play("dlna_with_no_session_id");
				}
				render.transportState = "PLAYING";
			}
		}
	}

	
	/**
	 * Status is always OK and speed always 1.
	 */
	public void getTransportInfo(Argument2 currentTransportState,
			Argument2 currentTransportStatus, Argument2 currentSpeed) {
		currentTransportState.value = render.transportState;
		currentTransportStatus.value = "OK";
		currentSpeed.value = "1";
	}

	
	/**
	 * Returns at once when already stopped or empty. An image is closed through
	 * dlnaRender.stopPhoto or onPhotoDispose, matching how setAvTransportUri showed it. Audio is
	 * stopped by a broadcast. Video calls the player's stop, except when sync is off and
	 * currentUri is empty; then the method returns before anything is reset.
	 */
	public void stop() {
		if (((render.transportState.equals("STOPPED")) || (render.transportState
				.equals("NO_MEDIA_PRESENT"))))
		{
			return;
		}
		if (render.mediaType.equals(MediaTypes.IMAGE)) {
			if (!render.transportState.equals("STOPPED")) {
				if (render.session.initialized) {
					dlnaRender.stopPhoto(render);
				} else {
					render.control.onPhotoDispose();
				}
				render.transportState = "STOPPED";
				render.currentMetaData = "";
				dlnaRender.getMetaDataTitle(render, "");
			}
		} else{
			if ((render.mediaType.equals(MediaTypes.AUDIO)))
			{
				render.session.paused = false;
				if (render.transportState.equals("STOPPED")) {
					return;
				}
				dlnaRender.broadcastMessage(render, "com.hpplaysdk.music.DLNA_STOP_MUSIC", "");
			} else {
				if (render.transportState.equals("STOPPED")) {
					return;
				}
				if (render.prefs.getBoolean("happyplay_enable_sync_to_device", false))
				{
					render.control.stop("dlna_with_no_session_id");
				} else {
					if (render.currentUri.equals("")) {
						return;
					}
					render.control.stop("dlna_with_no_session_id");
				}
			}
			// Once metadata, position, duration and currentUri are cleared, play() cannot restart
			// this media and a new URI must be set.
			render.session.durationMs = 0;
			render.session.positionMs = 0;
			render.transportState = "STOPPED";
			render.currentMetaData = "";
			dlnaRender.getMetaDataTitle(render, "");
			render.currentUri = "";
		}

	}

	/**
	 * The action handlers reach this through avTransport.render to call sendLastChange after a
	 * command.
	 */
	final dlnaRender render;
}
