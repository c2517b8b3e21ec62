/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.device.InvalidDescriptionException, which no registry serves; written from
 * this tree's callers.
 */
package org.cybergarage.upnp.device;

public class InvalidDescriptionException extends Exception {
	public InvalidDescriptionException(String message) {
		super(message);
	}

	public InvalidDescriptionException(Exception e) {
		super(e);
	}
}
