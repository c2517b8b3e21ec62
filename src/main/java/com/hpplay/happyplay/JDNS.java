/*
 * Wraps the native hpplaymdns library and a shared Android Context behind a lazily created
 * singleton. The Java methods read settings from the default SharedPreferences, or start and stop
 * the mainServer, daemonService and dlnaRender services through that context; the native methods
 * expose the library's calls. getInstance(Context) must run first, because the other methods and
 * the no-argument getInstance rely on the stored context.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hpplay.dlna.dlnaRender;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JDNS {

	/**
	 * Captured by the first getInstance(Context) call made while it is still null; contexts passed
	 * in later calls are ignored.
	 */
	private static Context mContext = null;

	private static JDNS sInstance = null;
	private static final Lock mLock = new ReentrantLock();

	public static JDNS getInstance(Context ctx) {
		// The lock makes the check-then-create steps atomic, so concurrent callers share one
		// instance.
		mLock.lock();
		if (mContext == null) {
			mContext = ctx;
		}
		if (sInstance == null) {
			sInstance = new JDNS();
		}
		mLock.unlock();
		return sInstance;
	}

	public static JDNS getInstance() {
		// Returns null until a context has been stored, so callers must handle a missing instance
		// before getInstance(Context) has run.
		if (mContext == null) {
			return null;
		}
		mLock.lock();
		if (sInstance == null) {
			sInstance = new JDNS();
		}
		mLock.unlock();
		return sInstance;
	}

	public String getAirPlayPassword() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getString("happyplay_airplay_password", "");
	}
	
	/**
	 * Unlike getAirPlayPassword, this never returns null: a null stored value or a
	 * SecurityException both give an empty result, which BonjourPublishThread tests for to pick
	 * its flag values.
	 */
	public String getAirPlayPasswordFromBonjour(){
		String pwd = "";
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			pwd =  sp.getString("happyplay_airplay_password", "");
			if(pwd == null){
				pwd = "";
			}
		} catch (SecurityException se) {
			se.printStackTrace();
		}
		return pwd;
	}

	public boolean isDLNAEnable() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("happyplay_is_enable_dlna", true);
	}

	public boolean isAirPlayEnable() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("happyplay_is_enable_airplay", true);
	}

	public String getDeviceName() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getString("happyplay_name_custom", "AirPlay");
	}

	public void startMainService(String action) {
		Intent intent = new Intent();
		intent.setClass(mContext, mainServer.class);
		mContext.startService(intent);
	}

	public void stopMainService(String action) {
		Intent intent = new Intent();
		intent.setClass(mContext, mainServer.class);
		mContext.stopService(intent);
	}
	
	public void startDaemonFromService(String action) {
		Intent intent = new Intent(action);
		intent.setClass(mContext, daemonService.class);
		mContext.startService(intent);
	}

	public void startDLNA_DMRService() {
		Intent intent = new Intent();
		intent.setClass(mContext, dlnaRender.class);
		mContext.startService(intent);
	}

	public void stopDLNA_DMRService() {
		Intent intent = new Intent();
		intent.setClass(mContext, dlnaRender.class);
		mContext.stopService(intent);
	}

	/**
	 * Stops the renderer and then starts it again with the same intent; both calls only hand
	 * requests to the system.
	 */
	public void restartDLNA_DMRService() {
		Intent intent = new Intent();
		intent.setClass(mContext, dlnaRender.class);
		mContext.stopService(intent);
		mContext.startService(intent);
	}

	public String getGMTTime() {
		// Formats the current time at GMT with US-locale day and month names, as day name, day,
		// month, year and time followed by the literal GMT.
		SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return sdf.format(new Date());
	}

	public native int getFun27();

	public native int getFun28();

	public native int getFun29();

	public native boolean setFun21(String pwd);

	public native boolean setFun20(String cache);

	public native String getFun25(String pwd);

	public native int getFun110();

	public native int getFun3(String pwd);

	public native int getFun1();

	public native int getFun4();

	public native void freeNativeBuffer(byte[] textBuffer);

	public native byte[] allocNativeBuffer(int textBuffer);

	public native String GetFun50(String auth_key);

	public native void SetFun50(String authkey, String aeskey);

	public native void setFun300(int value);

	public native int getFun102();

	public native void setFun200();

	public native void setFun201();

	public native boolean IsHappyPlay(String string);

	public native String getFun2(String svc_type);

	public native void SetFun41();

	public native void setFun26(byte pass);

	public native String getFun6(String host);

	public native String getFun17();

	public native boolean getFun120();

	public native String getFun130();

	public native String getFun132();

	public native String getFun7();

	public native void SetFun61();

	/**
	 * BonjourPublishThread passes the first TXT record and its length here, and the second record
	 * to SetFun31, treating a zero sum of both results as success.
	 */
	public native int SetFun51(String string, short s, short bufferOffset, byte[] recvBuffer);

	public native int SetFun31(String string, short s, short bufferLength, byte[] sendBuffer);

	public native void SetFun4();

	public native void setFun131(String dev_id, String deviceId);

	public native int SetFun1(String hostname, String domain, short port, int protocol, String service_type);

	/**
	 * Used by BonjourPublishThread for the indexed entries, where a zero return is logged as
	 * success.
	 */
	public native int PublishService(
			int serviceId, 
			String token, 
			String type,
			String domain, 
			short port, 
			short bufferLength, 
			byte[] sendBuffer);

	public native void SetFun2();

	public native void SetFun6();

	public native void RemoveService(int pThis);

	public native boolean startServer(String serverName);

	public native boolean stopServer(String serverName);

	public native boolean startdaemon(String serverName);

	static {
		// A load failure is swallowed and the static fields are reset; every native method then
		// throws UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("hpplaymdns");
		} catch (UnsatisfiedLinkError ule) {

			sInstance = null;
			mContext = null;
		}
	}
}
