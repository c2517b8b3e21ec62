/*
 * Reacts to broadcasts on behalf of one daemonService: hotspot and connectivity changes start or
 * stop the server, a status request is answered with a broadcast, and control actions start or
 * stop the AirPlay and DLNA services, rename the device, and republish or remove mDNS service
 * slots. It keeps no state of its own; it reads and writes the service's flags (running, paused,
 * serverEnabled, airplayStarted, dlnaStarted, bonjourRunning) and hands delayed work to
 * service.handler as message codes 21, 22, 24 and 36, which DaemonHandler carries out. The
 * Thread.sleep calls block the delivering thread for up to about 1.7 seconds.
 */
package com.hpplay.happyplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import com.hpplay.cpu.CpuProfile;

final class DaemonReceiver extends BroadcastReceiver {
	private daemonService service;

	DaemonReceiver(daemonService s) {
		this.service = s;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;
		if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
			// Only states 10, 11 and 14 stop the server, and only one that is running with paused
			// set; DaemonHandler sets paused only when it starts services for an AP network, so a
			// server started over Wi-Fi or Ethernet is left alone.
			int apState = NetworkStatus.getApState(this.service.wifiManager);
			switch (apState) {
			case 10:
			case 11:
			case 14:
				if ((this.service.running) && (this.service.paused)) {
					this.service.paused = false;
					Logger.log("Daemon", "[AP] disconnected");
					this.service.stopServer();
				}
				break;
			case 13:
				// State 13 drops any pending 21 and 22 checks so exactly one 21 is queued, 3 s
				// out; DaemonHandler then polls every 2 s until connected and starts services if
				// the network is AP.
				while (this.service.handler.hasMessages(21))
					this.service.handler.removeMessages(21);
				while (this.service.handler.hasMessages(22))
					this.service.handler.removeMessages(22);
				this.service.handler.sendEmptyMessageDelayed(21, 3000L);
			}
			return;
		}

		if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
			String typeName = "[unknown]";
			// typeName only chooses between the Ethernet and Wi-Fi branches below; every other
			// type only updates serverEnabled.
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				typeName = "[WIFI]";
			else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
				typeName = "[ETHERNET]";
			else if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH)
				typeName = "[BLUETOOTH]";
			else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				typeName = "[MOBILE]";
			else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI)
				typeName = "[MOBILE_HIPRI]";
			else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_MMS)
				typeName = "[MOBILE]";
			else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_SUPL)
				typeName = "[MOBILE]";
			else if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX)
				typeName = "[WIMAX]";
			// serverEnabled follows whichever network this broadcast is about, so a mobile data
			// disconnect also clears it and blocks later jmdns START and DLNA start requests until
			// another connect arrives.
			if (networkInfo.isConnected()) {
				Logger.log("Daemon", networkInfo.getTypeName()
						+ " connected");
				this.service.serverEnabled = true;
			} else {
				Logger.log("Daemon", networkInfo.getTypeName()
						+ " disconnected");
				this.service.serverEnabled = false;
			}

			if (typeName.equals("[ETHERNET]")) {
				this.service.netHelper.setUseEthernet(true);
				this.service.netHelper.updateNetworkState();
				if (this.service.serverEnabled) {
					if (!this.service.running) {
						daemonService.startServer(service);
						this.service.paused = false;
					}
				} else {
					this.service.netHelper.setUseEthernet(false);
					this.service.netHelper.updateNetworkState();
					if (this.service.running) {
						this.service.stopServer();
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			}

			else if (typeName.equals("[WIFI]")) {
				// The branch follows WifiManager's current state, not the broadcast's networkInfo;
				// unknown, disabling and disabled all mark Wi-Fi off and stop a running server.
				int wifiState = this.service.wifiManager.getWifiState();
				if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
					Logger.log("Daemon", networkInfo.getTypeName()
							+ " unkown");
					daemonService.setOptionalFlag(this.service, false);
					if (this.service.running)
						this.service.stopServer();
				} else if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
					Logger.log("Daemon", networkInfo.getTypeName()
							+ " disabling");
					daemonService.setOptionalFlag(this.service, false);
					if (this.service.running)
						this.service.stopServer();
				} else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
					Logger.log("Daemon", networkInfo.getTypeName()
							+ " disabled");
					daemonService.setOptionalFlag(this.service, false);
					if (this.service.running)
						this.service.stopServer();
					if (this.service.airplayStarted)
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				} else if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
					Logger.log("Daemon", networkInfo.getTypeName()
							+ " enabling");
				} else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
					Logger.log("Daemon", networkInfo.getTypeName()
							+ " enabled");
					daemonService.setOptionalFlag(this.service, true);
					if (this.service.serverEnabled) {
						this.service.wifiManager.getConnectionInfo();
						this.service.netHelper.updateNetworkState();
						// When Wi-Fi is on but netHelper does not yet see a connection, a single
						// 22 is queued 3 s out and DaemonHandler keeps polling every 2 s until a
						// Wi-Fi connection appears.
						if (this.service.netHelper.isConnected()) {
							if (!this.service.running) {
								this.service.paused = false;
								daemonService.startServer(this.service);
							}
						} else {
							while (this.service.handler.hasMessages(21))
								this.service.handler.removeMessages(21);
							while (this.service.handler.hasMessages(22))
								this.service.handler.removeMessages(22);
							this.service.handler.sendEmptyMessageDelayed(22,
									3000L);
							return;
						}
					} else if (this.service.running) {
						this.service.paused = false;
						this.service.stopServer();
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}

		} else if (action.equals("com.hpplaysdk.happyplay.aw.REQEUST_STATUS")) {
			Intent statusIntent = new Intent();
			// The reply action reports whether bonjourRunning is set; SN is built from
			// CpuProfile.getCpuLevel() and getFun1() when getFun1() is positive, otherwise it is
			// "Trial Version".
			if (this.service.bonjourRunning)
				statusIntent
						.setAction("com.hpplaysdk.happyplay.aw.mdns_open");
			else {
				statusIntent
						.setAction("com.hpplaysdk.happyplay.aw.mdns_close");
			}
			Bundle bundle = new Bundle();
			if (this.service.jdns.getFun1() > 0)
				bundle.putString("SN",
						CpuProfile.getCpuLevel()
								+ this.service.jdns.getFun1());
			else {
				bundle.putString("SN", "Trial Version");
			}
			statusIntent.putExtras(bundle);
			this.service.sendBroadcast(statusIntent);
		} else if (action.equals("com.hpplaysdk.jmdns.START")) {
			// airplayStarted guards against double starts, and the audio and video flags are reset
			// before the main service is started under serviceId.
			if ((!this.service.airplayStarted)
					&& (this.service.serverEnabled)) {
				this.service.state.hasAudio = false;
				this.service.state.hasVideo = false;
				this.service.jdns
						.startMainService(String.valueOf(this.service.serviceId));
				this.service.startBonjour();
				this.service.airplayStarted = true;
			}
		} else if (action.equals("com.hpplaysdk.jmdns.STOP")) {
			if (this.service.airplayStarted) {
				this.service.jdns
						.stopMainService(String.valueOf(this.service.serviceId));
				this.service.stopBonjour();
				this.service.airplayStarted = false;
			}
		} else if (action.equals("com.hpplaysdk.happyplay.DLNA_RENDER_START")) {
			if ((!this.service.dlnaStarted) && (this.service.serverEnabled)) {
				this.service.jdns.startDLNA_DMRService();
				this.service.dlnaStarted = true;
			}
		} else if (action.equals("com.hpplaysdk.happyplay.DLNA_RENDER_STOP")) {
			if (this.service.dlnaStarted) {
				this.service.jdns.stopDLNA_DMRService();
				this.service.dlnaStarted = false;
			}
		} else if (action.equals("com.hpplaysdk.devicename.CHANGED")) {
			// The custom name from preferences, falling back to state.serviceName, is stored in
			// localIp; message 24 then has DaemonHandler start a DelayedRestartThread.
			this.service.localIp = this.service.prefs.getString(
					"happyplay_name_custom", this.service.state.serviceName);

			this.service.handler.sendEmptyMessage(24);
		} else {
			Bundle extras;
			int slot;
			if (action.equals("com.hpplaysdk.jmdns.REPUBLSH")) {
				extras = intent.getExtras();
				if (extras != null) {
					// INDEX is 1-based and 100 marks a missing extra; after decrementing, only
					// slots 0 to 9 of channelBusy are accepted, so INDEX 1 maps to slot 0 and
					// INDEX 11 is ignored.
					slot = extras.getInt("INDEX", 100);
					if (slot == 100)
						return;
					slot--;
					if ((slot < 0) || (slot > 9))
						return;
					// bonjourSleeping is checked once per wait, not in a loop, so the republish
					// proceeds after at most 1.7 s even if the flag is still set.
					if (this.service.bonjourSleeping) {
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
						}
					}
					if (this.service.bonjourSleeping) {
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
						}
					}
					// Clearing pending 36 and posting a new one restarts the republish timer 5 s
					// from now; DaemonHandler then republishes only if the service is idle.
					while (this.service.handler.hasMessages(36))
						this.service.handler.removeMessages(36);
					if (!this.service.handler.hasMessages(36)) {
						if (this.service.bonjourSleeping) {
							try {
								Thread.sleep(200L);
							} catch (InterruptedException e) {
							}
						}
						this.service.state.channelBusy[slot] = true;
						Logger.log("Daemon", "Republish Enabled");
						this.service.bonjourRunning = true;
						this.service.handler.sendEmptyMessageDelayed(36, 5000L);
					} else {
						if (this.service.handler.hasMessages(36)) {
							this.service.handler.removeMessages(36);
						}
						this.service.bonjourRunning = true;
						this.service.state.channelBusy[slot] = true;
						this.service.handler.sendEmptyMessageDelayed(36, 5000L);
					}
				}

			}

			else if (action.equals("com.hpplaysdk.jmdns.REOVE")) {
				extras = intent.getExtras();
				if (extras != null) {
					slot = extras.getInt("INDEX", 100);
					if (slot == 100)
						return;
					slot--;
					if ((slot < 0) || (slot > 9))
						return;
					if (this.service.bonjourSleeping) {
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
						}
					}
					// Only a busy slot is removed; its flag is cleared first, then sjdns removes
					// it unless state.useClientBonjour is set, in which case jdns does.
					if (this.service.state.channelBusy[slot]) {
						if (!this.service.state.useClientBonjour) {
							this.service.state.channelBusy[slot] = false;
							this.service.sjdns.RemoveService(slot);
							try {
								Thread.sleep(500L);
							} catch (InterruptedException e) {
							}
						} else {
							this.service.state.channelBusy[slot] = false;
							this.service.jdns.RemoveService(slot);
							try {
								Thread.sleep(500L);
							} catch (InterruptedException e) {
							}
						}
						Logger.log("Daemon", "Remove Service With Index " + slot);
					}
				}
			}
		}

	}
}
