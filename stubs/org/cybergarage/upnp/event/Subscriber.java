/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.event.Subscriber,
 * which no registry serves; written from what the hosted devices' GENA eventing needs. One
 * subscription to a service's events: its SID, the first callback URL, its expiry and the SEQ of
 * its next event; post sends one event message to the callback.
 */
package org.cybergarage.upnp.event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.UUID;

public class Subscriber {
	private static final int DEFAULT_TIMEOUT = 1800;

	private String sid = "uuid:" + UUID.randomUUID();
	private URL deliveryURL;
	private long expiry;
	private long seq = 0;

	/** callback is the CALLBACK header, "<url>" or several of them. */
	public Subscriber(String callback, int timeout) throws MalformedURLException {
		int start = callback.indexOf('<');
		deliveryURL = new URL(callback.substring(start + 1, callback.indexOf('>', start)));
		renew(timeout);
	}

	/** The seconds a TIMEOUT header asks for ("Second-1800"); the default for "infinite" or none. */
	public static int getTimeout(String header) {
		try {
			return Integer.parseInt(header.substring(header.indexOf('-') + 1).trim());
		} catch (RuntimeException e) {
			return DEFAULT_TIMEOUT;
		}
	}

	public String getSID() {
		return sid;
	}

	public void renew(int timeout) {
		expiry = System.currentTimeMillis() + timeout * 1000L;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > expiry;
	}

	/** The SEQ of the next event: 0 first, then counting up and wrapping to 1. */
	public synchronized long nextSeq() {
		long current = seq;
		seq = (seq == 0xFFFFFFFFL) ? 1 : seq + 1;
		return current;
	}

	/** Sends a NOTIFY with the property set and waits for the callback's status line. */
	public void post(String propertySet, long eventSeq) throws IOException {
		byte[] body = propertySet.getBytes("UTF-8");
		String path = (deliveryURL.getFile().length() == 0) ? "/" : deliveryURL.getFile();
		int port = (deliveryURL.getPort() < 0) ? 80 : deliveryURL.getPort();
		Socket sock = new Socket();
		try {
			sock.connect(new InetSocketAddress(deliveryURL.getHost(), port), 30000);
			sock.setSoTimeout(30000);
			OutputStream out = sock.getOutputStream();
			out.write(("NOTIFY " + path + " HTTP/1.1\r\nHOST: " + deliveryURL.getHost() + ":" + port
					+ "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + sid
					+ "\r\nSEQ: " + eventSeq + "\r\nCONTENT-LENGTH: " + body.length + "\r\nCONNECTION: close\r\n\r\n").getBytes("UTF-8"));
			out.write(body);
			out.flush();
			new BufferedReader(new InputStreamReader(sock.getInputStream())).readLine();
		} finally {
			sock.close();
		}
	}
}
