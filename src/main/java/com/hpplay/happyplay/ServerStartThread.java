/*
 * Runs mainServer's AirPlay listener (runAirplayListener) on its own thread.
 */
package com.hpplay.happyplay;

final class ServerStartThread extends Thread {
	private mainServer server;
	ServerStartThread(mainServer svr) {
		this.server = svr;
	}
	@Override
	public final void run() {
		mainServer.runAirplayListener(server);
	}
}
