package app.net;

import java.net.InetAddress;
import java.net.SocketAddress;

/**
 * Receives the datagrams of a MulticastReceiver: the receiving socket's address, the sender's
 * address and port, and the data.
 */
public interface PacketListener
{
    void onPacket(SocketAddress localAddress, InetAddress remoteAddress, int remotePort, byte[] data, int length);
}
