/*
 * Treats a file as PNG when the ID string Header.getIDString(file, 1, 3) returns begins with
 * "PNG", and gives the PNG MIME type.
 */
package org.cybergarage.upnp.media.server.object.format;

import java.io.File;

import org.cybergarage.upnp.media.server.object.FormatObject;

public class PNGFormat extends ImageIOFormat {

	public PNGFormat() {
	}

	public PNGFormat(File file) {
		super(file);
	}
	
	@Override
	public boolean equals(File file) {
		return Header.getIDString(file, 1, 3).startsWith("PNG");
	}

	@Override
	public FormatObject createObject(File file) {
		return new PNGFormat(file);
	}

	@Override
	public String getMimeType() {
		return "image/png";
	}
}
