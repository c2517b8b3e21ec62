/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.net.HostInterface, which no
 * registry serves; written from this tree's callers. The IPv4 addresses of the interfaces that are
 * up (loopback only when nothing else is), read once and again after resetInterface().
 */
package org.cybergarage.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cybergarage.util.Debug;

public class HostInterface {
	private static List<String> addresses = null;

	public static synchronized void resetInterface() {
		addresses = null;
	}

	public static synchronized int getNHostAddresses() {
		if (addresses == null) {
			List<String> up = new ArrayList<String>();
			List<String> loopback = new ArrayList<String>();
			try {
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (!ni.isUp())
						continue;
					for (InetAddress addr : Collections.list(ni.getInetAddresses()))
						if (addr instanceof Inet4Address)
							(addr.isLoopbackAddress() ? loopback : up).add(addr.getHostAddress());
				}
			} catch (SocketException e) {
				Debug.warning(e);
			}
			addresses = up.isEmpty() ? loopback : up;
		}
		return addresses.size();
	}

	/** The n-th host address, or "" past the last one. */
	public static synchronized String getHostAddress(int n) {
		return (n < getNHostAddresses()) ? addresses.get(n) : "";
	}
}
