/*
 * Runs mainServer.startServerInThread on its own thread so the caller does not block.
 */
package com.hpplay.happyplay;

final class ServerStartThread extends Thread {
	private mainServer server;
	ServerStartThread(mainServer svr) {
		this.server = svr;
	}
	@Override
	public final void run() {
		server.startServerInThread();
	}
}
