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
        owner.server.fetchedValue = mainServer.access$11300(owner.server, this.value);
    }
}
