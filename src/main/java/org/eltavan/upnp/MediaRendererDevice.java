/*
 * The media center's UPnP media renderer: a MediaRenderer:1 device with AVTransport,
 * RenderingControl and ConnectionManager, built from the description file that DMRService copies
 * out of the DMR-Intel assets, with the SCPD files beside it. Remote SetAVTransportURI with Play,
 * and Pause, Stop, SetVolume and SetMute, reach notifyDMR as the com.eltavan.UPNP_*_ACTION intents
 * that the player screens follow. The players' com.eltavan.mediacenter.PLAY_* broadcasts come back
 * through handleMsg, on the thread that called dealMsg, as transport state, position and volume.
 * Changes go to the subscribers as LastChange events, and each action answers with the state
 * variables that its output arguments are related to.
 */
package org.eltavan.upnp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;

public class MediaRendererDevice extends Device {
	private static final String TAG = "MediaRendererDevice";
	private static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
	private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
	/** The media type that the metadata's res protocolInfo gives, for a URI without a known extension. */
	private static final Pattern PROTOCOL_INFO_TYPE = Pattern.compile("protocolInfo=\"[^:\"]*:[^:\"]*:(audio|video|image)/");

	private Handler handler = null;

	public MediaRendererDevice(String descriptionFileName) throws InvalidDescriptionException {
		super(descriptionFileName);
	}

	/** Takes each remote command as an intent; DMRService's device hands it to the player screens. */
	public void notifyDMR(Intent intent) {
	}

	/** From now on the players' broadcasts are taken on the calling thread's looper. */
	public void dealMsg() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				playerMessage((Intent) msg.obj);
			}
		};
	}

	public void handleMsg(Intent intent) {
		if (handler != null)
			handler.obtainMessage(0, intent).sendToTarget();
	}

	/** Also ends the message loop of dealMsg's thread. */
	public boolean stop() {
		if (handler != null) {
			handler.getLooper().quit();
			handler = null;
		}
		return super.stop();
	}

	private void playerMessage(Intent intent) {
		String action = intent.getAction();
		Debug.d(TAG, "player " + action);
		if ("com.eltavan.mediacenter.PLAY_PLAYING".equals(action)) {
			setState(AVTRANSPORT, "TransportState", "PLAYING");
		} else if ("com.eltavan.mediacenter.PLAY_PAUSED".equals(action)) {
			setState(AVTRANSPORT, "TransportState", "PAUSED_PLAYBACK");
		} else if ("com.eltavan.mediacenter.PLAY_STOPPED".equals(action)) {
			setState(AVTRANSPORT, "TransportState", "STOPPED", "RelativeTimePosition", formatTime(0),
					"AbsoluteTimePosition", formatTime(0));
		} else if ("com.eltavan.mediacenter.PLAY_SETVOLUME".equals(action)) {
			setState(RENDERING_CONTROL, "Volume", Integer.toString(intent.getIntExtra("volume", 0)));
		} else if ("com.eltavan.mediacenter.PLAY_POSTION_REFRESH".equals(action)) {
			String position = formatTime(intent.getIntExtra("position", 0));
			String duration = formatTime(intent.getIntExtra("duration", 0));
			setState(AVTRANSPORT, "RelativeTimePosition", position, "AbsoluteTimePosition", position,
					"CurrentTrackDuration", duration, "CurrentMediaDuration", duration);
		}
	}

	/** H:MM:SS of a time in milliseconds. */
	private static String formatTime(int ms) {
		int seconds = ms / 1000;
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	private String getState(String serviceType, String name) {
		return getService(serviceType).getStateVariable(name).getValue();
	}

	/**
	 * Sets the state variables of the service (name, value, ...) and sends those that changed as
	 * one LastChange event; the positions are not evented.
	 */
	private synchronized void setState(String serviceType, String... nameValues) {
		Service service = getService(serviceType);
		Node instance = new Node("InstanceID");
		instance.setAttribute("val", "0");
		for (int n = 0; n < nameValues.length; n += 2) {
			String name = nameValues[n];
			String value = nameValues[n + 1];
			if (value.equals(service.getStateVariable(name).getValue()))
				continue;
			service.getStateVariable(name).setValue(value);
			if (name.endsWith("Position"))
				continue;
			Node var = new Node(name);
			var.setAttribute("val", value);
			if (serviceType.equals(RENDERING_CONTROL))
				var.setAttribute("channel", "Master");
			instance.addNode(var);
		}
		if (instance.getNNodes() == 0)
			return;
		Node event = new Node("Event");
		event.setAttribute("xmlns", serviceType.equals(AVTRANSPORT)
				? "urn:schemas-upnp-org:metadata-1-0/AVT/" : "urn:schemas-upnp-org:metadata-1-0/RCS/");
		event.addNode(instance);
		service.getStateVariable("LastChange").setValue(event.toString());
	}

	@Override
	public boolean actionControlReceived(Action action) {
		String name = action.getName();
		Debug.d(TAG, "action " + name);
		if (name.equals("SetAVTransportURI")) {
			String uri = action.getArgumentValue("CurrentURI");
			String metaData = action.getArgumentValue("CurrentURIMetaData");
			setState(AVTRANSPORT, "AVTransportURI", uri, "AVTransportURIMetaData", metaData, "CurrentTrackURI", uri,
					"CurrentTrackMetaData", metaData, "NumberOfTracks", "1", "CurrentTrack", "1", "TransportState", "STOPPED");
		} else if (name.equals("Play")) {
			String uri = getState(AVTRANSPORT, "AVTransportURI");
			if (uri.length() == 0) {
				action.setStatus(701, "Transition not available");
				return false;
			}
			String fileName = Uri.parse(uri).getLastPathSegment();
			if (fileName == null)
				fileName = "";
			String mediaType = DesUtils.CheckMediaType(fileName);
			Matcher metaDataType = PROTOCOL_INFO_TYPE.matcher(getState(AVTRANSPORT, "AVTransportURIMetaData"));
			if (mediaType == null && metaDataType.find())
				mediaType = metaDataType.group(1) + "/*";
			Intent intent = new Intent("com.eltavan.UPNP_PLAY_ACTION");
			intent.putExtra("media_uri", uri);
			intent.putExtra("media_type", mediaType);
			intent.putExtra("file_name", fileName);
			notifyDMR(intent);
		} else if (name.equals("Pause")) {
			notifyDMR(new Intent("com.eltavan.UPNP_PAUSE_ACTION"));
		} else if (name.equals("Stop")) {
			notifyDMR(new Intent("com.eltavan.UPNP_STOP_ACTION"));
		} else if (name.equals("SetVolume")) {
			int volume = Integer.parseInt(action.getArgumentValue("DesiredVolume"));
			setState(RENDERING_CONTROL, "Volume", Integer.toString(volume));
			notifyDMR(new Intent("com.eltavan.UPNP_SETVOLUME_ACTION").putExtra("volume", volume));
		} else if (name.equals("SetMute")) {
			String desired = action.getArgumentValue("DesiredMute");
			boolean mute = desired.equals("1") || desired.equalsIgnoreCase("true");
			setState(RENDERING_CONTROL, "Mute", mute ? "1" : "0");
			notifyDMR(new Intent("com.eltavan.UPNP_SETMUTE_ACTION").putExtra("mute", mute));
		}
		for (Argument arg : action.getOutputArgumentList())
			arg.setValue(action.getService().getStateVariable(arg.getRelatedStateVariableName()).getValue());
		return true;
	}
}
