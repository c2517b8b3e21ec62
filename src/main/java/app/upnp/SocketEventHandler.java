package app.upnp;

import app.net.HttpMessage;
import app.net.PacketListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Reads the datagrams that reach an SsdpServer and hands each M-SEARCH to its SearchHandler with
 * the searcher's address and port and the address of the interface it came in on.
 */
final class SocketEventHandler implements PacketListener
{
	private SsdpServer server;

	SocketEventHandler(SsdpServer server)
	{
		this.server = server;
	}

	public final void onPacket(SocketAddress localAddress, InetAddress remoteAddress, int remotePort, byte[] data, int length)
	{
		HttpMessage message = HttpMessage.parse(data, 0, length);
		if ("M-SEARCH".equalsIgnoreCase(message.method))
		{
			server.listener.handleMSearch(message, remoteAddress, ((InetSocketAddress)localAddress).getAddress(), remotePort);
		}
	}
}
