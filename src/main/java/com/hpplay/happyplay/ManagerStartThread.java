/*
 * Runs ServiceManager.startManagerServiceInThread on its own thread so the caller does not block.
 */
package com.hpplay.happyplay;

final class ManagerStartThread extends Thread {
	private ServiceManager owner;
	ManagerStartThread(ServiceManager manager) {
		this.owner = manager;
	}
	@Override
	public final void run() {
		owner.startManagerServiceInThread();
	}
}
