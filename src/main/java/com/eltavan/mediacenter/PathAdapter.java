/*
 * Supplies a breadcrumb list for a directory path, with one map per path segment holding an
 * item_name label and an item_path, and draws each as a plain text row. The path constructor walks
 * upward from the given directory to the local disk root, prepending each step, so the list runs
 * root first. The other constructor uses a ready-made list. Callers recolour a shown row through
 * setSelection to mark focus.
 */
package com.eltavan.mediacenter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cybergarage.util.Debug;

class PathAdapter extends BaseAdapter 
{
	/**
	 * Each map holds item_name (the label) and item_path (the absolute path); getView reads only
	 * item_name.
	 */
	private List<Map<String, Object>> list;
	private final int TEXT_COLOR_NORMAL = Color.WHITE;
	private final int TEXT_COLOR_FOCUS = Color.YELLOW;
	
	Context mContext = null;
		
	public PathAdapter(Context context, String path)
	{	
		// The context must be set before genList, which uses it to fetch localized device names.
		mContext = context;
		genList(path);
		Debug.d("PathAdapter", "*****list count=" + getCount());
	}
	
	public PathAdapter(List<Map<String, Object>> items) 
	{		
		list = items;
		Debug.d("PathAdapter", "*****list count=" + getCount());
	}

	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	private void genList(String path)
	{
		list = new ArrayList<Map<String, Object>>();
		
		// A null path yields only the all devices entry, since the loop below then does not run.
		if(path == null)
			path = DMSAddShare.LOCAL_DISK_ROOT;

		while(!path.equals(DMSAddShare.LOCAL_DISK_ROOT))
		{				
			File file = new File(path);			
			String parent = file.getParent();
			
			Map<String, Object> map = new HashMap<String, Object>();
			
			Debug.d("PathAdapter", "*****absPath=" + path);
			
			// Reaching the SD, internal memory or SATA mount ends the walk with a localized device
			// label in place of the folder name.
			if(DMSAddShare.SD_PATH.equals(path))
	        {	        	
	        	map.put("item_name", mContext.getText(R.string.sdcard_device_str));
	        	map.put("item_path", path);
	        	
	        	list.add(0, map);
	        	break;
	        }		
	        else if(DMSAddShare.NAND_PATH.equals(path))
	        {		            	
	        	map.put("item_name", mContext.getText(R.string.memory_device_str));
	        	map.put("item_path", path);
	        	
	        	list.add(0, map);
	        	break;
	        }
			else if(DMSAddShare.SATA_PATH.equals(path))
			{
				map.put("item_name", mContext.getText(R.string.sata_device_str));
	        	map.put("item_path", path);
	        	
	        	list.add(0, map);
	        	break;
			}
	        else if(DMSAddShare.USB_PATH.equals(parent))
	        {
	        	// USB volumes are directories under USB_PATH whose names start with sd, other than
	        	// the SD mount. The label letter is their position among such directories in the
	        	// array listFiles returns, so the third match becomes C (A + 3 - 1). When nothing
	        	// matches, no entry is added, but the walk still goes on upward.
	        	if(path.startsWith(DMSAddShare.USB_PATH + "/sd") && !(path.equals(DMSAddShare.SD_PATH)))
	        	{
        	    	File dir = new File(DMSAddShare.USB_PATH);
        	    
        	    	if (dir.exists() && dir.isDirectory())
        	    	{
        	    		int dev_count = 0;
        	        
        	    		if(dir.listFiles() != null)
        	    		{
        	    			for (File item : dir.listFiles())
        	    			{
        	    				if(item.isDirectory())
        	    				{
        	    					String name = null;
        	                        
        	    					String usbPath = item.getAbsolutePath();
           	                        
        	    					if(usbPath.startsWith(DMSAddShare.USB_PATH + "/sd") && !(usbPath.equals(DMSAddShare.SD_PATH)))
        	    					{            		            		
        	    						dev_count++;
                            			
        	    						if(usbPath.equals(path))
        	    						{
        	    							char letter = (char)('A' + dev_count - 1);                            		                                			
        	    							name = mContext.getText(R.string.usb_device_str) + ("(" + letter + ":)");
        	    						
        	    							map.put("item_name", name);
        	    							map.put("item_path", path);
        	    							list.add(0, map);
        	                            
        	    							break;
        	    						}
        	    					}	
		                    	} 
    		                }
        		        }                            		                    
        	        }        			
        	    } 	        	
	        }
	        else
	        {
	        	// Ordinary folders are shown by their own name.
	        	map.put("item_name", file.getName());
	        	map.put("item_path", path);
	        	list.add(0, map);
	        }		
			// Moving to the parent and inserting each entry at index 0 keeps the deepest folder at
			// the end of the list.
			path = parent;
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
    	    
	    // add all devices
	    map.put("item_name", "all devices");
	    map.put("item_path", DMSAddShare.LOCAL_DISK_ROOT);
	    // The all devices entry is always inserted first and points at the local disk root.
	    list.add(0, map);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{	
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.path_item, null);
        TextView title = (TextView)view.findViewById(R.id.item_name);
        
        title.setText((String)list.get(position).get("item_name"));
         
        return view;
	}
	
	/**
	 * Status 0 sets the normal white text, 1 sets the yellow focus colour, and any other value
	 * leaves the colour as it is; layout must contain the item_name text view.
	 */
	public void setSelection(int position, View layout, int status)
	{			
		TextView title = (TextView)layout.findViewById(R.id.item_name);
		
		switch(status)
		{		
			case 0:
				title.setTextColor(TEXT_COLOR_NORMAL);
				break;
				
			case 1:
				title.setTextColor(TEXT_COLOR_FOCUS);
				break;
						
			default:
				break;         				               			
		}            	
	}
}
