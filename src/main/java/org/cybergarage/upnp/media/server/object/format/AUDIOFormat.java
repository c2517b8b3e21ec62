/*
 * Recognises audio files by their file-name extension against a fixed list and describes them as
 * media items. The MIME type comes from the matched extension, the class is a fixed music class,
 * the file size is an attribute, and the title is the name without its extension. A no-argument
 * instance does the matching, and createObject makes a new instance bound to one file.
 */
package org.cybergarage.upnp.media.server.object.format;

import java.io.File;

import org.cybergarage.upnp.media.server.object.Format;
import org.cybergarage.upnp.media.server.object.FormatObject;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.AttributeList;

public class AUDIOFormat implements Format, FormatObject {
	   /* support multimedia audio format list */
    public String[] AudioFormatList = {
    	"mp3", 		//MPEG-1 Audio Layer III
    	"wav", 		//Microsoft Wave 
    	"aiff" ,	//AIFF
    	"au" ,		//AUDIO
    	
    	"midi" ,	//MIDI
    	"wma" ,		//Microsoft Windows Media
    	"ogg" ,		//OGG
    	"aac" ,		//MP4-AAC
    	
    	"ape" ,		//APE-APE Audio
    	"m4a" ,		//MPEG-4
    	"flac" ,	//FLAC
    	"alac",		//ALAC
    	
    	"mid" ,		//MIDI Audio 
    	"xmf" ,		//Mobile XMF Audio
        "mka",		//mka Matroska Audio Format

		"pcm"   ,   //pcm  
		"adpcm" ,   //adpcm 
       };    
    /* the MIME type of each format above, in the same order */
    public String[] AudioMimeList = {
    	"audio/mpeg", "audio/wav", "audio/aiff", "audio/basic",
    	"audio/midi", "audio/x-ms-wma", "audio/ogg", "audio/aac",
    	"audio/ape", "audio/mp4", "audio/flac", "audio/alac",
    	"audio/midi", "audio/mobile-xmf", "audio/x-matroska",
    	"audio/pcm", "audio/adpcm",
       };
    
	/**
	 * The MIME type of the format matched by a successful equals call on this same instance;
	 * getMimeType reads it, so a match must come first.
	 */
	private String curFormat;
	private File audioFile = null;

	public AUDIOFormat() {
	}

	public AUDIOFormat(File file) {
		audioFile = file;
	}

	@Override
	public boolean equals(File file) {
	    boolean found = false;
		String ext = Header.getSuffix(file);
		if (ext == null)
			return found;
		for (int i=0; i<AudioFormatList.length; i++) {
			// The comparison ignores case, so a suffix "MP3" matches "mp3" and getMimeType then
			// returns "audio/mpeg".
			if (ext.compareToIgnoreCase(AudioFormatList[i]) == 0) {
				curFormat = AudioMimeList[i];
				return true;
			}
		}
		return found;	
	}

	@Override
	public FormatObject createObject(File file) {
		return new AUDIOFormat(file);
	}

	@Override
	public String getMimeType() {
		return curFormat;
	}

	@Override
	public String getMediaClass() {
		return "object.item.audioItem.music";
	}
    
	@Override
	public AttributeList getAttributeList()
	{
		AttributeList attrList = new AttributeList();
		try {
			// With no file bound, as in a no-argument instance, the exception is caught and an
			// empty list is returned.
			long fsize = audioFile.length();

			Attribute sizeStr = new Attribute("size", Long.toString(fsize));
			attrList.add(sizeStr);
		} catch (Exception e) {
			Debug.warning(e);
		}
		return attrList;
	}
	
	@Override
	public String getTitle()
	{
		String fname = audioFile.getName();
		// Only the text after the last dot is removed, so "track.01.mp3" gives "track.01"; a name
		// with no dot is returned whole.
		int idx = fname.lastIndexOf(".");
		if (idx >= 0) {
			return fname.substring(0, idx);
		}
		return fname;
	}
	
	@Override
	public String getCreator()
	{
		return "";
	}

}
