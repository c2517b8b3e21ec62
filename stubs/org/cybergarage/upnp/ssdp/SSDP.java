/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.ssdp.SSDP, which no
 * registry serves: the SSDP multicast group and port.
 */
package org.cybergarage.upnp.ssdp;

public class SSDP {
	public static final String ADDRESS = "239.255.255.250";
	public static final int PORT = 1900;
}
