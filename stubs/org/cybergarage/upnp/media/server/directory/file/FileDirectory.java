/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.media.server.directory.file.FileDirectory, which no registry serves; written
 * from this tree's callers. A shared folder of the media server: a container named by its name.
 */
package org.cybergarage.upnp.media.server.directory.file;

import org.cybergarage.upnp.media.server.object.ContentNode;

public class FileDirectory extends ContentNode {
	private String path;

	public FileDirectory(String name, String path) {
		super("container");
		setDCTitle(name);
		setClass("object.container.storageFolder");
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
