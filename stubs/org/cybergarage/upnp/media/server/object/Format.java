/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.media.server.object.Format, which no registry serves; written from this
 * tree's implementations (PhotoFormat, AUDIOFormat). Recognises a kind of media file.
 */
package org.cybergarage.upnp.media.server.object;

import java.io.File;

public interface Format {
	FormatObject createObject(File file);

	boolean equals(File file);

	String getMimeType();

	String getMediaClass();
}
