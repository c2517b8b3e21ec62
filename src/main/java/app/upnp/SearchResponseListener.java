/*
 * Parses an incoming SSDP search response and reads its Location, ST, USN and Cache-Control
 * headers. It pulls the number out of the max-age value and takes the part of the USN before "::".
 */
package app.upnp;

import app.net.HttpMessage;
import app.net.PacketListener;

import java.net.InetAddress;
import java.net.SocketAddress;

final class SearchResponseListener implements PacketListener
{
	private SsdpServerContext server;
	
	SearchResponseListener(SsdpServerContext context)
	{
		this.server = context;
	}
	
	public final void onPacket(SocketAddress localAddress, InetAddress remoteAddress, int remotePort, byte[] data, int length)
	{
		HttpMessage message = HttpMessage.parse(data, 0, length);
		String location = message.getHeader("Location");
		String serviceId = message.getHeader("ST");
		String udn = message.getHeader("USN");
		String cacheControl = message.getHeader("CACHE-CONTROL");
		// Takes the text after the first '='; for example, "max-age=1800" gives "1800".
		String maxAgeText = cacheControl.substring(cacheControl.indexOf("=") + 1).trim();
		Integer maxAge = null;
		String service;
		
		try
		{
			// Non-numeric text leaves maxAge null.
			maxAge = Integer.valueOf(maxAgeText);
		}
		catch (Exception e)
		{
			// ignore a malformed max-age
		}
		
		if (udn.contains("::"))
		{
			// For example, "uuid:abc::urn:x" gives "uuid:abc".
			service = udn.substring(0, udn.indexOf("::"));
		}
	}
}
