/*
 * Exposes native methods through one shared instance, from a library loaded once when the class is
 * initialized. A failed load only prints the error, and any native call afterwards throws
 * UnsatisfiedLinkError.
 */
package com.hpplay.happyplay;

import android.content.Context;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SJDNS {
    private static SJDNS instance;
    private static Context context;
    private static final Lock lock = new ReentrantLock();

    static {
        try {
            System.loadLibrary("hpplaysmdns");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * The first non-null context passed in is kept; later calls ignore their own argument, and the
     * lock stops two threads from each creating an instance.
     */
    public static SJDNS getInstance(Context ctx) {
        lock.lock();
        if (context == null) {
            context = ctx;
        }
        if (instance == null) {
            instance = new SJDNS();
        }
        lock.unlock();
        return instance;
    }

    public native int PublishService(int i, String str, String str2, String str3, short s, short s2,
                                     byte[] bArr);

    public native void RemoveService(int i);

    public native int SetFun3(String str, short s, short s2, byte[] bArr);

    public native void SetFun4();

    public native int SetFun5(String str, short s, short s2, byte[] bArr);

    public native void SetFun6();

    public native int getFun400();

    public native void setFun26(byte b);
}
