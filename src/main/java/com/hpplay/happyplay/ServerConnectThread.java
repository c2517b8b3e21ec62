/*
 * Retries the device-id setup and the jdns check on a worker thread, this time passing the
 * gateway's MAC from the ARP table. It starts the server once a positive service id arrives.
 * Failed passes re-post message 25 only while the counter shared with NetworkDetectThread is below
 * 10, so the retries stop on their own.
 */
package com.hpplay.happyplay;

import android.content.SharedPreferences;

import java.io.File;

final class ServerConnectThread extends Thread {
	private DaemonHandler holder;

	ServerConnectThread(DaemonHandler h) {
		holder = h;
	}

	@Override
	public final void run() {
			// With getFun120 false and neither wifiChanged nor stopRequested set, message 34 is
			// posted after 100 ms and the pass is retried after 5 s.
			if (holder.service.jdns.getFun120() == false && !holder.service.wifiChanged
					&& !holder.service.stopRequested) {
				holder.service.handler.
						sendEmptyMessageDelayed(
								34, 100);
				holder.service.handler.
						sendEmptyMessageDelayed(
								25, 5000);
				return;
			} else {
				String tempUid = holder.service.prefs.getString(
						"happyplay_uuid", "none");
				if (tempUid.equals("none") == true) {
					String tempId = holder.service.jdns.getFun130();
					if (tempId == null) {
						holder.service.handler.sendEmptyMessageDelayed(
								25, 5000);
						return;
					}
					// The data file is deleted only when getFun120 is false, which on this path
					// means one of the two flags is set.
					if (holder.service.jdns.getFun120() == false) {
						File tFile = new File(holder.service.dataDir +
								"/happyplay.dat");
						if (tFile.exists())
							tFile.delete();
					}
					if (tempId.length() > 32) {
						tempId = tempId.substring(0, 32);
					}
					holder.service.jdns.setFun131(tempId,
							holder.service.dataDir);
					SharedPreferences.Editor editor = holder.service.prefs.edit();
					editor.putString("happyplay_uuid", tempId);
					editor.commit();
				} else {
					if (tempUid.length() > 32) {
						tempUid = tempUid.substring(0, 32);
					}
					holder.service.jdns.setFun131(tempUid,
							holder.service.dataDir);
				}
				// counter is incremented before the checks, so a pass that starts with counter at
				// 9 reaches 10 and queues no further retry.
				holder.service.counter++;
				String gateway = null;
				// The gateway is looked up on wlan0 when wifiChanged is set and on eth0 when
				// stopRequested is set; otherwise it stays null.
				if (holder.service.wifiChanged == true ) {
					gateway = daemonService.getGatewayAddress("wlan0");
				} else if (holder.service.stopRequested == true) {
					gateway = daemonService.getGatewayAddress("eth0");
				}
				String macAddr = daemonService.getMacFromArp(gateway);
				if (macAddr != null) {
					// The MAC is uppercased and its colons removed, so aa:bb:cc:00:11:22 becomes
					// AABBCC001122.
					macAddr = macAddr.toUpperCase().replace(":", "");
				}
				if (holder.service.jdns.IsHappyPlay(macAddr) == true) {
				} else {
					// A failed check is retried in 20 s while counter is below 10.
					if (daemonService.isFeatureEnabled(
							holder.service) == false) {
						if (holder.service.counter < 10) {
								holder.service.handler.sendEmptyMessageDelayed(
										25, (5000 * 4));
						}
					} else {
						if (holder.service.counter < 10) {
								holder.service.handler.sendEmptyMessageDelayed(
										25, (5000 * 4));
						}
					}
					return;
				}

				holder.service.serviceId = holder.service.jdns.getFun1();
				holder.service.state.serviceId = holder.service.serviceId;
				// A non-positive id is retried in 10 s under the same limit; once counter reaches
				// 10, the pass only logs a timeout.
				if (holder.service.serviceId <= 0 && holder.service.counter < 10) {
					holder.service.handler.sendEmptyMessageDelayed(
									25, (5000 * 2));
				} else if (holder.service.serviceId > 0) {
					if (holder.service.dnsEnabled) {
						holder.service.handler.sendEmptyMessageDelayed(
								28, 1000);
					}
					if (daemonService.isExtendedFeatureEnabled(holder.service) == false) {
						Logger.log("Daemon", "Check Bonjour Daemon");
						if (holder.service.state.useClientBonjour == false) {
							if (holder.service.sjdns.getFun400() != 0) {
								holder.service.state.useClientBonjour = true;
								Logger.log("Daemon", "Use Client Bonjour");
							} else {
								holder.service.state.useClientBonjour = false;
								Logger.log("Daemon", "Use Server Bonjour");
							}
						} else {
							Logger.log("Daemon", "Use Client Bonjour");
						}
					} else {
						Logger.log("Daemon", "Use JmDNS");
					}
					holder.service.localIp = holder.service.prefs.getString(
							"happyplay_name_custom", holder.service.state.serviceName);
						holder.service.multicastLock = holder.service.wifiManager
								.createMulticastLock("mylockjmdns");
					if (!holder.service.multicastLock.isHeld()) {
						holder.service.multicastLock.acquire();
					}
					if (holder.service.netHelper.isStarted() == false)
						holder.service.netHelper.start();
					daemonService.registerReceivers(holder.service);
					daemonService.startServer(holder.service);
				} else {
					Logger.log("Daemon", "Try Connect Server Timeout ");
				}
			}
		}
}
