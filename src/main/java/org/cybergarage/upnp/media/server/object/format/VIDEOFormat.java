/*
 * Recognises video files by their file-name extension, as AUDIOFormat does for audio, so that the
 * media server lists and serves them (shared folders and the disk mode's video view).
 */
package org.cybergarage.upnp.media.server.object.format;

import java.io.File;

import org.cybergarage.upnp.media.server.object.Format;
import org.cybergarage.upnp.media.server.object.FormatObject;
import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.AttributeList;

public class VIDEOFormat implements Format, FormatObject {
	/**
	 * Lower-case extensions without the dot, compared with the file's suffix regardless of case.
	 */
	public String[] VideoFormatList = {"mp4", "m4v", "mkv", "avi", "ts", "mpg", "mpeg", "mov", "wmv", "flv", "3gp", "webm", "rmvb", "vob"};

	private String curFormat;
	private File videoFile = null;

	public VIDEOFormat() {
	}

	public VIDEOFormat(File file) {
		videoFile = file;
	}

	/**
	 * Compares the suffix from Header.getSuffix and stores the list's spelling in curFormat, so
	 * after "CLIP.MP4" matches, getMimeType gives "video/mp4". A file with no suffix never
	 * matches.
	 */
	@Override
	public boolean equals(File file) {
		String ext = Header.getSuffix(file);
		if (ext == null)
			return false;
		for (int i=0; i<VideoFormatList.length; i++) {
			if (ext.compareToIgnoreCase(VideoFormatList[i]) == 0) {
				curFormat = VideoFormatList[i];
				return true;
			}
		}
		return false;
	}

	/**
	 * The new object holds the file but no curFormat, so the MIME type must come from the instance
	 * whose equals matched, as MediaGate does.
	 */
	@Override
	public FormatObject createObject(File file) {
		return new VIDEOFormat(file);
	}

	@Override
	public String getMimeType() {
		return "video/" + curFormat;
	}

	@Override
	public String getMediaClass() {
		return "object.item.videoItem";
	}

	@Override
	public AttributeList getAttributeList() {
		AttributeList attrList = new AttributeList();
		attrList.add(new Attribute("size", Long.toString(videoFile.length())));
		return attrList;
	}

	/**
	 * Strips only the last extension: "a.b.mkv" gives "a.b", and a name without a dot is kept
	 * whole.
	 */
	@Override
	public String getTitle() {
		String fname = videoFile.getName();
		int idx = fname.lastIndexOf(".");
		return (idx >= 0) ? fname.substring(0, idx) : fname;
	}

	@Override
	public String getCreator() {
		return "";
	}
}
