/*
 * Stops the server, sleeps five seconds on this thread (ignoring interruption), then restarts the
 * service.
 */
package com.hpplay.happyplay;

final class DelayedRestartThread extends Thread {
	private DaemonHandler holder;

	DelayedRestartThread(DaemonHandler h) {
		holder = h;
	}

	@Override
	public final void run() {
		holder.service.stopServer();
		try {
			sleep(5000);
		} catch (InterruptedException e) {
		}
		daemonService.startServer(holder.service);
	}
}
