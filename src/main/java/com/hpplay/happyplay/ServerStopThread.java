/*
 * Runs mainServer.stopServerInThread on its own thread so the caller does not block.
 */
package com.hpplay.happyplay;

final class ServerStopThread extends Thread {
	private mainServer server;
	ServerStopThread(mainServer svr) {
		this.server = svr;
	}
	@Override
	public final void run() {
		server.stopServerInThread();
	}
}
