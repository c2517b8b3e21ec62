/*
 * Answers SSDP M-SEARCH requests. For each matching service found through the device, it fills
 * in the Server, EXT, Cache-Control and Location headers. Each reply is scheduled on the device's
 * scheduler after a random delay bounded by MX, and the device's response task sends it.
 */
package app.upnp;

import android.os.Build;

import app.net.HttpMessage;
import app.net.TaskScheduler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Handles incoming M-SEARCH requests.
 */
public class SearchHandler
{
	final UpnpDevice server;
	
	SearchHandler(UpnpDevice device)
	{
        this.server = device;
    }
	
	/**
	 * Handles M-SEARCH * requests received over multicast.
	 */
	public void handleMSearch(HttpMessage message, InetAddress remoteHost, InetAddress localIp, int remotePort)
	{
		// Only "M-SEARCH *" is answered; other methods or URIs are ignored.
		if (message.method.equalsIgnoreCase("M-SEARCH") && message.uri.equalsIgnoreCase("*"))
		{
			String serviceId = message.getHeader("ST");
			int mx;
			
			try
			{
				mx = Integer.valueOf(message.getHeader("MX")).intValue();
			}
			catch (NumberFormatException e)
			{
				// M-SEARCH requests without a valid MX value are not answered
				return;
			}
			String ssdpServer, cacheControl, location;
			
			// MX above 3 is capped at 3. Zero or a negative value takes the zero-delay branch
			// below.
			if (mx > 3)
			{
				mx = 3;
			}
			
			Random rand = new Random();
			
			List responses = new ArrayList();
			// Matching response messages are collected into responses, one per service.
			UpnpDevice.findServices(this.server, serviceId, responses);
			
			for (Iterator i = responses.iterator(); i.hasNext();)
			{
				HttpMessage reply = (HttpMessage)i.next();
				
				ssdpServer = String.format("Android/%s UPnP/1.0", Build.VERSION.RELEASE);
				cacheControl = String.format("max-age=%d", this.server.context.maxAge);
				location = String.format("http://%s:%d/ddd.xml", localIp.getHostAddress(), this.server.context.httpServer.getPort());
				
				reply.setHeader("Server", ssdpServer);
				reply.setHeader("EXT", "");
				reply.setHeader("Cache-Control", cacheControl);
				reply.setHeader("Location", location);
				
				// The scheduler is created on the first reply and then shared.
				if (this.server.scheduler == null)
				{
					this.server.scheduler = new TaskScheduler();
				}
				
				if (mx > 0)
				{
					// The delay is a whole number of seconds below mx; for example, mx 3 gives 0,
					// 1000 or 2000 ms. The scheduler raises 0 to 1 ms.
					this.server.scheduler.schedule(new Object[] {reply, remoteHost, localIp, remotePort}, rand.nextInt(mx) * 1000, this.server.responseTask);
				}
				else
				{
					this.server.scheduler.schedule(new Object[] {reply, remoteHost, localIp, remotePort}, 0, this.server.responseTask);
				}
			}
		}
	}
}
