/*
 * Keeps the media center's options and a list of shared directory strings in one text file, stored
 * as key:value pairs each ended by a semicolon. The constructor loads the file, fills in defaults
 * for the name and the two modes, then writes everything back. Every setter stores its value and
 * rewrites the whole file, and getters return the in-memory fields without reading the file again.
 */
package com.eltavan.mediacenter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.util.Debug;

public class OptionSave
{	
	/* option */
	private String device_name;
	private String dmr_mode;
	private String dms_mode;
	private String dms_status;
	private String dms_share_mode;
	
	/* save dms list */
	private List<String> list; 
	
	/* save file */
	private File mFile;
		
	public OptionSave()
	{
		mFile = new File("/data/data/com.eltavan.mediacenter/files/mediacenter.cfg");
		
		list = new ArrayList<String>();
		
		// load must run before the defaults below, so only keys that are missing from the file or
		// stored empty get a default.
		load();
		
		if(device_name == null)
			device_name = "MediaCenter";			
					
    	if(dmr_mode == null)
    		dmr_mode = "apk";    	
		
		if(dms_mode == null)
    		dms_mode = "apk";
				
		save();
	}
	
	public String getDeviceName()
	{
		return device_name;
	}
	
	public void setDeviceName(String name)
	{
		device_name = name;
		save();
	}
	
	public String getDMRMode()
	{
		return dmr_mode;
	}
	
	public void setDMRMode(String mode)
	{
		dmr_mode = mode;
		save();
	}
		
	public String getDMSMode()
	{
		return dms_mode;
	}
		
	public void setDMSMode(String mode)
	{
		dms_mode = mode;
		save();
	}
	
	public void setDMSStatus(String status)
	{
		dms_status = status;
		save();
	}
	
	public String getDMSShareMode()
	{
		return dms_share_mode;
	}
	
	public void setDMSShareMode(String mode)
	{
		dms_share_mode = mode;
		save();
	}
	
	/**
	 * Returns the held list itself, so changes made through it reach the file only at the next
	 * save.
	 */
	public List<String> getDMSList()
	{
		return list;
	}
	
	public void setDMSList(List<String> lst)
	{		
		list = lst;
		save();
	}
	
	public int load()
	{				
		if(!mFile.exists())
		{
			try
	    	{
	    		mFile.createNewFile();	
	    	}
			
	    	catch(Exception e)
	    	{	    		
	    		Debug.e("OptionSave", e.getMessage().toString());
	    		return -1;
	    	}			
		}
		
		try(FileReader fr = new FileReader(mFile))
		{
			// Reads the whole file, 5120 chars at a time; an empty file gives an empty string, and
			// every field stays null.
			char[] buf = new char[5120];			
			StringBuilder r_buf = new StringBuilder();
			int len;
			while((len = fr.read(buf)) > 0)
				r_buf.append(buf, 0, len);
			String r_string = r_buf.toString();
												
			Debug.d("OptionSave", "load string is " + r_string);
			
			device_name = getString(r_string, "devicename");
			dmr_mode = getString(r_string, "dmrenablemode");	
			dms_mode = getString(r_string, "dmsenablemode");	
			dms_status = getString(r_string, "dmsstatus");	
			dms_share_mode = getString(r_string, "dmssharemode");	
			
			String listStr = getString(r_string, "dmsdirlist");			
			if(listStr != null)
			{
				try
				{
					// Entries are joined by three commas, so "a,,,b" gives the two entries a and
					// b; they are appended to whatever the list already holds.
					String[] entries = listStr.split(",,,");
					for(int j = 0; j < entries.length; j++)
			        {
						list.add(entries[j]);
			        }			
				}
				
				catch(Exception e)
				{
					Debug.warning(e);
				}
			}
												
			return 1;
		}
		
		catch(Exception e)
		{			
			return -1;
		}
	}
		
	public boolean save() 
	{			
		if(!mFile.getParentFile().exists())
		{
			mFile.getParentFile().mkdirs();
		}
		
		if(!mFile.exists())
		{
			try
	    	{
	    		mFile.createNewFile();
	    	}
	    	
	    	catch(Exception e)
	    	{	    		
	    		Debug.e("OptionSave", e.getMessage().toString());
	    		
	    		return false;    		
	    	}
		}					
		
		String s_string =
				"devicename:" + device_name + ";" +
				"dmrenablemode:" + dmr_mode + ";" + 
				"dmsenablemode:" + dms_mode + ";" +
				"dmsstatus:" + (dms_status == null ? "" : dms_status) + ";" +
				"dmssharemode:" + (dms_share_mode == null ? "" : dms_share_mode) + ";";

		String listStr = "dmsdirlist:";
		
		try
		{
			// Builds the list part without a trailing separator: for entries x, y and z the text
			// is dmsdirlist:x,,,y,,,z, and an empty list gives dmsdirlist: alone.
			if(list.size() > 0)
				listStr += list.get(0);
			
			for(int j = 1; j < list.size(); j++)
	        {
				listStr += ",,,";
				listStr += list.get(j);
	        }
		}
		
		catch(Exception e)
		{
			Debug.warning(e);
		}
		
		s_string += (listStr + ";");	
		
		// FileWriter truncates the file, so each save replaces the previous contents.
		try(FileWriter fw = new FileWriter(mFile))
		{
			fw.write(s_string);
			return true;
		}
	
		catch(Exception e)
		{
			Debug.e("OptionSave", e.getMessage().toString());
			return false;
		}
	}
		
	/**
	 * Finds the first occurrence of the key followed by a colon and returns the text up to the
	 * next semicolon. For "devicename:TV;" start moves past the 11-character prefix, count reaches
	 * 2 and the result is "TV"; a missing key or an empty value gives null.
	 */
	private String getString(String text, String key)
	{
		String value = null;
		int start;
		int end;
		int count = 0;
		int len = text.length();			
					
		start = text.indexOf(key + ":");
		
		if(start >= 0)
		{			
			start += (key.length() + 1);
			
			while(text.charAt(start + count) != ';')
			{
				count++;
			}
			
			end = start + count;
						
			if(!(start >= len) && !(end >= len) && !(count == 0))
			{			
				value = text.substring(start, end);
			}
			else
				Debug.e("OptionSave", "index error, when get " + key);
		}		
				
		return value;
	}
}
