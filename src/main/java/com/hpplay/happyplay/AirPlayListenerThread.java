/*
 * Runs mainServer's AirPlay listener (runAirplayListener) on its own thread.
 */
package com.hpplay.happyplay;

final class AirPlayListenerThread extends Thread {
	private mainServer server;
	AirPlayListenerThread(mainServer svr) {
		this.server = svr;
	}
	@Override
	public final void run() {
		mainServer.runAirplayListener(server);
	}
}
