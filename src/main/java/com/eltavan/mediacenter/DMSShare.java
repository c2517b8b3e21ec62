/*
 * Shows what the media server shares, as a grid, and lets the user start or stop the server, pick
 * a share mode and remove shared folders. displayView rebuilds the grid from the saved share mode
 * and MediaGate.DirList each time it runs, and the first cell is always the '+' entry that opens
 * DMSAddShare. A long click or MENU on a folder stores its path in curPath and shows the delete
 * dialog; OK there removes the path from DirList and from the server, saves the list and redraws.
 * The add dialog carries the radio choice in share_mode until OK writes it to both
 * DMRService.optsave and DMRService.amlMG.
 */
package com.eltavan.mediacenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eltavan.upnp.MediaGate;
import org.cybergarage.util.Debug;

public class DMSShare extends Activity {

	private GridView gv = null;
	private Button btn_add;
	private Button btn_enable;
	private Dialog dialog_dms_add;
	private Dialog dialog_dms_del;
	/**
	 * Holds a radio button id (R.id.btn_dir or R.id.btn_disk), not a mode string; it is seeded
	 * from the saved mode and then changed by the radio listener.
	 */
	private int share_mode;
	/**
	 * Path chosen for deletion; it is set just before showDialog(DIALOG_DELETE_ID) and cleared
	 * after a removal that does not throw.
	 */
	private String curPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Debug.d("DMSShare", "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dms_share);

		LinearLayout buttom_guide = (LinearLayout) findViewById(R.id.buttom_guide);
		if (buttom_guide != null && Utils.isMbx()) {

			buttom_guide.setVisibility(LinearLayout.VISIBLE);

		}

		gv = (GridView) findViewById(R.id.dmsgridview);
		gv.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long index) {
				// The cast holds because displayView backs the adapter with maps; item_type stores
				// a drawable id, which is how the '+' cell is recognised.
				Map<String, Object> item = (java.util.Map<String, Object>) parent.getItemAtPosition(position);
				// click '+'
				if (item.get("item_type").equals(R.drawable.item_type_add)) {
					Intent intent = new Intent();
					intent.setClass(DMSShare.this, DMSAddShare.class);
					startActivity(intent);
				} // end of click '+'
			} // end of click item
		}); // end of gv.setOnItemClickListener

		gv.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {

				Map<String, Object> item = (java.util.Map<String, Object>) 
					parent.getItemAtPosition(pos);
				// long click '+', so ignore it
				if (item.get("item_type").equals(R.drawable.item_type_add)) {
				} else {
					curPath = (String) item.get("file_path");
					showDialog(DIALOG_DELETE_ID);
				}
				// Returning true consumes the long click, so the plain click listener does not
				// also fire for it.
				return true;
			}
		}); // end of setOnItemLongClickListener

		btn_enable = (Button) findViewById(R.id.enableDms);
		// The label and the saved status are synced to the server's state only when amlMG exists;
		// otherwise the layout's default text stays.
		if (DMRService.amlMG!=null){
                        if (DMRService.amlMG.isDMSStart){
                                btn_enable.setText(R.string.dms_stop);
                                DMRService.optsave.setDMSStatus("enable");
                        }
                        else{
                                btn_enable.setText(R.string.dms_start);
                                DMRService.optsave.setDMSStatus("disable");
                        }
                }
		
		btn_enable.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
					// The toggle reads isDMSStart at click time rather than the label, then flips
					// the label and the saved status together with the start or stop call; with
					// no server yet it does nothing.
					if (DMRService.amlMG == null)
						return;
					if (DMRService.amlMG.isDMSStart) {
						// this -- stop
						btn_enable.setText(R.string.dms_start);
						DMRService.amlMG.stop();
						DMRService.optsave.setDMSStatus("disable");
					}
					else {
						// this -- start
						btn_enable.setText(R.string.dms_stop);
						DMRService.amlMG.start();
						DMRService.optsave.setDMSStatus("enable");
					}
				}
		});

		btn_add = (Button) findViewById(R.id.configDms);
		btn_add.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
					Debug.d("DMSShare", "showDialog add share");
					showDialog(DIALOG_ADD_ID);

				}
		});

		share_mode = ("dir".equals(DMRService.optsave.getDMSShareMode())? R.id.btn_dir:R.id.btn_disk);

		displayView();

	}

	@Override
	public void onResume() {
		super.onResume();
		Debug.d("DMSShare", "onResume");
		// Redrawing here makes folders added in DMSAddShare appear on return, since that activity
		// is opened without waiting for a result.
		displayView();
	}

	@Override
	public void onPause() {
		super.onPause();
		Debug.d("DMSShare", "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Debug.d("DMSShare", "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Debug.d("DMSShare", "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Debug.d("DMSShare", "******keycode=" + keyCode);

		if(keyCode == KeyEvent.KEYCODE_MENU) {
			// The focus-selected cell is used for keypad navigation; it is null when nothing is
			// selected, and then, as for the '+' cell, nothing happens.
			Map<String, Object> item=(Map<String, Object>) gv.getSelectedItem();
			if (item == null || item.get("item_type").equals(R.drawable.item_type_add)) {
			} else {
				curPath = (String) item.get("file_path");
				showDialog(DIALOG_DELETE_ID);
			}
		}
		// The key is still passed on, so MENU's default handling also runs after the dialog is
		// requested.
		return super.onKeyDown(keyCode, event);
	}


	private void displayView() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		// The '+' cell goes in first, so it is position 0 in both modes.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("item_name", getText(R.string.dms_add));
		map.put("item_sel", R.drawable.item_img_unsel);
		map.put("item_type", R.drawable.item_type_add);

		data.add(map);

		// An exception stops adding entries, but the adapter below is still set with whatever was
		// added before it.
		try{
			if("dir".equals(DMRService.optsave.getDMSShareMode())){
				for(int i = 0; i < MediaGate.DirList.size(); i++){
					map = new HashMap<String, Object>();
					String dirName = MediaGate.DirList.get(i);
					// dirName ends up as the last path segment and parentPath as its parent, e.g.
					// "/x/y/z" gives "z" and "/x/y"; a path without '/' makes substring(0, -1)
					// throw, which ends the list through the catch.
					int pos = dirName.lastIndexOf('/');
					dirName = dirName.substring(pos + 1);
					String parentPath = MediaGate.DirList.get(i);
					int index = parentPath.lastIndexOf('/');
					parentPath = parentPath.substring(0, index);
					File tmpFile = null;
					// Fixed mount points are matched by exact path and get a device label and icon
					// instead of the folder name.
					if(DMSAddShare.SD_PATH.equals(MediaGate.DirList.get(i))){
						map.put("item_name", getText(R.string.sdcard_device_str));
						map.put("item_type", R.drawable.sd_card_icon);
					}else if(DMSAddShare.NAND_PATH.equals(MediaGate.DirList.get(i))){
						map.put("item_name", getText(R.string.memory_device_str));
						map.put("item_type", R.drawable.memory_icon);
					}else if(DMSAddShare.SATA_PATH.equals(MediaGate.DirList.get(i))){
						map.put("item_name", getText(R.string.sata_device_str));
						map.put("item_type", R.drawable.sata_icon);
					}else if (DMSAddShare.USB_PATH.equals(parentPath)) {
						if (MediaGate.DirList.get(i)
								.startsWith(DMSAddShare.USB_PATH + "/sd") && 
								!DMSAddShare.SD_PATH.equals(MediaGate.DirList.get(i))) {
							tmpFile = new File(DMSAddShare.USB_PATH);
							if(tmpFile.exists() && tmpFile.isDirectory() && 
									tmpFile.listFiles() != null){
								// The letter is found by counting the USB_PATH subdirectories
								// starting with "sd" (excluding SD_PATH) in listFiles order until
								// this path is reached; the third match gives dev_count 3 and 'C'.
								// listFiles gives no set order.
								int dev_count = 0;
								for(File file : tmpFile.listFiles()){
									if(file.isDirectory()){
										String tmpDir = file.getAbsolutePath();
										if(tmpDir.startsWith(DMSAddShare.USB_PATH + "/sd") &&
												!DMSAddShare.SD_PATH.equals(tmpDir)){
											dev_count++;
											if(tmpDir.equals(MediaGate.DirList.get(i))){
												// drive letter from the device's position: A, B, C...
												char dev = (char)(dev_count + 'A' - 1);
												String usb_device_str = getText(R.string.usb_device_str) + "(" + dev + ":)"; 
												map.put("item_name",usb_device_str);
												map.put("item_type", R.drawable.usb_card_icon);
												break;
											}
										}
									}
								}
							}
						}

					}
					// user-defined info, and a disk that is no longer mounted (which got no label above)
					if (map.get("item_type") == null) {
						map.put("item_name", dirName);
						map.put("item_type", R.drawable.item_type_dir);
					}
					// file_path is the key the long-click and MENU handlers read into curPath.
					map.put("file_path", MediaGate.DirList.get(i));
					map.put("item_sel", R.drawable.item_img_unsel);

					data.add(map);
				}
			}else{
				// Disk mode shows three fixed entries with no file_path, and the click handler
				// ignores them since they are not the '+' type.
				map = new HashMap<String, Object>();
				map.put("item_name", getText(R.string.myphoto));
				map.put("item_sel", R.drawable.item_img_unsel);
				map.put("item_type", R.drawable.photo_share);

				data.add(map);

				map = new HashMap<String, Object>();
				map.put("item_name", getText(R.string.mymusic));
				map.put("item_sel", R.drawable.item_img_unsel);
				map.put("item_type", R.drawable.music_share);

				data.add(map);

				map = new HashMap<String, Object>();
				map.put("item_name", getText(R.string.myvideo));
				map.put("item_sel", R.drawable.item_img_unsel);
				map.put("item_type", R.drawable.video_share);

				data.add(map);

			}
		}catch(Exception e){
			Debug.warning(e);
		}

		// Keys map to view ids by position: item_type to R.id.item_type, item_name to
		// R.id.item_name, item_sel to R.id.item_sel.
		SimpleAdapter ad = new SimpleAdapter(
				this, 
				data, 
				R.layout.devicegrid_item, 
				new String[]{"item_type", "item_name", "item_sel"}, 
				new int[]{R.id.item_type, R.id.item_name, R.id.item_sel});
		gv.setAdapter(ad);
		// Focus is requested so remote navigation starts on the grid after each rebuild.
		gv.requestFocus();
	}


	/**
	 * Ids passed to showDialog; the Activity calls onCreateDialog only the first time an id is
	 * shown and reuses that dialog afterwards.
	 */
	private static final int DIALOG_ADD_ID = 0;
	private static final int DIALOG_DELETE_ID = 1;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ADD_ID:
				Debug.d("DMSShare", "DIALOG_ADD_ID");
				dialog_dms_add = new Dialog(DMSShare.this, R.style.theme_dialog);
				dialog_dms_add.setContentView(R.layout.dms_add_share_mode);
				RadioGroup rg = (RadioGroup) dialog_dms_add.getWindow().findViewById(R.id.rg);
				// The saved mode is reread, but since the dialog is built once, the radio check is
				// only set from it on the first showing.
				share_mode = ("dir".equals(DMRService.optsave.getDMSShareMode())? R.id.btn_dir:R.id.btn_disk);
				rg.check(share_mode);

				rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Debug.d("DMSShare", "***checkedId=" + checkedId);
						// The choice is applied only when OK is pressed; Cancel leaves the saved
						// mode as it was, though share_mode keeps the last pick.
						share_mode = checkedId;
					}
				});

				Button btn_ok = (Button)dialog_dms_add.getWindow().findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View v) {
							Debug.d("DMSShare", "***share_mode=" + share_mode);
							switch(share_mode) {
								// Disk mode is saved, sent to the server (the service applies the
								// saved mode when it creates one) and shown at once; an exception
								// skips the later steps and is silently dropped.
								case R.id.btn_disk:
									try {
										DMRService.optsave.setDMSShareMode("disk");
										if (DMRService.amlMG != null)
											DMRService.amlMG.setMode("disk");
										displayView();
									} catch (Exception e) {
									}
									break;
								// In dir mode DMSAddShare is launched first, but startActivity
								// returns at once, so the mode is saved before that activity runs;
								// the grid is redrawn by onResume on return.
								case R.id.btn_dir:
									Intent intent = new Intent();
									intent.setClass(DMSShare.this, DMSAddShare.class);
									startActivity(intent);
									DMRService.optsave.setDMSShareMode("dir");
									if (DMRService.amlMG != null)
										DMRService.amlMG.setMode("dir");
									break;
								default:
									break;
							}
							dialog_dms_add.dismiss();
						}
				});

				Button btn_cancel = (Button)dialog_dms_add.getWindow().findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View v) {
							dialog_dms_add.dismiss();
						}
				});

				dialog = dialog_dms_add;
				break;

			case DIALOG_DELETE_ID:
				dialog_dms_del = new Dialog(DMSShare.this, R.style.theme_dialog);
				dialog_dms_del.setContentView(R.layout.dialog_check);

				Button del_ok = (Button)dialog_dms_del.getWindow().findViewById(R.id.btn_ok);
				del_ok.setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View v) {
							try{
								// The path is removed from the list by value, then from the
								// server, in that order.
								MediaGate.DirList.remove(curPath);
								Debug.d("log","curPath is "+curPath);
								DMRService.amlMG.removeContentDirectory(curPath);
								curPath=null;
							}catch(UnsupportedOperationException e){
								Debug.warning(e);
							}
							// The list is saved even when removal threw, then the grid is rebuilt
							// so the entry disappears.
							DMRService.optsave.setDMSList(MediaGate.DirList);
							dialog_dms_del.dismiss();
							displayView();
						}
				});

				Button del_cancel = (Button)dialog_dms_del.getWindow().findViewById(R.id.btn_cancel);
				del_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View v) {
							dialog_dms_del.dismiss();
						}
				});
				dialog = dialog_dms_del;
				break;

			default:
				break;

		}

		// Unknown ids return null, so showDialog creates nothing for them.
		return dialog;

	}

}
