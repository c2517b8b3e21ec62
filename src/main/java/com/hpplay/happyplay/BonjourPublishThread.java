/*
 * Advertises the device's network services over mDNS from a background thread, driven by the
 * shared daemonService and its state object. It first publishes each enabled indexed entry, then
 * waits for bonjourRunning to clear, reads the device name and MAC address, and publishes two
 * TXT-record services once the state's hasAudio and hasVideo flags are both set. The TXT bytes either
 * come from the state object or are built here with writeTxtRecordEntry. Client mode goes through jdns
 * and server mode through sjdns, and the outcome is reported by posting messages to the service
 * handler.
 */
package com.hpplay.happyplay;

final class BonjourPublishThread extends Thread {
	/**
	 * Owner of every value this thread reads and writes; apart from local counters and result
	 * codes, the thread keeps no state of its own.
	 */
	private daemonService service;

	BonjourPublishThread(daemonService daemonservice) {
		this.service = daemonservice;
	}

	@Override
	public final void run() {
		// Set once any indexed entry has been attempted; later, if a TXT record is missing, it
		// decides whether message 36 is rescheduled.
		boolean published = false;
		int i;
		int cnt;
		int nres;
		int tres;
		// publish the extra services enabled by index
		for (int index = 0; index < 10; index++) {
			// Only the first ten slots are scanned, so channelBusy and serviceProfiles must hold
			// at least ten elements. Any enabled slot sets bonjourRunning, which makes the wait
			// loop below hold until the flag is cleared elsewhere or the wait times out.
			if (this.service.state.channelBusy[index]) {
				this.service.bonjourRunning = true;
				if (!this.service.state.useClientBonjour) {
					Logger.debug("Daemon", "Server Publishing Index " + index);
					ServiceProfile profile = this.service.state.serviceProfiles[index];
					// In server mode the entry goes straight to sjdns, and a zero result is logged
					// as success.
					nres = this.service.sjdns.PublishService(profile.serviceId, profile.name, profile.type, profile.domain, profile.port, profile.flags, profile.txtRecord);
					if (nres == 0) {
						Logger.debug("Daemon", "Server Publishing Index " + index + " OK");
						published = true;
					} else {
						Logger.debug("Daemon", "Server Publishing Index " + index + " Failed");
						published = true;
					}
				} else {
					Logger.debug("Daemon", "Client Publishing Index " + index);
					// setFun200 is issued only while finished is false, followed by a
					// 4 s pause before the first client publish; the later client paths check the
					// same flag, so the call is not repeated within one started state.
					if (!this.service.state.finished) {
						this.service.jdns.setFun200();
						this.service.state.finished = true;
						try {
							Thread.sleep(4000);
						} catch (InterruptedException e) {
						}
					}
					ServiceProfile profile = this.service.state.serviceProfiles[index];
					nres = this.service.jdns.PublishService(profile.serviceId, profile.name, profile.type, profile.domain, profile.port, profile.flags, profile.txtRecord);
					if (nres == 0) {
						Logger.debug("Daemon", "Client Publishing Index " + index + " OK");
						published = true;
					} else {
						Logger.debug("Daemon", "Client Publishing Index " + index + " Failed");
						published = true;
					}
				}
			}
		}
		if (!this.service.state.useTcp) {
			// TXT records are supplied by the service state
			Logger.debug("Daemon", "Start Bonjour");
			cnt = 0;
			// Polls every 500 ms while bonjourRunning is true; cnt passes 20 after the 21st sleep,
			// so the wait gives up after about 10.5 s and publishing goes ahead anyway.
			while (this.service.bonjourRunning) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e8) {
				}
				cnt++;
				if (cnt > 20) {
					Logger.debug("Daemon", "Waiting Bonjour Stopped Timeout,please start again");
					break;
				}
			}
			// localIp receives the custom device name from preferences, falling back to the
			// state's default name; it becomes the instance name of the first record and the part
			// after '@' in the second.
			this.service.localIp = this.service.prefs.getString("happyplay_name_custom", this.service.state.serviceName);
			// If the first refresh leaves the helper not ready, one more refresh is tried; there
			// are no further retries here.
			this.service.netHelper.updateNetworkState();
			if (!this.service.netHelper.isConnected()) {
				this.service.netHelper.updateNetworkState();
			}
			String mac = this.service.netHelper.getMacAddress();
			String address = this.service.netHelper.getIpAddress();
			// Without a MAC or an address nothing is published: message 30 is queued on the
			// handler after 100 ms and the thread ends.
			if (mac == null || address == null) {
				this.service.handler.sendEmptyMessageDelayed(30, 100);
				return;
			}
			// Colons are stripped, so 00:11:22:33:44:55 becomes 001122334455, and the second
			// record is named 001122334455@name.
			this.service.serverName = mac.replace(":", "");
			i = 0;
			do {
				// Both readiness flags must be set; otherwise the loop sleeps 500 ms and checks
				// again, giving 21 checks (i from 0 through 20), about 10.5 s, before the timeout
				// warning.
				if (this.service.state.hasAudio && this.service.state.hasVideo) {
					// The service's buffer fields are loaded from state: recvBuffer and
					// bufferOffset hold the first record and its length, and sendBuffer and
					// bufferLength hold the second record and its length.
					this.service.recvBuffer = this.service.state.aesKey;
					this.service.bufferOffset = this.service.state.keyLength;
					this.service.sendBuffer = this.service.state.aesIv;
					this.service.bufferLength = this.service.state.ivLength;
					if (this.service.recvBuffer == null || this.service.sendBuffer == null) {
						Logger.debug("Daemon", "Null TXT Record,SDK Publish Abort!!!");
						// Any pending message 36 is removed first so that only one is queued, due
						// 20 s later.
						if (published) {
							while (this.service.handler.hasMessages(36)) {
								this.service.handler.removeMessages(36);
							}
							this.service.handler.sendEmptyMessageDelayed(36, 20000);
						}
						return;
					}
					if (this.service.state.useClientBonjour) {
						if (!this.service.state.finished) {
							Logger.debug("Daemon", "Start Publish Thread...");
							this.service.jdns.setFun200();
							this.service.state.finished = true;
							try {
								Thread.sleep(4000);
							} catch (InterruptedException e6) {
							}
						}
						Logger.debug("Daemon", "Client Publishing...");
						// Lengths are narrowed to short, so a record longer than 32767 bytes would
						// not reach the native call unchanged.
						nres = this.service.jdns.SetFun51(this.service.localIp, (short) this.service.state.audioBufferSize, this.service.state.keyLength, this.service.state.aesKey);
						tres = this.service.jdns.SetFun31(this.service.serverName + "@" + this.service.localIp, (short) this.service.state.videoBufferSize, this.service.state.ivLength, this.service.state.aesIv);
						// Success requires the two native results to sum to zero; bonjourRunning
						// then marks the services live, and message 36 is scheduled 20 s out.
						if (nres + tres == 0) {
							Logger.debug("Daemon", "Publish OK");
							this.service.bonjourRunning = true;
							this.service.handler.sendEmptyMessageDelayed(36, 20000);
							return;
						}
						Logger.warn("Daemon", "Failed Publish " + this.service.localIp + " with " + nres + ":" + tres);
						// After a failed client publish, SetFun61 and SetFun41 are called, then
						// setFun201 runs and finished is cleared, so the next run
						// calls setFun200 again.
						this.service.jdns.SetFun61();
						this.service.jdns.SetFun41();
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e7) {
						}
						if (this.service.state.finished) {
							Logger.debug("Daemon", "Stop Publish Thread...");
							this.service.jdns.setFun201();
							this.service.state.finished = false;
							try {
								Thread.sleep(4000);
							} catch (InterruptedException e10) {
							}
						}
						return;
					}
					Logger.debug("Daemon", "Server Publishing...");
					nres = this.service.sjdns.SetFun5(this.service.localIp, (short) this.service.state.audioBufferSize, this.service.state.keyLength, this.service.state.aesKey);
					tres = this.service.sjdns.SetFun3(this.service.serverName + "@" + this.service.localIp, (short) this.service.state.videoBufferSize, this.service.state.ivLength, this.service.state.aesIv);
					if (nres + tres == 0) {
						Logger.debug("Daemon", "Publish OK");
						this.service.bonjourRunning = true;
						this.service.handler.sendEmptyMessageDelayed(36, 20000);
						return;
					}
					Logger.warn("Daemon", "Failed Publish " + this.service.localIp + " with " + nres + ":" + tres);
					// A server failure calls SetFun6 and SetFun4 and waits 2 s; the server path
					// has no start or stop step for the publish thread.
					this.service.sjdns.SetFun6();
					this.service.sjdns.SetFun4();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e11) {
					}
					return;
				}
				Logger.debug("Daemon", "Waiting Service Init Count " + i);
				i++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e9) {
				}
			} while (i <= 20);
			Logger.warn("Daemon", "Publish Timeout!!!");
			return;
		} else {
			Logger.debug("Daemon", "Start Bonjour");
			cnt = 0;
			while (this.service.bonjourRunning) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				cnt++;
				if (cnt > 20) {
					Logger.debug("Daemon", "Waiting Bonjour Stopped Timeout,please start again");
					break;
				}
			}
			// Publishing continues when either native check returns zero or more; only when both
			// are negative does the thread log and end without publishing.
			if (this.service.jdns.getFun1() < 0 && this.service.jdns.getFun110() < 0) {
				Logger.debug("Daemon", "NO Connect?");
			} else {
				this.service.localIp = this.service.prefs.getString("happyplay_name_custom", this.service.state.serviceName);
				this.service.netHelper.updateNetworkState();
				if (!this.service.netHelper.isConnected()) {
					this.service.netHelper.updateNetworkState();
				}
				String mac = this.service.netHelper.getMacAddress();
				String address = this.service.netHelper.getIpAddress();
				if(mac == null || address == null) {
					this.service.handler.sendEmptyMessageDelayed(30, 100);
					return;
				}
				// The screen-password preference, together with the stored password from
				// getAirPlayPasswordFromBonjour, which never returns null, decides the flags, sf
				// and pw values below.
				boolean password = this.service.prefs.getBoolean("happyplay_use_screenpassword", false);
				this.service.serverName = mac.replace(":", "");
				// bufferOffset is reset to zero and then advanced by each writeTxtRecordEntry call, which
				// writes a key/value pair into recvBuffer at the given offset and returns the
				// offset after it; the final value is the record length passed on publish.
				this.service.bufferOffset = 0;
				this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "deviceid=", mac, this.service.bufferOffset);
				this.service.jdns.getFun2(String.valueOf(this.service.serviceId));
				this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "features=", "0x9DD", this.service.bufferOffset);
				this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "rhd=", "1.1.0.7", this.service.bufferOffset);
				this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "srcvers=", "150.33", this.service.bufferOffset);
				// Three-way choice: with the screen password on, the value is 0x4c; otherwise an
				// empty stored password gives 0x4 and a non-empty one gives 0xc4. The sf entry in
				// the second record repeats the same choice.
				if (password) {
					this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "flags=", "0x4c", this.service.bufferOffset);
				} else if (this.service.jdns.getAirPlayPasswordFromBonjour().equals("")) {
					this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "flags=", "0x4", this.service.bufferOffset);
				} else {
					this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "flags=", "0xc4", this.service.bufferOffset);
				}
				this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "vv=", "1", this.service.bufferOffset);
				this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "model=", "AppleTV2,1", this.service.bufferOffset);
				// pw is false when the screen password is on or no stored password exists; only a
				// stored password without the screen password yields 1 here and true in the second
				// record.
				if (password || this.service.jdns.getAirPlayPasswordFromBonjour().equals("")) {
					this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "pw=", "false", this.service.bufferOffset);
				} else {
					this.service.bufferOffset = daemonService.writeTxtRecordEntry(this.service, this.service.recvBuffer, "pw=", "1", this.service.bufferOffset);
				}
				// The second record is built into sendBuffer, and bufferLength tracks its end
				// offset in the same way.
				this.service.bufferLength = 0;
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "ch=", "2", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "cn=", "0,1,3", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "da=", "true", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "et=", "0,3,5", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "md=", "0,1,2", this.service.bufferLength);
				if (password || this.service.jdns.getAirPlayPasswordFromBonjour().equals("")) {
					this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "pw=", "false", this.service.bufferLength);
				} else {
					this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "pw=", "true", this.service.bufferLength);
				}
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "sr=", "44100", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "ss=", "16", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "sv=", "false", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "tp=", "UDP", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "txtvers=", "1", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "am=", "AppleTV2,1", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "rhd=", "1.1.0.7", this.service.bufferLength);
				if (password) {
					this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "sf=", "0x4c", this.service.bufferLength);
				} else if (this.service.jdns.getAirPlayPasswordFromBonjour().equals("")) {
					this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "sf=", "0x4", this.service.bufferLength);
				} else {
					this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "sf=", "0xc4", this.service.bufferLength);
				}
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "ft=", "0x9DD", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "vn=", "3", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "vs=", "150.33", this.service.bufferLength);
				this.service.bufferLength = daemonService.writeTxtRecordEntry(this.service, this.service.sendBuffer, "vv=", "1", this.service.bufferLength);
				i = 0;
				do {
					// Same 21-check readiness wait as the other branch, but publishing uses the
					// records just built and their computed lengths.
					if (this.service.state.hasAudio && this.service.state.hasVideo) {
						if (this.service.state.useClientBonjour) {
							if (!this.service.state.finished) {
								Logger.debug("Daemon", "Start Publish Thread...");
								this.service.jdns.setFun200();
								this.service.state.finished = true;
								try {
									Thread.sleep(4000);
								} catch (InterruptedException e4) {
								}
							}
							Logger.debug("Daemon", "Client Publishing...");
							nres = this.service.jdns.SetFun51(this.service.localIp, (short) this.service.state.audioBufferSize, (short) this.service.bufferOffset, this.service.recvBuffer);
							tres = this.service.jdns.SetFun31(this.service.serverName + "@" + this.service.localIp, (short) this.service.state.videoBufferSize, (short) this.service.bufferLength, this.service.sendBuffer);
							if (nres + tres == 0) {
								Logger.debug("Daemon", "Publish OK");
								this.service.bonjourRunning = true;
								this.service.handler.sendEmptyMessageDelayed(36, 20000);
								return;
							}
							Logger.warn("Daemon", "Failed Publish " + this.service.localIp + " with " + nres + ":" + tres);
							// A client failure here waits 5 s before the publish thread is
							// stopped.
							this.service.jdns.SetFun61();
							this.service.jdns.SetFun41();
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e2) {
							}
							if (this.service.state.finished) {
								Logger.debug("Daemon", "Stop Publish Thread...");
								this.service.jdns.setFun201();
								this.service.state.finished = false;
								try {
									Thread.sleep(4000);
								} catch (InterruptedException e3) {
								}
							}
							// Clearing bonjourRunning after a failure lets the next run's wait
							// loop pass at once instead of waiting out its 10.5 s timeout.
							this.service.bonjourRunning = false;
							return;
						}
						Logger.debug("Daemon", "Server Publishing...");
						nres = this.service.sjdns.SetFun5(this.service.localIp, (short) this.service.state.audioBufferSize, (short) this.service.bufferOffset, this.service.recvBuffer);
						tres = this.service.sjdns.SetFun3(this.service.serverName + "@" + this.service.localIp, (short) this.service.state.videoBufferSize, (short) this.service.bufferLength, this.service.sendBuffer);
						if (nres + tres == 0) {
							Logger.debug("Daemon", "Publish OK");
							this.service.bonjourRunning = true;
							this.service.handler.sendEmptyMessageDelayed(36, 20000);
							return;
						}
						Logger.warn("Daemon", "Failed Publish " + this.service.localIp + " with " + nres + ":" + tres);
						this.service.sjdns.SetFun6();
						this.service.sjdns.SetFun4();
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
						}
						this.service.bonjourRunning = false;
						return;
					}
					Logger.debug("Daemon", "Waiting Service Init Count " + i);
					i++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e5) {
					}
				} while (i <= 20);
				Logger.warn("Daemon", "Publish Timeout!!!");
				return;
			}
		}

	}
}
