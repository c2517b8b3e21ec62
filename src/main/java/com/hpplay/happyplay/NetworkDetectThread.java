/*
 * Runs one pass of the daemon's startup check on a worker thread and reports back only by posting
 * messages (20, 25, 27, 28) to the service handler, so most early returns mean "try again later".
 * When the data file in the service data directory is missing, it probes the active network and
 * may reconfigure Wi-Fi. Otherwise it restores or fetches the device id through jdns and waits for
 * the jdns check to pass. It then acquires a multicast lock and starts the server. All state lives
 * on holder.service, which the handler and the other daemon threads share.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

final class NetworkDetectThread extends Thread {
	private DaemonHandler holder;

	NetworkDetectThread(DaemonHandler h) {
		holder = h;
	}

	@Override
	public final void run() {
		// If either port is zero, both are reloaded from preferences (defaults 52233 and 52244)
		// and written back. So a run with AirPlay port 7000 and RAOP port 0 also replaces 7000 with
		// the stored or default value.
		if (holder.service.state.audioBufferSize == 0
				|| holder.service.state.videoBufferSize == 0) {
			holder.service.state.audioBufferSize = holder.service.prefs
					.getInt("airplay_port", 52233);
			holder.service.state.videoBufferSize = holder.service.prefs
					.getInt("raop_port", 52244);
			SharedPreferences.Editor editor = holder.service.prefs.edit();
			editor.putInt("airplay_port",
					holder.service.state.audioBufferSize);
			editor.putInt("raop_port",
					holder.service.state.videoBufferSize);
			editor.commit();
		}

		File tFile2 = new File("/mnt/sdcard/allcast/happyplay.dat");
		File tFile = new File(holder.service.dataDir + "/happyplay.dat");
		 // Every path through this block returns, so the id setup below runs only on a later pass
		 // that finds the file; the copy on external storage is deleted here.
		 if (tFile.exists() == false) {
			if (tFile2.exists())
				tFile2.delete();
			holder.service.dnsEnabled = true;
			ConnectivityManager conn = (ConnectivityManager) holder.service.
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conn.getActiveNetworkInfo();

			// With no active network, message 20 retries in 5 s; every unresolved case below uses
			// the same retry.
			if (info == null) {
				Logger.log("Daemon", "Null NetworkInfo,Detect Network Info ......");
				holder.service.handler.sendEmptyMessageDelayed(
						20, 5000);
				return;
			} else if (info != null) {
				if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
					Logger.log("Daemon", info.getTypeName());
					// Ethernet counts only once it has an address; until then the pass retries.
					if (daemonService.readLocalIpAddress(holder.service) == "") {
						Logger.log("Daemon", "Detect Ethernet Network Info ......");
						holder.service.handler.sendEmptyMessageDelayed(
								20, 5000);
						return;
					}
					daemonService.requestStop(holder.service,
							true);
				} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					WifiInfo wifiInfo = holder.service.wifiManager.
							getConnectionInfo();
					if (wifiInfo != null) {
						Logger.log("Daemon", info.getTypeName());
						if (wifiInfo.getMacAddress() == null) {
							// No MAC reported: fall back to the first wlan0 or eth0 interface
							try {
								// The loop stops at the first interface named wlan0 or eth0, so
								// enumeration order decides which one is used; if neither is
								// present, nothing is set.
								for (Enumeration en = NetworkInterface
										.getNetworkInterfaces(); en
										.hasMoreElements();) {
		                            NetworkInterface i = (NetworkInterface)
		                            		en.nextElement();
									if (i.getDisplayName()
											.equals("wlan0")) {
										Logger.log("Daemon", "wlan0");
										daemonService.markWifiChanged(
												holder.service, true);
										break;
									} else if (i.getDisplayName()
											.equals("eth0")) {
										Logger.log("Daemon", "eth0");
										daemonService.requestStop(
												holder.service, true);
										break;
									}
		                        }
							} catch (SocketException e) {
								Logger.log("Daemon", "Detect Wifi Network Info ......");
								holder.service.handler.
										sendEmptyMessageDelayed(
										20, 5000);
								return;
							} catch (NoSuchElementException e) {
								Logger.log("Daemon", "Detect Wifi Network Info ......");
								holder.service.handler.
										sendEmptyMessageDelayed(
										20, 5000);
								return;
							}
							// The pass goes on only if wifiChanged or stopRequested is true at
							// this point; otherwise it retries.
							if (!holder.service.wifiChanged
									&& !holder.service.stopRequested) {
								Logger.log("Daemon", "Detect Wifi Network Info ......");
								holder.service.handler.
										sendEmptyMessageDelayed(
										20, 5000);
								return;
							}
						} else {
							daemonService.markWifiChanged(
									holder.service, true);
						}
					} else if (wifiInfo == null) {
						// Same interface scan as above, used when the Wi-Fi manager returns no
						// connection info.
						try {
							for (Enumeration en = NetworkInterface
									.getNetworkInterfaces(); en
									.hasMoreElements();) {
		                        NetworkInterface i = (NetworkInterface)
		                        		en.nextElement();
								if (i.getDisplayName()
										.equals("wlan0")) {
									daemonService.markWifiChanged(
											holder.service, true);
									break;
								} else if (i.getDisplayName()
										.equals("eth0")) {
									daemonService.requestStop(
											holder.service, true);
									break;
								}
		                    }
						} catch (SocketException e) {
							Logger.log("Daemon", "Detect Wifi Network Info ......");
							holder.service.handler.
									sendEmptyMessageDelayed(
									20, 5000);
							return;
						} catch (NoSuchElementException e) {
							Logger.log("Daemon", "Detect Wifi Network Info ......");
							holder.service.handler.
									sendEmptyMessageDelayed(
									20, 5000);
							return;
						}
						if (!holder.service.wifiChanged
								&& !holder.service.stopRequested) {
							Logger.log("Daemon", "Detect Wifi Network Info ......");
							holder.service.handler.
									sendEmptyMessageDelayed(
									20, 5000);
							return;
						}
					}
				} else {
					Logger.log("Daemon", "Unknown NetworkInfo,Detect Network Info ......");
					holder.service.handler.sendEmptyMessageDelayed(
							20, 5000);
					return;
				}
			}

			// Not ready: localIp is loaded from the custom name preference, or the default name,
			// at most once (guarded by multicastEnabled), and message 25 is scheduled.
			if (!daemonService.isFeatureEnabled(
					holder.service)) {
				if (holder.service.multicastEnabled == false) {
					holder.service.multicastEnabled = true;
					holder.service.localIp = holder.service.prefs.
							getString("happyplay_name_custom",
							holder.service.state.serviceName);
				}
				holder.service.handler.
						sendEmptyMessageDelayed(
						25, 5000);
			} else {
				// Network ready but ready still false: AP mode is enabled, a network configuration
				// is added, enabled and saved, Wi-Fi is switched on, and the pass retries in 5 s.
				if (holder.service.ready == false) {
					daemonService.markReady(holder.service,
							true);
					WifiConfiguration conf = holder.service.createWifiConfiguration(
							holder.service.wifiManager,
							"HAPPY_PLAY", "12345678",
							2);
					int netId = holder.service.
							wifiManager.addNetwork(conf);
					holder.service.wifiManager.enableNetwork(netId, true);
					holder.service.wifiManager.saveConfiguration();
					holder.service.wifiManager.setWifiEnabled(true);
					holder.service.handler.
							sendEmptyMessageDelayed(20,
							5000);
				} else {
					holder.service.handler.
							sendEmptyMessageDelayed(25,
							5000);
				}
			}
			return;
		}

		// "none" marks that no id has been stored yet.
		String tempUid = holder.service.prefs.getString(
				"happyplay_uuid", "none");

		// Without a stored id, the data file is deleted and a new id is taken from getFun130; a
		// null id retries. When getFun120 is false, the pass stops after saving the id; otherwise
		// it continues to the check below.
		if (tempUid.equals("none") == true) {
			if (tFile.exists())
				tFile.delete();
			if (holder.service.jdns.getFun120() == false) {
				String tempId = holder.service.jdns.getFun130();
				if (tempId == null) {
					holder.service.handler.sendEmptyMessageDelayed(
							20, 5000);
					return;
				}
				// Ids are cut to 32 characters before setFun131 and the preference receive them; a
				// 40-character id keeps its first 32.
				if (tempId.length() > 32) {
					tempId = tempId.substring(0, 32);
				}
				holder.service.jdns.setFun131(tempId, holder.service.dataDir);
				SharedPreferences.Editor editor = holder.service.prefs.edit();
				editor.putString("happyplay_uuid", tempId);
				editor.commit();
				holder.service.handler.sendEmptyMessageDelayed(
						20, 5000);
				return;
			} else {
				String tempId = holder.service.jdns.getFun130();
				if (tempId == null) {
					holder.service.handler.sendEmptyMessageDelayed(
							20, 5000);
					return;
				}
				if (tempId.length() > 32) {
					tempId = tempId.substring(0, 32);
				}
				holder.service.jdns.setFun131(tempId, holder.service.dataDir);
				SharedPreferences.Editor editor = holder.service.prefs.edit();
				editor.putString("happyplay_uuid", tempId);
				editor.commit();
			}
		} else {
			if (tempUid.length() > 32) {
				tempUid = tempUid.substring(0, 32);
			}
			holder.service.jdns.setFun131(tempUid, holder.service.dataDir);
		}

		// While the service is not destroyed, a failing check is retried every 5 s. On the 21st
		// consecutive failure (counter above 20), counter resets and message 27 is sent at once
		// instead. A passing check resets counter, which ServerConnectThread also increments.
		if (holder.service.jdns.IsHappyPlay(null) == false) {
			if (holder.service.destroyed == false) {
				holder.service.counter++;
				if (holder.service.counter > 20) {
					holder.service.counter = 0;
					holder.service.handler.sendEmptyMessage(
							27);
				} else {
					holder.service.handler.sendEmptyMessageDelayed(
							20, 5000);
					Logger.log("Daemon", "Initing......");
				}
			}
			return;
		} else {
			holder.service.counter = 0;
		}

		holder.service.serviceId = holder.service.jdns.getFun1();
		
		// multicastEnabled ends false exactly when serviceId is positive, so the start block below
		// runs only for a positive id.
		if (holder.service.serviceId > 0) {
			holder.service.multicastEnabled = false;
		}else{
			holder.service.handler.sendEmptyMessageDelayed(25, 5000);
			holder.service.multicastEnabled = true;
		}
		holder.service.state.serviceId = holder.service.serviceId;

		if (holder.service.multicastEnabled == false) {
			// Setting the flag back to true stops the not-ready branch above from reloading
			// localIp.
			holder.service.multicastEnabled = true;
			holder.service.localIp = holder.service.prefs.getString(
					"happyplay_name_custom", holder.service.state.serviceName);
			// getFun1 is queried again here, and message 28 follows in 1 s only while dnsEnabled
			// is set.
			if (holder.service.dnsEnabled && 
					holder.service.jdns.getFun1() > 0) {
				holder.service.handler.sendEmptyMessageDelayed(
						28,
						1000);
			}
			// Once the client Bonjour choice is made, it stays for later passes; otherwise a
			// nonzero getFun400 selects it. The whole check is skipped when JmDNS is enabled.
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
			// A new multicast lock is created on each start and acquired if not already held;
			// without one, Android does not deliver multicast packets to the app.
			holder.service.multicastLock =
					holder.service.wifiManager.
					createMulticastLock("mylockjmdns");
			if (!holder.service.multicastLock.isHeld()) {
				holder.service.multicastLock.acquire();
			}
			// netHelper is started only once; startServer runs last, after the lock and the helper
			// are up.
			if (holder.service.netHelper.isStarted() == false)
				holder.service.netHelper.start();
			// The receiver sets serverEnabled from the (sticky) connectivity broadcast, which
			// startServer needs, and starts the server itself when it arrives later.
			daemonService.registerReceivers(holder.service);
			daemonService.startServer(holder.service);
		}
	}
}
