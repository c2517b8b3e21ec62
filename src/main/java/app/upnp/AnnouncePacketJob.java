/*
 * One-shot task that serializes the message in its state array and sends it once to the SSDP
 * multicast group address and port through the given socket. Unlike MSearchResender it does not
 * reschedule, and address errors are dropped.
 */
package app.upnp;

import app.net.ExecutableTask;
import app.net.HttpMessage;
import app.net.MulticastReceiver;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class AnnouncePacketJob implements ExecutableTask
{
	AnnouncePacketJob(SsdpServerContext context)
	{
		
	}
	
	public final void execute(Object state)
	{
		HttpMessage message = (HttpMessage)((Object[])state)[0];
		MulticastReceiver socket = (MulticastReceiver)((Object[])state)[1];
		byte[] data = message.toBytes();
		
		try
		{
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.255.250"), 1900));
		}
		catch (UnknownHostException e)
		{
			// discard
		}
	}
}
