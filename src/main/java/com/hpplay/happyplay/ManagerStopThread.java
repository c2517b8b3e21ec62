/*
 * Runs ServiceManager.stopManagerServiceInThread on its own thread so the caller does not block.
 */
package com.hpplay.happyplay;

final class ManagerStopThread extends Thread {
	private ServiceManager owner;
	ManagerStopThread(ServiceManager manager) {
		this.owner = manager;
	}
	@Override
	public final void run() {
		owner.stopManagerServiceInThread();
	}
}
