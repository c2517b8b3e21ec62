/*
 * Lets the user browse local storage in a grid and mark folders to be shared as content
 * directories of DMRService.amlMG. At the storage root the grid lists the detected devices
 * (internal memory, SD card, USB disks and SATA). Anywhere else it lists a back entry plus the
 * visible subdirectories of curPath. A long click, or MENU/STAR, toggles a folder: the path is
 * added to or removed from the static MediaGate.DirList, and additions are registered on a
 * background thread. Any toggle sets isDirListChanged, so onPause saves the list and switches the
 * share mode to "dir", while a mount receiver active between onResume and onPause rebuilds the
 * view when storage changes.
 */
package com.eltavan.mediacenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eltavan.upnp.DesUtils;
import org.eltavan.upnp.MediaGate;
import org.cybergarage.upnp.media.server.directory.file.FileDirectory;
import org.cybergarage.util.Debug;

public class DMSAddShare extends Activity {
	/**
	 * These paths are fixed once, when the class loads, from the SDK level: level 17 and above
	 * uses the /storage layout, and older levels use /mnt.
	 */
	public static final String LOCAL_DISK_ROOT = (Build.VERSION.SDK_INT >= 17 ? "/storage" : "/mnt"); //Android 4.2: /Storage; Android 2.3: /mnt
	/**
	 * Folder listings skip this directory by exact absolute-path match.
	 */
	public static final String SHIELD_EXT_STOR = (Build.VERSION.SDK_INT >= 17 ? "/storage/sdcard0/external_storage" : "/mnt/sdcard/external_sdcard");
	public static final String NAND_PATH = (Build.VERSION.SDK_INT >= 17 ? "/storage/sdcard0" : "/mnt/sdcard");
	public static final String SD_PATH = (Build.VERSION.SDK_INT >= 17 ? "/storage/external_storage/sdcard1" : "/mnt/sdcard/external_sdcard");
	/**
	 * USB disks appear under this directory as subdirectories whose names start with "sd".
	 */
	public static final String USB_PATH = (Build.VERSION.SDK_INT >= 17 ? "/storage/external_storage" : "/mnt");
	public static final String SATA_PATH = (Build.VERSION.SDK_INT >= 17 ? "/storage/external_storage/sata" : "/mnt/sata");
	private GridView gv = null;
	private HorizontialListView pathBar = null;
	/**
	 * Directory currently shown; a value equal to LOCAL_DISK_ROOT means the device list is shown
	 * instead of a folder.
	 */
	private String curPath;
	/**
	 * Set by every selection toggle and cleared in onPause once the list is saved, so an unchanged
	 * session writes nothing.
	 */
	private boolean isDirListChanged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.d("DMSAddShare", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filebrowser);	
		curPath = LOCAL_DISK_ROOT;
		isDirListChanged = false;
		
		pathBar = (HorizontialListView)findViewById(R.id.path);
		pathBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				Debug.d("DMSAddShare", "focus: "+hasFocus);
				pathBar.enableSelection(hasFocus);
			}
		});
		pathBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, 
    			View view, int pos, long id) {
				// Path-bar items carry "item_path", so clicking a segment jumps straight to that
				// directory.
				Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(pos);
				curPath = (String)item.get("item_path");
				Debug.d("DMSAddShare", "click item: " + pos + ": " + curPath);
				displayView();
			}
		});
		
		gv = (GridView)findViewById(R.id.gridview);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, 
					View view, int pos, long id) {
				Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(pos);			
				// The back entry goes up one level, except that device roots return to the device
				// list. For example, curPath /storage/external_storage/sda1 has parent
				// /storage/external_storage, which equals USB_PATH, so it goes to LOCAL_DISK_ROOT.
				if(item.get("item_type").equals(R.drawable.item_type_back))
				{	
					File f = new File(curPath);
					String parent_path = f.getParent();
					if(curPath.equals(DMSAddShare.NAND_PATH) 
						|| curPath.equals(DMSAddShare.SD_PATH)
						|| parent_path.equals(DMSAddShare.USB_PATH) ) {
						curPath = DMSAddShare.LOCAL_DISK_ROOT;		
					}
					else {
						curPath = parent_path;
					}	
					displayView();
				}
				else if(!item.get("item_sel").equals(R.drawable.item_img_sel)){
					String file_path = (String)item.get("file_path");
					File f = new File(file_path);
					if(f.isDirectory()) {
						curPath = file_path;
						displayView();
					}
				}
			}
		});
		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, 
					View view, int pos, long id) {	
				boolean ret = true;
				Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(pos);
				String path =  (String)item.get("file_path");
				// The back entry cannot be shared. Returning false leaves the long press
				// unconsumed.
				if(!item.get("item_type").equals(R.drawable.item_type_back)) {
					try {
						// Selecting marks the map the adapter displays and adds the path to
						// DirList at most once. The contains check stops duplicates and a second
						// registration. addContentDirectory then runs on its own thread, off the
						// UI thread.
						if(item.get("item_sel").equals(R.drawable.item_img_unsel)) {
							item.put("item_sel", R.drawable.item_img_sel);
							Debug.d("DMSAddShare", "MediaGate file_path:"+path);
							if(!MediaGate.DirList.contains(path)) {
								MediaGate.DirList.add(path);
								(new AddShareDirTask(path)).start();
							}
						}
						else {
							// Unselecting removes the path from the list and the content directory
							// right away, on the calling thread.
							item.put("item_sel", R.drawable.item_img_unsel);
							MediaGate.DirList.remove(path);
							DMRService.amlMG.removeContentDirectory(path);
						}
					} catch(Exception e) {
						Debug.warning(e);
					}	
					// This is set even when the try block threw, so onPause still saves whatever
					// DirList now holds.
					isDirListChanged = true;
					// The item map was changed in place, so notifying the adapter redraws the icon
					// without rebuilding the list.
					updateView();
				} else {
					ret = false;
				}
				return ret;
			}
		});
	
		displayView();
	}

	@Override
	public void onResume() {
		super.onResume();
		Debug.d("DMSAddShare", "onResume");
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount intents carry file: URIs, and this filter matches only intents whose data
		// has that scheme.
		intentFilter.addDataScheme("file");
		registerReceiver(mMountReceiver, intentFilter);
		Toast.makeText(getApplicationContext(), R.string.oper_click, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPause() {
		super.onPause();
		Debug.d("DMSAddShare", "onPause");
		// Unregistering here pairs with the registration in onResume, so the receiver is only
		// active while the activity is resumed.
		unregisterReceiver(mMountReceiver);	
		// save the share mode and directory list if they changed
		if(isDirListChanged) {
			isDirListChanged = false;
			// The mode and the list are saved together, so the saved "dir" mode always comes with
			// the current DirList.
			DMRService.optsave.setDMSShareMode("dir");
			DMRService.amlMG.setMode("dir");
			DMRService.optsave.setDMSList(MediaGate.DirList);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Debug.d("DMSAddShare", "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Debug.d("DMSAddShare", "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Debug.d("DMSAddShare", "******keycode="+keyCode+",    grid focus="+gv.isFocused()+",   path focus="+pathBar.isFocused());
		boolean ret = true;
		// MENU/STAR applies the long-click toggle to the grid's selected item. It returns false
		// even after toggling, so the key is not reported as handled.
		if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_STAR) {
			Map<String, Object> item = (Map<String, Object>)gv.getSelectedItem();
			if(item != null && !item.get("item_type").equals(R.drawable.item_type_back)) {
				String path =  (String)item.get("file_path");
				try {
					if(item.get("item_sel").equals(R.drawable.item_img_unsel)) {
						item.put("item_sel", R.drawable.item_img_sel);
						if(!MediaGate.DirList.contains(path)) {
							MediaGate.DirList.add(path);
							(new AddShareDirTask(path)).start();
						}
					}else {
						item.put("item_sel", R.drawable.item_img_unsel);
						MediaGate.DirList.remove(path);
						DMRService.amlMG.removeContentDirectory(path);
					}
				} catch(Exception e) {
					Debug.warning(e);
				}	
				isDirListChanged = true;
				updateView();
			}
			ret = false;
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			@SuppressWarnings("unchecked")
			Map<String, Object> item = (Map<String, Object>)pathBar.getSelectedItem();
			if(item!=null) {
				curPath = (String)item.get("item_path");
				Debug.d("DMSAddShare","path="+curPath);
				displayView();
			}
			ret = super.onKeyDown(keyCode, event);
		}else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	static public boolean isSdcardExists() {
		// The SD card counts only when the storage state of SD_PATH starts with MEDIA_MOUNTED and
		// SD_PATH exists as a directory.
		if(Environment.getExternalStorageState(new File(SD_PATH)).startsWith(Environment.MEDIA_MOUNTED))
		{
			File sd_path = new File(SD_PATH);
			if(sd_path.exists() && sd_path.isDirectory())
			{
				return true;
			}                                     
		}
		return false;
	}
	
	/**
	 * Builds the root view. Each entry is a map of item_name, file_path, item_type (icon resource)
	 * and item_sel, starting unselected; displayView marks the shared ones.
	 */
	private List<Map<String, Object>> getDeviceList() {
		List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
		Map<String,Object> map;
		
		Debug.d("DMSAddShare", "getDeviceList: ");
		
		// get NAND
		File nand_file = new File(NAND_PATH);
		if(nand_file!=null && nand_file.exists() && nand_file.isDirectory()) {
			map = new HashMap<String, Object>();
			map.put("item_name", this.getText(R.string.memory_device_str));
			map.put("file_path", NAND_PATH);
			map.put("item_type", R.drawable.memory_icon);
			map.put("item_sel", R.drawable.item_img_unsel);
			items.add(map);
		}
		
		// get SD Card
		if (isSdcardExists()) {
            map = new HashMap<String, Object>();
            map.put("item_name", this.getText(R.string.sdcard_device_str));
            map.put("file_path", SD_PATH);
            map.put("item_type", R.drawable.sd_card_icon);
            map.put("item_sel", R.drawable.item_img_unsel);
            items.add(map);
        }
        
		// get USB disk
		File usb_file = new File(USB_PATH);
		if(usb_file!=null && usb_file.exists() && usb_file.isDirectory()){
			File[] usb_files = usb_file.listFiles();
			if(usb_files!=null) {
				int dev_count = 0;
				String devname;
				for(File usbfile:usb_files) {
					if(usbfile.isDirectory()) {
						String path = usbfile.getAbsolutePath();
						// Only "sd*" children of USB_PATH become USB entries, excluding the SD and
						// NAND paths. Letters follow the order of listFiles: the first match is
						// (A:), the second (B:).
						if(path.startsWith(USB_PATH+"/sd") && !path.equals(SD_PATH) && !path.equals(NAND_PATH)) {
							map = new HashMap<String, Object>();
							dev_count++;
							char diskid = (char)(dev_count+'A'-1);
							devname = this.getText(R.string.usb_device_str) + "(" + diskid + ":)";
							map.put("item_name", devname);
							map.put("file_path", path);
							map.put("item_type", R.drawable.usb_card_icon);
							map.put("item_sel", R.drawable.item_img_unsel);
							items.add(map);
						}
					}
				}
			}	
		}
		
		// get SATA disk
		File sata_file = new File(SATA_PATH);
		if (sata_file!=null && sata_file.exists() && sata_file.isDirectory()) {
			map = new HashMap<String, Object>();
			map.put("item_name", this.getText(R.string.sata_device_str));
			map.put("file_path", SATA_PATH);
			map.put("item_type", R.drawable.sata_icon);
			map.put("item_sel", R.drawable.item_img_unsel);
			items.add(map);
		}
	
		return items;
	}
	
	/**
	 * Chooses between the device list at the root and a folder listing. A folder listing always
	 * begins with the back entry, even when the folder is empty or unreadable.
	 */
	private List<Map<String, Object>> getListData() {
		List<Map<String, Object>> items;
		if(LOCAL_DISK_ROOT.equals(this.curPath))
		{
			//load Local disk information
			items = getDeviceList();
		}
		else {
			items = new ArrayList<Map<String,Object>>();
			Map<String,Object> map;
			//add back folder
			map = new HashMap<String, Object>();
			map.put("item_name", this.getText(R.string.str_back));
			map.put("file_path", "..");
			map.put("item_sel", R.drawable.item_img_unsel);
			map.put("item_type", R.drawable.item_type_back);
			items.add(map);
			
			//load folder list information
			try {
				Debug.d("DMSAddShare", "getListData: path["+curPath+"]");
				File file_path = new File(curPath);
				// listFiles returns null for a directory that can't be read; the null check avoids
				// iterating over null.
				if(null!=file_path && file_path.exists() && file_path.listFiles()!=null && file_path.listFiles().length>0) {
					for(File file : file_path.listFiles()) {
						String file_abs_path = file.getAbsolutePath();
						
						if(file_abs_path.equals(SHIELD_EXT_STOR))
						{
							continue;
						}
						
						// Only visible directories are listed, because only folders can be toggled
						// for sharing.
						if(file.isDirectory() && !file.isHidden()) {
							map = new HashMap<String, Object>();
							map.put("item_name", file.getName());
							map.put("file_path", file_abs_path);
							map.put("item_sel", R.drawable.item_img_unsel);
							map.put("item_type", R.drawable.item_type_dir);
							items.add(map);
						}
					}
				}
			} catch(Exception e) {
				Debug.e("DMSAddShare", "Exception when getFileListData(): ",e);
			}
		}
		return items;
	}
	
	private void displayView() {
		// Both adapters are rebuilt from curPath with fresh maps; the folders DirList holds are
		// marked as shared.
		pathBar.setAdapter(new PathAdapter(this, curPath));
		List<Map<String, Object>> items = getListData();
		for (Map<String, Object> item : items)
			if (MediaGate.DirList.contains(item.get("file_path")))
				item.put("item_sel", R.drawable.item_img_sel);
		
		// The three map keys bind to the icon, name and selection-mark views in that order.
		SimpleAdapter ad = new SimpleAdapter(this, items, R.layout.devicegrid_item, 
					new String[]{"item_type","item_name","item_sel"}, new int[]{R.id.item_type, R.id.item_name, R.id.item_sel});
		gv.setAdapter(ad);
		// Focus returns to the grid so key input lands on the new listing.
		gv.requestFocus();
	}
	
	private void updateView() {
		// This relies on the grid adapter being a BaseAdapter, which holds for the SimpleAdapter set
		// in displayView.
		BaseAdapter adapter = ((BaseAdapter)gv.getAdapter());
		adapter.notifyDataSetChanged();
	}
	
	private BroadcastReceiver mMountReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        //handle mount/unmount event.
	    	Debug.d("DMSAddShare", "receive broadcast:  "+intent.getAction());
	    	
	    	// At the root, any mount event rebuilds the device list. Inside a folder, the view
	    	// resets only when the event concerns the storage being browsed.
	    	if(LOCAL_DISK_ROOT.equals(curPath))
	    	{
	    		displayView();
	    	}
	    	else 
	    	{
	    		String action = intent.getAction();
		    	Uri intent_data =  intent.getData();
		        String path = intent_data.getPath();
		        
		        if(action!=null && path !=null )
		        {
		        	// The event path is converted by DesUtils.pathTransferForJB before the prefix
		        	// test. If the result is a prefix of curPath, for example curPath
		        	// /storage/external_storage/sda1/Music under a converted path
		        	// /storage/external_storage/sda1, the view returns to the root.
		        	path = DesUtils.pathTransferForJB(path);
		        	if(curPath.startsWith(path)) {
		        		curPath = LOCAL_DISK_ROOT;
		        		displayView();
		        	}
		        }
	    	}
	    }
	};
	
	/**
	 * One-shot thread that registers a single directory with amlMG, passing its path as both
	 * FileDirectory arguments. A null path does nothing.
	 */
	class AddShareDirTask extends Thread {
		 private String path = null;
		 public AddShareDirTask(String dirpath) {
			 path = dirpath;
		 }
		
	     @Override
	     public void run() {
	    	 // a folder unselected before this runs stays unshared
	    	 if(path != null && MediaGate.DirList.contains(path)) {
	    		 DMRService.amlMG.addContentDirectory(new FileDirectory(path, path));
	         }
		 }
		 
	}
}
