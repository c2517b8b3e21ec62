/*
 * Starts a multicast listener on port 1900 that joins the SSDP group. Incoming packets go to a
 * SocketEventHandler bound to this server, which exposes the SearchHandler used to answer
 * searches. Each instance gets a numbered thread-name prefix from a static counter.
 */
package app.upnp;

import app.net.MulticastGroupManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Provides methods to start the UPnP SSDP server. Simply instantiate
 * this class, which will self-configure and be ready to receive incoming
 * M-SEARCH requests.
 */
public final class SsdpServer
{
	/**
	 * Instance count. Used for thread naming.
	 */
	private static int instanceCount = 0;
	/**
	 * Underlying multicast socket manager instance.
	 */
    private MulticastGroupManager ssdpServer;
    /**
     * Search request listener.
     */
    SearchHandler listener;
    
    /**
     * Instantiates the object and starts listening on port 1900,
     * enabling the server to receive M-SEARCH requests.
     */
    public SsdpServer(SearchHandler listener)
    {
    	// The first instance is named SSDPServer[1], the second SSDPServer[2], and so on.
    	instanceCount++;
        this.listener = listener;
        this.ssdpServer = new MulticastGroupManager(1900, new SocketEventHandler(this));
        this.ssdpServer.setThreadNamePrefix(String.format("SSDPServer[%d]", instanceCount));
        
        try
        {
			// If the group address cannot be resolved, the object is still constructed, but the
			// server is never started.
			this.ssdpServer.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900));
			// A multicast TTL of 2 limits outgoing packets to two router hops.
			this.ssdpServer.setTimeToLive(2);
			this.ssdpServer.start();
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Stops the SSDP server.
     */
    public final void stop()
    {
    	this.ssdpServer.stop();
    }
}
