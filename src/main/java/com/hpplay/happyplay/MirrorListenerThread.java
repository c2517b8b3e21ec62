/*
 * Runs mainServer's mirror listener (runMirrorListener) on its own thread.
 */
package com.hpplay.happyplay;

final class MirrorListenerThread extends Thread {
	private mainServer server;
	MirrorListenerThread(mainServer svr) {
		this.server = svr;
	}
	@Override
	public final void run() {
		mainServer.runMirrorListener(server);
	}
}
