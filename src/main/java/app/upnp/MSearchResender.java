/*
 * Repeating task that multicasts a stored SSDP message to the SSDP group address and port, then
 * reschedules itself on the shared scheduler after a random delay. The state array of message,
 * socket and wait value is passed on unchanged each time.
 */
package app.upnp;

import app.net.ExecutableTask;
import app.net.HttpMessage;
import app.net.MulticastReceiver;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class MSearchResender implements ExecutableTask
{
	private SsdpServerContext server;
	
	MSearchResender(SsdpServerContext context)
	{
		this.server = context;
	}
	
	public final void execute(Object state)
	{
		HttpMessage message = (HttpMessage)((Object[])state)[0];
		MulticastReceiver socket = (MulticastReceiver)((Object[])state)[1];
		Integer maxWait = (Integer)((Object[])state)[2];
		
		byte[] payload = message.toBytes();
		try
		{
			socket.send(new DatagramPacket(payload, payload.length, InetAddress.getByName("239.255.255.250"), 1900));
			// The delay is random in the range from 0 to maxWait*500 ms, excluding the upper
			// bound; for example, maxWait 3 gives 0 to 1499 ms. maxWait must be at least 1,
			// because nextInt rejects a bound of 0.
			server.scheduler.schedule(new Object[] {message, socket, maxWait}, server.random.nextInt(maxWait * 1000/2), server.resendTask);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
	}
}
