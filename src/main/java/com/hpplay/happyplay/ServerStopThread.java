/*
 * Runs mainServer's mirror listener (runMirrorListener) on its own thread; despite its name it
 * stops nothing.
 */
package com.hpplay.happyplay;

final class ServerStopThread extends Thread {
	private mainServer server;
	ServerStopThread(mainServer svr) {
		this.server = svr;
	}
	@Override
	public final void run() {
		mainServer.runMirrorListener(server);
	}
}
