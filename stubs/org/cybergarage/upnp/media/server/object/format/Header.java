/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.media.server.object.format.Header, which no registry serves; written from
 * this tree's callers (ImageIOFormat extends it).
 */
package org.cybergarage.upnp.media.server.object.format;

import java.io.File;

public class Header {
	/** The file name's extension without the dot, or null when it has none. */
	public static String getSuffix(File file) {
		String name = file.getName();
		int idx = name.lastIndexOf('.');
		return (idx < 0) ? null : name.substring(idx + 1);
	}
}
