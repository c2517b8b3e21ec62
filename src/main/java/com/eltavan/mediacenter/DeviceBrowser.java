/*
 * Browses the media server that DeviceScan opens it with (its friendly name in "dev_name") through
 * the control point of AmlMediaCenterService: a grid of the containers and items of one container,
 * at first the server's root. A container opens in its place and the back key returns to the one
 * above; an item opens, with its URL, in the player screen for its media type, as the renderer
 * opens what a remote control point plays.
 */
package com.eltavan.mediacenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eltavan.upnp.AmlogicCP;
import org.eltavan.upnp.DesUtils;

public class DeviceBrowser extends Activity {

    private static final String[] MEDIA_TYPES = {"image/*", "audio/*", "video/*"};
    private static final int[] MEDIA_ICONS = {R.drawable.photo_share, R.drawable.music_share, R.drawable.video_share};

    private String devName = null;
    private GridView gv = null;
    private String curId = null;
    /** The ids of the containers above the one shown. */
    private Stack<String> parents = new Stack<String>();
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_browser);
        devName = getIntent().getStringExtra("dev_name");
        gv = (GridView) findViewById(R.id.gridview);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
                if ("container".equals(map.get("item_type_desc"))) {
                    parents.push(curId);
                    browse((String) map.get("item_id"));
                } else {
                    open(map);
                }
            }
        });
        browse("0");
    }

    @Override
    public void onBackPressed() {
        if (parents.empty())
            super.onBackPressed();
        else
            browse(parents.pop());
    }

    /** Browses the container off the UI thread, then shows its children. */
    private void browse(final String id) {
        new Thread() {
            public void run() {
                AmlogicCP cp = AmlMediaCenterService.amlCP;
                String didl = cp.actionBrowse(devName, id, "BrowseDirectChildren");
                final List<Map<String, Object>> list = cp.getBrowseResult(didl,
                        new ArrayList<Map<String, Object>>(), R.drawable.item_type_dir, R.drawable.item_img_unsel);
                handler.post(new Runnable() {
                    public void run() {
                        show(id, list);
                    }
                });
            }
        }.start();
    }

    private void show(String id, List<Map<String, Object>> list) {
        curId = id;
        if (list == null)
            list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> map : list) {
            if ("item".equals(map.get("item_type_desc"))) {
                map.put("item_type", 0);
                for (int n = 0; n < MEDIA_TYPES.length; n++)
                    if (MEDIA_TYPES[n].equals(getMediaType(map)))
                        map.put("item_type", MEDIA_ICONS[n]);
            }
        }
        gv.setAdapter(new SimpleAdapter(this, list, R.layout.devicegrid_item,
                new String[] {"item_type", "item_name", "item_sel"},
                new int[] {R.id.item_type, R.id.item_name, R.id.item_sel}));
        gv.requestFocus();
    }

    /** The media type by the URL's file name, as the renderer takes it, else by the item's class. */
    private static String getMediaType(Map<String, Object> map) {
        String uri = (String) map.get("item_uri");
        String type = (uri == null) ? null : DesUtils.CheckMediaType(uri);
        String upnpClass = (String) map.get("item_upnp_class");
        if (type == null && upnpClass != null)
            for (String kind : new String[] {"image", "audio", "video"})
                if (upnpClass.startsWith("object.item." + kind + "Item"))
                    type = kind + "/*";
        return type;
    }

    /** A player screen that is open takes the new media; else the one for its type is started. */
    private void open(Map<String, Object> map) {
        String uri = (String) map.get("item_uri");
        String type = getMediaType(map);
        if (uri == null || type == null)
            return;
        Intent intent = new Intent(AmlogicCP.UPNP_PLAY_ACTION);
        intent.putExtra(AmlogicCP.EXTRA_MEDIA_URI, uri);
        intent.putExtra(AmlogicCP.EXTRA_MEDIA_TYPE, type);
        intent.putExtra(AmlogicCP.EXTRA_FILE_NAME, (String) map.get("item_name"));
        boolean audio = type.equals("audio/*");
        boolean video = type.equals("video/*");
        if (audio ? MusicPlayer.isRunning() : video ? VideoPlayer.running : ImageFromUrl.running)
            sendBroadcast(intent);
        else
            startActivity(intent.setClass(this, audio ? MusicPlayer.class : video ? VideoPlayer.class : ImageFromUrl.class));
    }
}
