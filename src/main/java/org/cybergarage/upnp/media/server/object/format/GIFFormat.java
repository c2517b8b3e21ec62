/*
 * Treats a file as GIF when the ID string Header.getIDString returns for it begins with "GIF", and
 * gives the GIF MIME type on top of the shared image handling.
 */
package org.cybergarage.upnp.media.server.object.format;

import java.io.File;

import org.cybergarage.upnp.media.server.object.FormatObject;

public class GIFFormat extends ImageIOFormat {

	public GIFFormat() {
	}

	public GIFFormat(File file) {
		super(file);
	}
	
	@Override
	public boolean equals(File file) {
		return Header.getIDString(file, 3).startsWith("GIF");
	}

	@Override
	public FormatObject createObject(File file) {
		return new GIFFormat(file);
	}

	@Override
	public String getMimeType() {
		return "image/gif";
	}
    
}
