/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.ssdp.SSDPPacket, which
 * no registry serves; written from this tree's callers. One received SSDP datagram: its first line,
 * its headers (names compared without case) and its sender.
 */
package org.cybergarage.upnp.ssdp;

import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public class SSDPPacket {
	private String firstLine;
	private Map<String, String> headers = new HashMap<String, String>();
	private SocketAddress remoteAddress;

	public SSDPPacket(DatagramPacket packet) {
		remoteAddress = packet.getSocketAddress();
		String[] lines = new String(packet.getData(), packet.getOffset(), packet.getLength()).split("\r?\n");
		firstLine = lines[0];
		for (int n = 1; n < lines.length; n++) {
			int colon = lines[n].indexOf(':');
			if (colon > 0)
				headers.put(lines[n].substring(0, colon).trim().toUpperCase(), lines[n].substring(colon + 1).trim());
		}
	}

	public String getHeaderValue(String name) {
		String value = headers.get(name.toUpperCase());
		return (value == null) ? "" : value;
	}

	public String getST() {
		return getHeaderValue("ST");
	}

	public String getUSN() {
		return getHeaderValue("USN");
	}

	public String getLocation() {
		return getHeaderValue("LOCATION");
	}

	public boolean isDiscover() {
		return firstLine.startsWith("M-SEARCH") && getHeaderValue("MAN").contains("ssdp:discover");
	}

	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}
}
