/*
 * Service that keeps one shared AmlogicCP control point in the static amlCP, creating it once with
 * NMPR mode on, starting it on a background thread, and stopping and clearing it when the service
 * is destroyed.
 */
package com.eltavan.mediacenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.eltavan.upnp.AmlogicCP;
import org.cybergarage.util.Debug;

public class AmlMediaCenterService extends Service {

	/**
	 * Static, so a control point created by an earlier instance is reused by onCreate.
	 */
	public static AmlogicCP amlCP = null;
	
	public void onCreate() {
		super.onCreate();
		Debug.d("AmlMediaCenterService", "onCreate");
		if(amlCP==null) {
			amlCP = new AmlogicCP(this);
			Debug.d("AmlMediaCenterService", "create new amlCP="+amlCP);
			amlCP.setNMPRMode(true);
		}
		else{
			Debug.d("AmlMediaCenterService", "amlCP:" + amlCP);
		}
		new DMSScanThread("start").start();
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onDestroy()	{
		if(amlCP!=null) {
			amlCP.stop();
			amlCP = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Runs one control point call chosen by its thread name, "start", "search" or "stop"; any
	 * other name does nothing.
	 */
	class DMSScanThread extends Thread
    {
    	private String mThreadName;
    	
    	public DMSScanThread(String name){
    		super(name);
    		mThreadName = name;
    	}
    	
    	public void run() {
    		// nothing to do once onDestroy has set amlCP to null
    		AmlogicCP cp = amlCP;
    		if(cp == null)
    			return;
    		if(mThreadName.equals("start")){
    			cp.start();
    		}
    		else if(mThreadName.equals("search")){
    			cp.search();
    		}
    		else if(mThreadName.equals("stop")){
    			cp.stop();
    		}
    	}
    }
}
