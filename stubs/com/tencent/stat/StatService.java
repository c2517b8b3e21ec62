/*
 * Stand-in for the Tencent MTA analytics SDK's StatService: the called members only. The analytics
 * service is not rebuilt; events are logged while debugging is on and sent nowhere.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatService {
    public static void flushDataToDB(Context context) {
    }

    public static boolean startStatService(Context context, String appKey, String sdkVersion)
            throws MtaSDkException {
        return true;
    }

    public static void trackCustomKVEvent(Context context, String event, Properties properties) {
        if (StatConfig.debugEnable)
            Log.d("StatService", event + " " + properties);
    }
}
