/*
 * Matches image files by extension against a fixed list, ignoring case, and builds the MIME type
 * from the matched entry, so "JPG" gives "image/jpg".
 */
package org.cybergarage.upnp.media.server.object.format;

import java.io.File;

import org.cybergarage.upnp.media.server.object.FormatObject;

public class PhotoFormat extends ImageIOFormat {
	private String[] PhotoFormatList = {"jpg", "jpeg", "bmp", "tif", "tiff", "png", "gif", "giff", "jfi","jpe","jif","jfif","jps"};
	/**
	 * Set only by a successful equals call on this same object, and getMimeType reads it.
	 */
	private String curFormat;

	public PhotoFormat() {
	}

	public PhotoFormat(File file) {
		super(file);
	}

	@Override
	public boolean equals(File file) {
	    boolean found = false;
		String ext = Header.getSuffix(file);
		if (ext == null)
			return found;
		for (int i=0; i<PhotoFormatList.length; i++) {
			if (ext.compareToIgnoreCase(PhotoFormatList[i]) == 0) {
				curFormat = PhotoFormatList[i];
				return true;
			}
		}
		return found;	
	}

	@Override
	public FormatObject createObject(File file) {
		return new PhotoFormat(file);
	}

	@Override
	public String getMimeType() {
		return "image/" + curFormat;
	}
	
}
