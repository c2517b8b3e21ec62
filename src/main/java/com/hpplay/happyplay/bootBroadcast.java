/*
 * Starts or stops daemonService in response to two custom broadcast actions and logs each action
 * it receives; other actions are only logged, and a null intent is ignored.
 */
package com.hpplay.happyplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class bootBroadcast extends BroadcastReceiver {
    // A manifest receiver is created anew for each broadcast, so it keeps no state between them.
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Logger.log("Broadcast", action);
            if ("com.hpplaysdk.happyplay.START_SERVICE".equals(action)) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(context, daemonService.class);
                serviceIntent.setFlags(Intent.FLAG_FROM_BACKGROUND);
                // Calling startService on a service that is already running does not create a
                // second one; it delivers another start request to the existing service.
                context.startService(serviceIntent);
            } else if ("com.hpplaysdk.happyplay.STOP_SERVICE".equals(action)) {
                context.stopService(new Intent(context, daemonService.class));
            }
        }
    }
}
