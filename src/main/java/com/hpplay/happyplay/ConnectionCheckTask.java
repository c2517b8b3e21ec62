/*
 * Checks whether the first pending socket of the holder's server is still alive for one service
 * name and, if it is, reposts the server's pendingTask after defaultRetries seconds, for example 3
 * giving 3000 ms. When the check fails, it cancels that task, drops the handler and reports the
 * session as stopped and closed.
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
			if (this.holder.server.isConnectionAlive((Socket) this.holder.server.pendingSockets.get(0), this.serviceName)) {
				this.holder.server.handler.postDelayed(this.holder.server.pendingTask, this.holder.server.defaultRetries * 1000);
			} else {
				if (this.holder.server.handler != null) {
					this.holder.server.handler.removeCallbacks(this.holder.server.pendingTask);
				}
				this.holder.server.handler = null;
				this.holder.server.sendPlaybackState(PlaybackState.STOPPED, this.serviceName);
				this.holder.server.sendSessionEvent(SessionType.CLOSED, this.serviceName);
			}
		} catch (NullPointerException e) {
			// This path runs when, for example, the handler is already null at the repost; it
			// reports STOPPED only, without the CLOSED session event.
			if (this.holder.server.handler != null) {
				this.holder.server.handler.removeCallbacks(this.holder.server.pendingTask);
			}
			this.holder.server.handler = null;
			this.holder.server.sendPlaybackState(PlaybackState.STOPPED, this.serviceName);
			e.printStackTrace();
		}
	}
}
