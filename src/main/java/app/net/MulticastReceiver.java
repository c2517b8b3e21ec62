/*
 * Wraps a MulticastSocket bound to one local IPv4 address and its interface. MulticastGroupManager
 * creates one per address, forwards group joins, TTL changes and outgoing packets to it, and runs
 * it on its pool. run receives datagrams into a reused buffer and passes each one to the
 * PacketListener along with the local endpoint it arrived on. I/O errors in the setters and in
 * send are swallowed.
 */
package app.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

public final class MulticastReceiver implements CancelableRunnable, Runnable
{
    private InetAddress address;
    private PacketListener listener;
    private NetworkInterface networkInterface;	
    private MulticastSocket socket;
    private MulticastGroupManager owner;
    /**
     * Datagrams longer than 2048 bytes are truncated to this size by receive.
     */
    private byte buffer[] = new byte[2048];
    
    public MulticastReceiver(final MulticastGroupManager owner, final InetAddress address,
            final int groupPort, final NetworkInterface netIf, final PacketListener listener) throws IOException
    {
        this.owner = owner;
        this.listener = listener;
        this.address = address;
        networkInterface = netIf;
        
        // If setInterface fails, the socket is closed before the exception is rethrown, and the
        // manager then skips this address.
        try
        {
            socket = new MulticastSocket(groupPort);
            socket.setInterface(this.address);
        }
        catch (final IOException e)
        {
            if (socket != null)
            {
                socket.close();
            }
            throw e;
        }
    }
    
    public final InetAddress getAddress()
    {
    	return this.address;
    }
    
    public final void setTimeToLive(final int ttl)
    {
        try
        {
            socket.setTimeToLive(ttl);
        }
        catch (final IOException e)
        {
        }
    }
    
    public final void send(final DatagramPacket packet)
    {
        try
        {
            socket.send(packet);
        }
        catch (final IOException e)
        {
        }
    }
    
    public final void joinGroup(final SocketAddress groupaddr)
    {
        try
        {
            socket.joinGroup(groupaddr, networkInterface);
        }
        catch (final IOException e)
        {
        }
    }
    
    @Override
    public final void close()
    {
        socket.close();
    }

    @Override
    public final void run()
    {

        // The association lasts until removeCurrent at the end of run.
        owner.threadFactory.associate(this);
        // at is the local address and port passed to the listener with each packet.
        final InetSocketAddress at = new InetSocketAddress(address, socket.getLocalPort());

        final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!Thread.interrupted())
        {
            try
            {
                // The length is reset before each receive because receive shrinks it to the size
                // of the last datagram.
                packet.setLength(buffer.length);
                socket.receive(packet);
                // The listener receives the shared buffer, which the next receive overwrites, so
                // it must copy the data before returning.
                listener.onPacket(at, packet.getAddress(), packet.getPort(), packet.getData(), packet.getLength());
                
            }
            catch (final Exception e)
            {
                // Any failure, including a closed socket or an exception from the listener, ends
                // the loop.
                break;
            }
        }

        owner.threadFactory.removeCurrent();
    }
}
