package com.hpplay.happyplay;

final class ValueFetchThread extends Thread {
    private AirPlayHandler owner;
    private final String value;

    ValueFetchThread(AirPlayHandler owner, String value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        owner.server.serverIp = mainServer.lookupHost(owner.server, this.value);
    }
}
