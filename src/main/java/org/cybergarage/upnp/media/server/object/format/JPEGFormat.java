/*
 * Treats a file as JPEG when the two bytes Header.getID returns for it are 0xFF then 0xD8, and
 * gives the JPEG MIME type.
 */
package org.cybergarage.upnp.media.server.object.format;

import java.io.File;

import org.cybergarage.upnp.media.server.object.FormatObject;

public class JPEGFormat extends ImageIOFormat {

	public JPEGFormat() {
	}

	public JPEGFormat(File file) {
		super(file);
	}

	@Override
	public boolean equals(File file) {
		byte[] headerID = Header.getID(file, 2);
		// Masking with 0xFF turns a signed byte into 0 to 255, so it can equal the int literal
		// 0xFF.
		int header1 = headerID[0] & 0xFF;
		int header2 = headerID[1] & 0xFF;
		return ((header1 == 0xFF) && (header2 == 0xD8));
	}

	@Override
	public FormatObject createObject(File file) {
		return new JPEGFormat(file);
	}

	@Override
	public String getMimeType() {
		return "image/jpeg";
	}
}
