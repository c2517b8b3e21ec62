/*
 * Stand-in for the Tencent MTA analytics SDK's StatConfig: the called setters only. The analytics
 * service is not rebuilt; this keeps the settings and sends nothing anywhere.
 */
package com.tencent.stat;

public class StatConfig {
    static boolean debugEnable;

    public static void setAppKey(String appKey) {
    }

    public static void setInstallChannel(String channel) {
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void setAutoExceptionCaught(boolean caught) {
    }

    public static void setReportEventsByOrder(boolean byOrder) {
    }

    public static void setNumEventsCachedInMemory(int count) {
    }

    public static void setFlushDBSpaceMS(long ms) {
    }

    public static void setSendPeriodMinutes(int minutes) {
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
    }
}
