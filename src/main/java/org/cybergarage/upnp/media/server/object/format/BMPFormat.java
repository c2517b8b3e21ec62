/*
 * Treats a file as BMP when the ID string Header.getIDString returns for it equals "BM", and gives
 * the BMP MIME type on top of the shared image handling.
 */
package org.cybergarage.upnp.media.server.object.format;

import java.io.File;

import org.cybergarage.upnp.media.server.object.FormatObject;

public class BMPFormat extends ImageIOFormat {

	private final String TAG = "BMPFormat"; 
	
	public BMPFormat() {
	}

	public BMPFormat(File file) {
		super(file);
	}
	
	@Override
	public boolean equals(File file) {
		return Header.getIDString(file, 2).equals("BM");
	}

	@Override
	public FormatObject createObject(File file) {
		return new BMPFormat(file);
	}

	@Override
	public String getMimeType() {
		return "image/bmp"; 
	}
    
}
