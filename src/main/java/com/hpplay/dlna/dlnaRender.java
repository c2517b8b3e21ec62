/*
 * The DLNA media renderer service. It builds the MediaRendererDevice with its three controllers,
 * puts it on the network (HTTP server, SSDP, announcements) and takes it down again, and keeps the
 * renderer state the controllers read and write. The player is the host's iControl from
 * SessionState.remoteControl; its events and the Photo screen's back key set transportState, and
 * each change of transportState goes to the subscribers as the AVTransport LastChange event.
 */
package com.hpplay.dlna;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.hpplay.happyplay.Logger;
import com.hpplay.happyplay.OnAirPlayEventListener;
import com.hpplay.happyplay.SessionState;
import com.hpplay.happyplay.iControl;
import com.hpplay.player.Photo;

import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class dlnaRender extends Service {
	// Field names follow their readers: trackMetaData holds the URI as sent and nextUri the DIDL
	// as sent, currentMetaData and nextMetaData the two unescaped.
	String transportState = "NO_MEDIA_PRESENT";
	String mediaType = "";
	String currentMetaData = "";
	String trackMetaData = "";
	String nextUri = "";
	String nextMetaData = "";
	String currentUri = "";
	String presetName = "FactoryDefaults";
	iControl control;
	SessionState session;
	Context appContext;
	SharedPreferences prefs;
	float startPosition;
	OnAirPlayEventListener airPlayListener;
	AudioManager audioManager;
	boolean muted;
	MediaRendererDevice device;

	// Starts and stops run one after another off the main thread, so a restart finds the
	// ports free again.
	private static final ExecutorService network = Executors.newSingleThreadExecutor();

	private final BroadcastReceiver photoStopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mediaType.equals("image") && "stopped".equals(intent.getStringExtra("STATUS"))) {
				transportState = "STOPPED";
				sendLastChange();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		session = SessionState.getInstance();
		control = session.remoteControl;
		appContext = getApplicationContext();
		if (session.appContext == null) {
			session.appContext = appContext;
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		airPlayListener = new OnAirPlayEventListener() {
			@Override
			public void OnPostEvent(String sessionId, String state, String value) {
				if (state.equalsIgnoreCase("playing")) {
					transportState = "PLAYING";
				} else if (state.equalsIgnoreCase("paused")) {
					transportState = "PAUSED_PLAYBACK";
				} else if (state.equalsIgnoreCase("loading")) {
					transportState = "TRANSITIONING";
				} else if (state.equalsIgnoreCase("stopped") || state.equalsIgnoreCase("ended")
						|| state.equalsIgnoreCase("error")) {
					transportState = "STOPPED";
				}
				sendLastChange();
			}
		};

		// The UDN stays the same across restarts, so control points keep knowing the renderer.
		String uuid = prefs.getString("dlna_uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("dlna_uuid", uuid).commit();
		}
		device = new MediaRendererDevice(prefs.getString("happyplay_name_custom", "AirPlay"),
				Build.MODEL, uuid, "", Build.SERIAL);
		device.avTransport = new AvTransportController(this);
		device.connectionManager = new DefaultValues(this);
		device.renderingControl = new RenderControl(this);
		sendLastChange();
		registerReceiver(photoStopReceiver, new IntentFilter("com.hpplaysdk.photo.DLNA_STOP_SLIDER_BY_USER"));

		final MediaRendererDevice started = device;
		network.execute(new Runnable() {
			public void run() {
				int port = started.device.start(Integer.parseInt(prefs.getString("dlna_port", "0")));
				Logger.info("DLNA", "renderer on port " + port);
				session.verified = port != -1;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(photoStopReceiver);
		final MediaRendererDevice stopped = device;
		network.execute(new Runnable() {
			public void run() {
				stopped.device.stop();
				session.verified = false;
			}
		});
	}

	/**
	 * Sends the current transport state to the AVTransport subscribers.
	 */
	void sendLastChange() {
		device.setLastChange("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
				+ "<TransportState val=\"" + transportState + "\"/></InstanceID></Event>");
	}

	/**
	 * Sets the music stream to volume (0-100) of its own maximum.
	 */
	void applyVolume(char volume) {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);
	}

	/**
	 * Seconds as H:MM:SS, two digits for the hours too ("00:01:30").
	 */
	static String ToTimeString(dlnaRender render, int seconds) {
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * H:MM:SS[.fff] (or fewer fields) as milliseconds.
	 */
	static int ToTimeInteger(dlnaRender render, String time) {
		double seconds = 0;
		for (String field : time.trim().split(":")) {
			seconds = seconds * 60 + Double.parseDouble(field);
		}
		return (int) (seconds * 1000);
	}

	/**
	 * The dc:title of a DIDL-Lite text, or "".
	 */
	static String getMetaDataTitle(dlnaRender render, String metaData) {
		int start = metaData.indexOf("<dc:title>");
		int end = metaData.indexOf("</dc:title>");
		return end > start + 10 && start >= 0 ? metaData.substring(start + 10, end) : "";
	}

	/**
	 * The UPnP class of a URI without metadata, from its file extension; video when unknown.
	 */
	static String getMetaDataClass(dlnaRender render, String uri) {
		String path = uri.toLowerCase().replaceAll("[?#].*", "");
		if (path.matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
			return "object.item.imageitem";
		}
		if (path.matches(".*\\.(mp3|m4a|aac|wav|wma|ogg|flac|ape)")) {
			return "object.item.audioitem";
		}
		return "object.item.videoitem";
	}

	static String md5Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends action with the extras IMAGE, IMAGE_KEY and TYPE in that order. An image while the
	 * Photo screen is not showing opens it with that intent instead.
	 */
	static void broadcastMessage(dlnaRender render, String action, String... extras) {
		String[] keys = {"IMAGE", "IMAGE_KEY", "TYPE"};
		Intent intent = new Intent(action);
		for (int i = 0; i < extras.length; i++) {
			intent.putExtra(keys[i], extras[i]);
		}
		if (action.equals("com.hpplaysdk.photo.C_IMAGE") && !render.session.connected) {
			intent.setClass(render.appContext, Photo.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			render.appContext.startActivity(intent);
		} else {
			render.appContext.sendBroadcast(intent);
		}
	}

	static void stopPhoto(dlnaRender render) {
		render.appContext.sendBroadcast(new Intent("com.hpplaysdk.photo.STOP_SLIDER"));
	}

	/**
	 * Sets the position the next video starts at.
	 */
	static void setStartPosition(dlnaRender render, float position) {
		render.startPosition = position;
	}
}
