/*
 * Runs mainServer.lookupHost for a URL on its own thread and writes the result into the owner's
 * server.serverIp, replacing what was there.
 */
package com.hpplay.happyplay;

final class HostLookupThread extends Thread {
    private AirPlayHandler owner;
    private final String url;

    HostLookupThread(AirPlayHandler owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run() {
        owner.server.serverIp = mainServer.lookupHost(owner.server, this.url);
    }
}
