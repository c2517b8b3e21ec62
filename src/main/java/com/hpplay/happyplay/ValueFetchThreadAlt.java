package com.hpplay.happyplay;

final class ValueFetchThreadAlt extends Thread {
    private AirPlayHandler owner;
    private final String value;

    ValueFetchThreadAlt(AirPlayHandler owner, String value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        owner.server.serverIp = mainServer.lookupHost(owner.server, this.value);
    }
}
