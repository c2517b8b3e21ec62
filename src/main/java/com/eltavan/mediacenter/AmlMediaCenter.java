/*
 * Main screen that, once a network is connected, starts the renderer/server service and the
 * control point service, watches connectivity and hotspot broadcasts, and opens UPnPError when the
 * network drops. onResume registers the receiver and starts both services once, guarded by
 * isRegist. onPause unregisters and keeps the flag true only when the activity is finishing, so
 * onDestroy stops the servers only on a real exit. Every error screen is started with request code
 * 100, and a result code of 100 finishes this activity. The three buttons open DMSShare,
 * DeviceScan or Settings.
 */
package com.eltavan.mediacenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.View;

import org.eltavan.upnp.DesUtils;
import org.cybergarage.util.Debug;

public class AmlMediaCenter extends Activity {
	
	private Context mContext;
	private IntentFilter filter;
	private GlobalReceiver mReceiver;
	/**
	 * True while the receiver is registered and the services have been started by onResume;
	 * onDestroy reads it to decide whether to stop the servers.
	 */
	private boolean isRegist = false;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Logging follows the rw.app.dlna.debug system property and is off when the property is
		// unset.
		if(!SystemProperties.getBoolean("rw.app.dlna.debug", false)){
			Debug.off();
		}
		else{
			Debug.on();
		}
		Debug.d("AmlMediaCenter", "onCreate");
		mContext = this;
		// finish() does not return, so the rest of onCreate still runs and the receiver and filter
		// are built on any chip.
		if (!DesUtils.isAmlogicChip()) {
			Debug.d("AmlMediaCenter", "Only For Amlogic Chip");
			this.finish();
		}
		
		mReceiver = new GlobalReceiver();
		
		// The filter covers connectivity changes and hotspot state changes; it is registered in
		// onResume, not here.
		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
    }

	public void onPause() {
		Debug.d("AmlMediaCenter", "**************onPause");
		super.onPause();
		if (isRegist) {
			// kept when leaving the app: onDestroy stops the servers by it
			isRegist = isFinishing();
			// Because isRegist is false after a plain pause, the next onResume registers again and
			// calls startService once more for both services.
			unregisterReceiver(mReceiver);
        }
	}

	public void onStart() {
		Debug.d("AmlMediaCenter", "**************onStart");
        super.onStart();
    }

	public void onResume() {
		super.onResume();
        Debug.d("AmlMediaCenter", "**************onResume");
        
        // Without any connected network the error screen opens instead and nothing is started; its
        // result is handled in onActivityResult.
        if(!checkNet()){
			Intent intent = new Intent();
			intent.putExtra("error_type", "error_net");
			intent.setClass(this, UPnPError.class);
			startActivityForResult(intent, 100);
		}
		else {
			if(!isRegist) {
				registerReceiver(mReceiver, filter);
				startService(new Intent(this, DMRService.class));
				startService(new Intent(this, AmlMediaCenterService.class));
				isRegist = true;
			}
		}
	}
	
	public void onStop() {
		Debug.d("AmlMediaCenter", "**************onStop");
        super.onStop();
    }
	
	public void onDestroy() {
		Debug.d("AmlMediaCenter", "**************onDestroy");
		
		if(isRegist){
			// Modes pick what to stop: DMS and DMR both "apk" stops DMRService as a whole, whose
			// onDestroy stops both devices; only one "apk" stops just that device; neither leaves
			// DMRService running. AmlMediaCenterService is stopped in every case.
			if("apk".equals(DMRService.optsave.getDMSMode()) && "apk".equals(DMRService.optsave.getDMRMode()))
				stopService(new Intent(AmlMediaCenter.this, DMRService.class));
			else if("apk".equals(DMRService.optsave.getDMSMode())){
				if(DMRService.amlMG != null)
					DMRService.amlMG.stop();
			}
			else if("apk".equals(DMRService.optsave.getDMRMode())){
				if(DMRService.dmrDev!=null)
					DMRService.dmrDev.stop();
			}			
			stopService(new Intent(AmlMediaCenter.this, AmlMediaCenterService.class));
		}
		super.onDestroy();
	}
	
	/**
	 * Click handler for the three buttons; an unknown view id starts nothing.
	 */
	public void OnButtonClick(View view){
		Intent intent = new Intent();
		switch(view.getId()) {
	        case R.id.media_server:
	        	intent.setClass(this, DMSShare.class);
	        	startActivity(intent);
	            break;

	        case R.id.media_player:
	        	intent.setClass(this, DeviceScan.class);
	        	startActivity(intent);
	            break;
	            
	        case R.id.settings:
	        	intent.setClass(this, Settings.class);
	        	startActivity(intent);
	            break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checks the result code, not the request code, so UPnPError returning 100 closes this
		// screen.
		if(100==resultCode) {
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True as soon as any entry from getAllNetworkInfo is CONNECTED; a missing manager, a null
	 * array or an empty array all give false.
	 */
	private boolean checkNet(){
		ConnectivityManager connect = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connect!=null){
			NetworkInfo[] info = connect.getAllNetworkInfo();
			if ((info != null)) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
				return false;
			}
		}			
		return false;
	}
	
	/**
	 * Handles the two actions in filter, and only receives them while registered between onResume
	 * and onPause.
	 */
	class GlobalReceiver extends BroadcastReceiver
    {   
       
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
            if (null == action) 
            {
            
            }
            else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            	NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            	Debug.d("AmlMediaCenter", "NetDevBrowserReceiver: eth: " + action + ",  " + info);
            	
            	// A broadcast with null network info is ignored; any state other than CONNECTED
            	// opens the error screen unless the device's own hotspot is enabled, which counts
            	// as a usable network here.
            	if(info!=null && info.getDetailedState()!=NetworkInfo.DetailedState.CONNECTED) {
            		WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
                	if(WifiManager.WIFI_AP_STATE_ENABLED!=wm.getWifiApState()) {
                		Debug.d("AmlMediaCenter", "********eth net error: " + info.getDetailedState() + ",  " + wm.getWifiApState());
                		Intent errorIntent = new Intent();
            			errorIntent.putExtra("error_type", "error_net");
            			errorIntent.setClass(AmlMediaCenter.this, UPnPError.class);
            			startActivityForResult(errorIntent, 100);
                	}
            	}
            }
            else if(WifiManager.WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
            	// A missing extra defaults to WIFI_AP_STATE_FAILED, which is treated as not
            	// enabled.
            	int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_FAILED);
            	Debug.d("AmlMediaCenter", "NetDevBrowserReceiver: wifi: " + action + ",  " + state);
            	if(WifiManager.WIFI_AP_STATE_ENABLED!=state) {
            		WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
                	// The live hotspot state is read again, so a broadcast that no longer matches
                	// the current state does not open the error screen.
                	if(WifiManager.WIFI_AP_STATE_ENABLED!=wm.getWifiApState()) {
                		Debug.d("AmlMediaCenter", "********wifi net error: " + state + ",  " + wm.getWifiApState());
                		Intent errorIntent = new Intent();
            			errorIntent.putExtra("error_type", "error_net");
            			errorIntent.setClass(AmlMediaCenter.this, UPnPError.class);
            			startActivityForResult(errorIntent, 100);
                	}
            	}
            }
        }
    }
	
	/**
	 * Message chain: 1 checks the active network and, unless it is missing with the hotspot off,
	 * posts 2 after 100 ms; 2 starts both services and posts 3 after 2 s; 3 does nothing.
	 */
	private Handler handlerUI=new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch(msg.what){
			case 1://Get network Information..
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				if(info==null){
					Debug.d("AmlMediaCenter", "======network info is null");
					// No network is fine as long as the wifi hotspot is enabled
					WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
					Debug.d("AmlMediaCenter", "wifi ap state=" + wm.getWifiApState());
					if(WifiManager.WIFI_AP_STATE_ENABLED!=wm.getWifiApState()) {
						Intent intent = new Intent();
						intent.putExtra("error_type", "error_net");
						intent.setClass(AmlMediaCenter.this, UPnPError.class);
						startActivity(intent);
						// Leaving here skips message 2, so the services are not started.
						break;
					}
				}
				else{
					Debug.d("AmlMediaCenter", info.toString());
				}
				handlerUI.sendEmptyMessageDelayed(2, 100);
				break;
			case 2://Start DMS+DMR
				startService(new Intent(AmlMediaCenter.this, DMRService.class));
				startService(new Intent(AmlMediaCenter.this, AmlMediaCenterService.class));
				handlerUI.sendEmptyMessageDelayed(3, 2000);
				break;
			case 3:
				break;
			}
		}
	};
}
