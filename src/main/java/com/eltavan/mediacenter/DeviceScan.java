/*
 * Shows the media servers that the shared control point in AmlMediaCenterService knows about as a
 * grid, and opens DeviceBrowser for the tapped server. A refresh starts a search on a background
 * thread, shows a progress bar and starts a timer that polls the server list until servers appear
 * or the poll count runs out. The timer thread hands the redraw to the UI thread through
 * searchHandler, and the broadcast receiver uses the same message when a server is added or
 * removed. The receiver is registered only between onResume and onPause, and onPause also stops
 * any running poll.
 */
package com.eltavan.mediacenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eltavan.upnp.AmlogicCP;
import org.cybergarage.util.Debug;

public class DeviceScan extends Activity {

    private final int SEARCH_TIME_OUT = 15;			// number of timer ticks before giving up
    private static final int MSG_SHOW_DEVICES = -559043635;	// hide the progress bar and redraw the grid
    private boolean is_timeout = false; 			// if the search of list is time out
    private GridView gv = null;
    private Button refresh = null;
    /**
     * The timer of the last poll; it is replaced on each search and cancelled by stopSearchTime,
     * or by the poll itself when it ends.
     */
    private Timer searchTimer = null;
    private MyToast toast_no_device = null;
    private DevReceiver mDevReceiver = null;
    private ProgressBar mProgressBar = null;

    private List<String> DevList = null;
    /**
     * Ticks counted by the poll task; it is reset to zero when a poll starts.
     */
    private int searchCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.d("DeviceScan", "onCreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_dmp);
        LinearLayout buttom_guide = (LinearLayout) findViewById(R.id.buttom_guide);
        if (buttom_guide != null && Utils.isMbx()) {
            buttom_guide.setVisibility(View.VISIBLE);
        }

        //set progress bar, may be pass a long time when searching
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);

        // create receiver
        mDevReceiver = new DevReceiver();

        // add device into grid view
        gv = (GridView) findViewById(R.id.dmpgridview);
        // The adapter items are the maps built in displayDev, so the "item_name" entry is the
        // server name handed to DeviceBrowser as "dev_name".
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
                String devName = (String) map.get("item_name");

                Intent intent = new Intent();
                intent.putExtra("dev_name", devName);
                intent.setClass(DeviceScan.this, DeviceBrowser.class);
                startActivity(intent);
            }
        });

        refresh = (Button) findViewById(R.id.refresh);
        // Any running poll is stopped before DevList is cleared and a new search is started, so an
        // old timer never overlaps the new one.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSearchTime();
                stopSearchDialog();
                DevList = null;
                new DevScanThread("search").start();
                searchDeviceList();
            }
        });

        // display device icon
        displayDev();
    }

    @Override
    public void onStop() {
        super.onStop();
        Debug.d("DeviceScan", "onStop");
        // Removes a pending "no device" toast so that it does not stay on screen after the
        // activity leaves view.
        if (toast_no_device != null) {
            toast_no_device.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.d("DeviceScan", "onResume");

        // register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltavan.UPNP_DMS_ADDED_ACTION");
        filter.addAction("com.eltavan.UPNP_DMS_REMOVED_ACTION");
        registerReceiver(mDevReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the timer here means no poll message arrives while the activity is paused.
        stopSearchTime();
        stopSearchDialog();

        // unregister receiver
        unregisterReceiver(mDevReceiver);
        Debug.d("DeviceScan", "onPause");
    }

    /**
     * Runs on the UI thread, from onCreate and from searchHandler. It rebuilds the whole grid from
     * the control point's current list rather than patching the old adapter.
     */
    private synchronized void displayDev() {
        // build the grid content
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // With no control point the grid is left unchanged and no toast is shown.
        if (AmlMediaCenterService.amlCP == null) {
            return;
        }

        DevList = AmlMediaCenterService.amlCP.getMediaServerNameList();
        // An empty list after a timeout shows a toast instead of a grid; clearing is_timeout means
        // later redraws do not repeat the toast.
        if (is_timeout && DevList.size() == 0) {
            toast_no_device = new MyToast(this,
                            Toast.LENGTH_LONG,
                            this.getResources().getString(R.string.no_device));
            toast_no_device.show();
            is_timeout = false;
        } else {
            // An exception stops the loop, but the servers added so far are still shown.
            try {
                for (int i = 0; i < DevList.size(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    String devName = DevList.get(i);
                    map.put("item_name", devName);
                    map.put("item_sel", R.drawable.item_img_unsel);

                    //get device icon
                    String iconUrl = AmlMediaCenterService.amlCP.getDeviceIcon(devName);
                    if (iconUrl == null) {
                        //device icon in UPnP device not defined, show default icon
                        map.put("item_type", R.drawable.net_device_icon);
                    } else {
                        //display device icon
                        map.put("item_type", iconUrl);
                    }

                    list.add(map);
                }
            } catch (Exception e) {
                Debug.warning(e);
            }

            // Each key is bound to the view id at the same index, so "item_type" fills
            // R.id.item_type.
            SimpleAdapter ad = new SimpleAdapter(this, list, R.layout.devicegrid_item,
                    new String[] {"item_type", "item_name", "item_sel"},
                    new int[] {R.id.item_type, R.id.item_name, R.id.item_sel}) {
                // A device icon given by its URL is fetched off the UI thread.
                @Override
                public void setViewImage(final ImageView v, final String url) {
                    new Thread() {
                        public void run() {
                            try {
                                InputStream in = new URL(url).openStream();
                                final Bitmap icon = BitmapFactory.decodeStream(in);
                                in.close();
                                v.post(new Runnable() {
                                    public void run() {
                                        v.setImageBitmap(icon);
                                    }
                                });
                            } catch (IOException e) {
                                Debug.warning(e);
                            }
                        }
                    }.start();
                }
            };
            gv.setAdapter(ad);
            gv.requestFocus();
        }
    }

    /**
     * Created on the UI thread, so messages from the timer thread and from the receiver are
     * handled on the UI thread.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shared redraw code: hide the progress bar, then rebuild the grid.
                case MSG_SHOW_DEVICES: {
                    stopSearchDialog();
                    displayDev();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void createSearchTimer() {
        // Cancels any earlier timer first, so at most one poll runs at a time.
        stopSearchTime();
        final Timer timer = new Timer();
        searchTimer = timer;
        searchCount = 0;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // no list until the service has set up the control point
                AmlogicCP cp = AmlMediaCenterService.amlCP;
                DevList = (cp == null) ? null : cp.getMediaServerNameList();
                // && binds tighter than ||, so this ends the poll either when the list is
                // non-empty and at least two ticks have passed, or at SEARCH_TIME_OUT ticks
                // whatever the list holds.
                if ((DevList != null)
                    && (DevList.size() > 0)
                    && (searchCount >= 2) || (searchCount >= SEARCH_TIME_OUT)) {
                    // time out always cancel; only this poll's own timer, as a refresh may have
                    // started a new one
                    timer.cancel();

                    // reach to the time out
                    if(searchCount >= SEARCH_TIME_OUT) {
                        is_timeout = true;
                    }

                    // With a tick every 2000 ms, the first tick at 0 ms sees count 0. Found
                    // servers end the poll at 4000 ms, when the count is 2. An empty list ends it
                    // at 30000 ms, when the count reaches 15.
                    searchCount = 0;
                    // discover all device in network or device remove
                    Message msg = new Message();
                    // Posted rather than handled here, because the grid may only be changed on the
                    // UI thread.
                    msg.what = MSG_SHOW_DEVICES;
                    searchHandler.sendMessage(msg);
                }
                searchCount++;
            }
        };
        // The first run has no delay, so a list that is already known is read at once.
        searchTimer.schedule(task, 0, 2000);
    }

    /**
     * Cancelling a Timer ends its thread, so the object is dropped and a new one is made on the
     * next search.
     */
    private void stopSearchTime() {
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
    }

    private void stopSearchDialog() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void searchDeviceList() {
        // Clears the grid so that the old entries do not show during the new search.
        gv.setAdapter(null);

        //show progress bar to user
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        createSearchTimer();
    }


    /******************************************************************************
    * device search thread
    ******************************************************************************/
    class DevScanThread extends Thread {
        private String mThreadName = null;

        public DevScanThread(String threadName) {
            super(threadName);
            mThreadName = threadName;
        }

        public void run() {
            // Runs off the UI thread; the results are read later by the poll task, not returned
            // from here. Without a control point yet there is nothing to search with.
            AmlogicCP cp = AmlMediaCenterService.amlCP;
            if (cp != null)
                cp.search();
        }
    }

    /******************************************************************************
    * device change receiver
    ******************************************************************************/
    class DevReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            // Added and removed servers are handled alike, with a full redraw.
            if (action.equals("com.eltavan.UPNP_DMS_ADDED_ACTION")
                || action.equals("com.eltavan.UPNP_DMS_REMOVED_ACTION")) {
                String devName = intent.getStringExtra("dev_name");
                Debug.d("DeviceScan", "DevReceiver: " + action + ", " + devName);

                // redraw device icon
                searchHandler.sendEmptyMessageDelayed(MSG_SHOW_DEVICES, 100);
            }
        }
    }

}
