/*
 * Handles mainServer messages on an Android Handler: what 1 only logs a timeout, and what 2
 * announces that mirroring ended through two broadcasts, the second carrying a STATUS extra of
 * false in its bundle. Any other message code is ignored.
 */
package com.hpplay.happyplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class MirrorStatusHandler extends Handler {
    private mainServer server;

    MirrorStatusHandler(mainServer svr) {
        this.server = svr;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Logger.debug("Server", "Time Out!!!");
                break;
            case 2:
                Intent intent = new Intent("com.hpplaysdk.happyplay.MIRROR_STOP");
                this.server.sendBroadcast(intent);
                intent = new Intent("com.hpplaysdk.happyplay.aw.SCREEN_MIRROR_STATUS");
                Bundle data = new Bundle();
                data.putBoolean("STATUS", false);
                intent.putExtras(data);
                this.server.sendBroadcast(intent);
                break;
        }
    }
}
