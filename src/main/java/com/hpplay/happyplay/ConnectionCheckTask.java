/*
 * The slideshow's timer: asks the sender for the next asset on the first slideshow socket and,
 * if the request was written, reposts the server's pendingTask after retryCount seconds (the
 * slide duration), for example 3 giving 3000 ms. When the write fails, it cancels that task,
 * drops the handler, reports the slideshow as stopped and stops it.
 */
package com.hpplay.happyplay;

import java.net.Socket;

final class ConnectionCheckTask implements Runnable {
	private final String serviceName;
	private AirPlayHandler holder;

	ConnectionCheckTask(AirPlayHandler handler, String video) {
		this.holder = handler;
		this.serviceName = video;
	}

	@Override
	public final void run() {
		try {
			if (mainServer.requestSlideshowAsset(this.holder.server, (Socket) this.holder.server.connections.get(0), this.serviceName)) {
				this.holder.server.handler.postDelayed(this.holder.server.pendingTask, this.holder.server.retryCount * 1000);
			} else {
				if (this.holder.server.handler != null) {
					this.holder.server.handler.removeCallbacks(this.holder.server.pendingTask);
					this.holder.server.handler.getLooper().quit();
				}
				this.holder.server.handler = null;
				mainServer.postSlideshowEvent(this.holder.server, PlaybackState.STOPPED, this.serviceName);
				mainServer.stopSession(this.holder.server, SessionType.SLIDESHOW, this.serviceName);
			}
		} catch (NullPointerException e) {
			// This path runs when, for example, the handler is already null at the repost; it
			// reports STOPPED only, without stopping the slideshow.
			if (this.holder.server.handler != null) {
				this.holder.server.handler.removeCallbacks(this.holder.server.pendingTask);
				this.holder.server.handler.getLooper().quit();
			}
			this.holder.server.handler = null;
			mainServer.postSlideshowEvent(this.holder.server, PlaybackState.STOPPED, this.serviceName);
			e.printStackTrace();
		}
	}
}
