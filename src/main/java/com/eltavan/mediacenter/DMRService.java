/*
 * Service that builds and runs two UPnP devices kept in static fields: a media renderer (dmrDev)
 * and a media server (amlMG), both named from the saved device name and given UDNs suffixed with
 * the MAC address. onCreate builds them once, onStart starts whichever is not running, and
 * onDestroy stops both, nulls them and unregisters the receiver. Renderer play requests reach
 * notifyDMR, which opens a player activity or rebroadcasts the intent, while player state
 * broadcasts go back through mDMRServiceListener to handleMsg. The static optsave holds the
 * options that AmlMediaCenter also reads when deciding what to stop.
 */
package com.eltavan.mediacenter;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.eltavan.upnp.MediaGate;
import org.eltavan.upnp.MediaRendererDevice;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.upnp.media.server.directory.file.FileDirectory;
import org.cybergarage.util.Debug;

public class DMRService extends Service {
	
	public static DMRDevice dmrDev = null;
	public static MediaGate amlMG = null;
	public static OptionSave optsave = null;
	/**
	 * Asset paths of the renderer description and its three service descriptions; copyAsset stores
	 * each one under its base name only.
	 */
	private static String mDescriptionFileName = "DMR-Intel/description.xml";
	private static String mServiceAVTFileName = "DMR-Intel/INTEL.AVTransport.scpd.xml";
	private static String mServiceRCFileName = "DMR-Intel/INTEL.RenderingControl.scpd.xml";
	private static String mServiceCMFileName = "DMR-Intel/INTEL.ConnectionManager.scpd.xml";
	private String mAbsPath = null;

	public void onCreate() {
		super.onCreate();
		Debug.d("DMRService", ">>>>>>onCreate");
		
		// Allow network access on the main thread
		StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
		// The builder starts from the current policy, so only the network check is dropped.
		StrictMode.setThreadPolicy(
				new StrictMode.ThreadPolicy.Builder(old).permitNetwork().build()
		);
		
		// An OptionSave given earlier through setOptSave is kept.
		if(optsave==null) {
			optsave = new OptionSave();
		}
		
		String name = optsave.getDeviceName();
        if (name == null)
        	name = "MediaCenter";
        
        String mac = null;
        // With no active network the type stays TYPE_WIFI, so the wifi MAC is read.
        int type = ConnectivityManager.TYPE_WIFI;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        
        if(info!=null)
        	type = info.getType();
        
        if(type == ConnectivityManager.TYPE_WIFI) {
			WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			mac = wi.getMacAddress();
		}
        else if(type == ConnectivityManager.TYPE_ETHERNET) {
        	File addressFile = new File("/sys/class/net/eth0/address");
        	if(addressFile.exists()) {
        		try {
					FileReader fr = new FileReader(addressFile);
					char[] macbuf = new char[32];
					int macnum = fr.read(macbuf);
					if(macnum>0) {
						// 17 characters is the length of a colon-separated MAC such as
						// 00:11:22:33:44:55, so anything after it, such as a trailing newline, is
						// cut off.
						if(macnum>17)
							macnum = 17;
						mac = new String(macbuf, 0, macnum);
						fr.close();
					}
	        	} catch (Exception e) {}
        	}
        }
        
        // Any other network type, or a null or failed read, falls back to the ethaddr property and
        // then to the text UNKNOWN.
        if (mac == null)
        	mac = SystemProperties.get("ubootenv.var.ethaddr", "UNKNOWN");
        
        HostInterface.resetInterface();
        
        String dmrEnabled = SystemProperties.get("net.upnp.dmr.enabled", "yes");
        // The renderer is built only when net.upnp.dmr.enabled is yes or unset; the server below
        // is built either way.
        if("yes".equals(dmrEnabled)) {
			mAbsPath = getFilesDir().getAbsolutePath();
			// Example: mDescriptionFileName yields description.xml in the app's files directory,
			// and the renderer then loads mAbsPath + "/description.xml"; the three service files
			// are copied beside it.
			String desFileName = copyAsset(mAbsPath, mDescriptionFileName);
			copyAsset(mAbsPath, mServiceAVTFileName);
			copyAsset(mAbsPath, mServiceRCFileName);
			copyAsset(mAbsPath, mServiceCMFileName);
			
			// Built once per process: a renderer left from an earlier instance is reused, and a
			// bad description leaves dmrDev null, so onStart and the receiver skip it.
			if(dmrDev==null) {
				try {
					dmrDev = new DMRDevice(mAbsPath + "/" + desFileName);
					// The MAC suffix makes the UDN differ between devices built from the same
					// description.
					dmrDev.setUDN(dmrDev.getUDN() + mac);
					dmrDev.setFriendlyName("Player-" + name);
					Debug.d("DMRService", ">>>>Create DMRDevice....");
				} catch (InvalidDescriptionException e) {
					Debug.d("DMRService", "InvalidDescriptionException = " + e.getMessage());
				}
			}
		}
        else {
        	Debug.d("DMRService", "net.upnp.dmr.enabled is no, DO NOT start DMR");
        }
		
        if(amlMG==null) {
        	try {
				amlMG = new MediaGate();
				amlMG.setFriendlyName("Server-" + name);
				amlMG.setUDN(amlMG.getUDN() + mac);
				// Share directories and share mode come from the saved options; the directories
				// are added by addShareList after start.
				amlMG.DirList = optsave.getDMSList();
				amlMG.setMode(optsave.getDMSShareMode());
				Debug.d("DMRService", ">>>>Create MediaGate....");
			} catch (InvalidDescriptionException e) {
				Debug.d("DMRService", "InvalidDescriptionException = " + e.getMessage());
			}
        }
        
        Debug.d("DMRService", "####name=" + name + ",  mac=" + mac);
		
		IntentFilter f = new IntentFilter();
		f.addAction("com.eltavan.mediacenter.PLAY_POSTION_REFRESH");
		f.addAction("com.eltavan.mediacenter.PLAY_PAUSED");
		f.addAction("com.eltavan.mediacenter.PLAY_PLAYING");
		f.addAction("com.eltavan.mediacenter.PLAY_STOPPED");
		f.addAction("com.eltavan.mediacenter.PLAY_SETVOLUME");
		// mDMRServiceListener passes these player state actions to the renderer.
		registerReceiver(mDMRServiceListener, f);
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Every startService call lands here, so the flag keeps a running renderer from being
		// started again.
		if(dmrDev!=null && !dmrDev.isDMRStart)
		{
			if("apk".equals(optsave.getDMRMode()))
				new DMRStart("DMRStart").start();
			else 
				new DMRStart("DMRStart").start();
		}
		
		// The server is stopped first so that start begins from a stopped state, then the share
		// list is added on its own thread.
		if(amlMG!=null && !amlMG.isDMSStart) {
			amlMG.stop();
			if("apk".equals(optsave.getDMSMode()))
				amlMG.start();
			else 
				amlMG.start();
			addShareList();
		}
	}

	public void onDestroy() {
		if(amlMG!=null) {
			amlMG.stop();
			amlMG = null;
		}
		if(dmrDev!=null) {
			dmrDev.stop();
			dmrDev = null;
		}
		// Pairs with the registerReceiver at the end of onCreate.
		unregisterReceiver(mDMRServiceListener);
		super.onDestroy();
		Debug.d("DMRService", ">>>>>>onDestroy");
	}
	
	/**
	 * Starts the renderer and turns its thread into a Looper thread: prepare gives it a message
	 * queue before dealMsg runs, and loop keeps it processing messages instead of ending.
	 */
	class DMRStart extends Thread
    {
    	public DMRStart(String name){
    		super(name);
    	}
    	
    	public void run() {
    		dmrDev.start();
    		Looper.prepare();
    	    dmrDev.dealMsg();
    	    Looper.loop();
    	}
    }
	
	class DMRDevice extends MediaRendererDevice {
		
		/**
		 * Set from the result of super.start and cleared by stop; read by onStart and by the
		 * broadcast receiver.
		 */
		public boolean isDMRStart = false;
		
		public DMRDevice(String descriptionFileName)
				throws InvalidDescriptionException {
			super(descriptionFileName);
		}
		
		public boolean start() {
			Debug.d("DMRService", "*******DMRDevice start.");
			isDMRStart = super.start();
			return isDMRStart;
		}
		
		public boolean stop() {
			Debug.d("DMRService", "*******DMRDevice stop.");
			// Cleared first, so the flag reads false whatever super.stop returns.
			isDMRStart = false;
			return super.stop();
		}

		public void notifyDMR(final Intent intent) {
			Debug.d("DMRService", "notifyDMR");

			if ("com.eltavan.UPNP_PLAY_ACTION".equals(intent.getAction())) {
				String mediaType = intent.getStringExtra("media_type");
				
				if (!MusicPlayer.isRunning() && ("audio/*".equals(mediaType))){
					// NEW_TASK is needed to start an activity from a service context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(DMRService.this, MusicPlayer.class);
					DMRService.this.stopMediaPlayer();
					DMRService.this.startActivity(intent);
					return;
				}
				if (!VideoPlayer.running && ("video/*".equals(mediaType))){
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(DMRService.this, VideoPlayer.class);
					DMRService.this.stopMediaPlayer();
					DMRService.this.startActivity(intent);
					return;
				}
				if (!ImageFromUrl.running && ("image/*".equals(mediaType))){
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(DMRService.this, ImageFromUrl.class);
					DMRService.this.startActivity(intent);
					return;
				}
			}
			
			DMRService.this.sendBroadcast(intent);
		}
	}
	
	/**
	 * Forwards player state broadcasts to the renderer only once it has started.
	 */
	private BroadcastReceiver mDMRServiceListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(dmrDev!=null && dmrDev.isDMRStart) {
				dmrDev.handleMsg(intent);
			}
		}
		
	};
	
	/**
	 * Copies an asset into the app's private files directory under its base name and returns that
	 * name; absPath only builds a path whose name is taken. Errors are printed and the name is
	 * still returned.
	 */
	String copyAsset(String absPath, String filename) {
		String destPath = absPath+"/"+filename;
		File f = new File(destPath);

		try {
			InputStream in = getAssets().open(filename);
			FileOutputStream fos = openFileOutput(f.getName(),MODE_PRIVATE);
		    while ( in.available()>0)
			{
				int in_size = 1024;
				byte[] buf = new byte[in_size ];
				int bytesread = in.read(buf);
				fos.write(buf,0,bytesread);
			}
			fos.close();
			in.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f.getName();
	}

	public void stopMediaPlayer() {
		
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Looks only at the top activity of the most recent task.
	    ComponentName topActivity = activityManager.getRunningTasks(1).get(0).topActivity;
		String name = topActivity.getClassName();
		
		if (name != null) {
			Debug.d("DMRService", "***********\n**************\n  " +
				"current activity is " + name + ",    " + topActivity.getPackageName() + "\n\n\n");
			// Stop a built-in player that is in the foreground
			if(name.equals("com.farcore.videoplayer.playermenu")) {
				// The one class has its package restarted; the other gets a stop command broadcast
				// instead.
				activityManager.restartPackage(topActivity.getPackageName());
			}
			else if(name.equals("org.geometerplus.android.fbreader.FBReader")) {
				Intent intent = new Intent();
				intent.setAction("com.android.music.musicservicecommand.pause");
				intent.putExtra("command", "stop");
				sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Replaces the shared options; onCreate creates its own only when none has been set.
	 */
	public static void setOptSave(OptionSave opt) {
		optsave = opt;
	}
	
	/**
	 * Adds each saved share directory that currently exists to the server, on a background thread
	 * so the calling thread does not wait.
	 */
	private void addShareList() {
    	new Thread(){
    		public void run() {
    			// onDestroy may have set amlMG to null meanwhile
    			MediaGate mg = amlMG;
    			if(mg==null || mg.DirList==null)
    				return;
    			// A share whose disk is not mounted now stays in the saved list
    			for(int i=0; i<mg.DirList.size(); i++) {
    				String path = mg.DirList.get(i);
    				File dir = new File(path);
    				if(dir.exists())
    				    mg.addContentDirectory(new FileDirectory(path, path));
    			}
    		}
    	}.start();
    }
}
