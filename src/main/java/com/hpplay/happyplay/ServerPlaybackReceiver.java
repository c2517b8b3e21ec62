/*
 * Forwards every broadcast intent it receives, together with the mainServer given at construction,
 * to mainServer.handlePlaybackIntent, and keeps no other state.
 */
package com.hpplay.happyplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServerPlaybackReceiver extends BroadcastReceiver {
    private mainServer server;

    public ServerPlaybackReceiver(mainServer server) {
        super();
        this.server = server;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mainServer.handlePlaybackIntent(server, intent);
    }
}
