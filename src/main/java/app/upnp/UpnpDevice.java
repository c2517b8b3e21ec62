package app.upnp;

import android.os.Build;

import app.net.AsyncHttpClient;
import app.net.ExecutableTask;
import app.net.HttpMessage;
import app.net.HttpServer;
import app.net.MulticastGroupManager;
import app.net.MulticastReceiver;
import app.net.PacketListener;
import app.net.RequestListener;
import app.net.TaskScheduler;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A UPnP root device: its description and services. start() puts it on the network: the HTTP
 * server with the description (/ddd.xml) and each service's SCPD, control and event URLs, the
 * SSDP server that answers searches, and the ssdp:alive announcements, repeated within half the
 * max-age; stop() says ssdp:byebye and takes it all down again.
 */
public final class UpnpDevice implements RequestListener
{
	String friendlyName;
	/**
	 * The device's UUID, without "uuid:".
	 */
	String uuid;
	String deviceType;
	public String manufacturer;
	public String manufacturerUrl;
	public String modelName;
	public String modelNumber;
	public String serialNumber;
	public String modelDescription;
	public String productUrl;
	public List services = new ArrayList();
	SsdpServerContext context = new SsdpServerContext();
	/**
	 * Sends the search replies; created by the first reply.
	 */
	TaskScheduler scheduler;
	/**
	 * Sends a search reply; state: message, searcher's address, receiving interface's address,
	 * searcher's port.
	 */
	ExecutableTask responseTask;
	private SsdpServer ssdpServer;
	/**
	 * One socket on each interface, for the announcements and the search replies.
	 */
	private MulticastGroupManager sender;

	public UpnpDevice(String friendlyName, String uuid, String deviceType)
	{
		this.friendlyName = friendlyName;
		this.uuid = uuid;
		this.deviceType = deviceType;
	}

	public final void addService(UpnpService service)
	{
		service.context = context;
		services.add(service);
	}

	/**
	 * Starts the device's servers and announces it. The HTTP server takes the given port, or any
	 * free one for 0; returns the port it listens on.
	 */
	public final int start(int port)
	{
		context.httpClient = new AsyncHttpClient();
		context.httpServer = new HttpServer();
		int httpPort = context.httpServer.start(port);
		context.httpServer.registerHandler("/ddd.xml", this);
		for (Iterator i = services.iterator(); i.hasNext();)
		{
			UpnpService service = (UpnpService)i.next();
			context.httpServer.registerHandler("/" + service.name + "/*", new UpnpRequestHandler(service));
		}

		sender = new MulticastGroupManager((PacketListener)null);
		responseTask = new ExecutableTask()
		{
			public void execute(Object state)
			{
				Object[] reply = (Object[])state;
				byte[] data = ((HttpMessage)reply[0]).toBytes();
				sender.dispatchPacket(new DatagramPacket(data, data.length, (InetAddress)reply[1], (Integer)reply[3]), (InetAddress)reply[2]);
			}
		};
		ssdpServer = new SsdpServer(new SearchHandler(this));

		AnnouncePacketJob announce = new AnnouncePacketJob(context);
		for (Iterator i = sender.socketIterator(); i.hasNext();)
		{
			MulticastReceiver socket = (MulticastReceiver)i.next();
			for (Iterator j = targets().iterator(); j.hasNext();)
			{
				HttpMessage message = announcement((String[])j.next(), "ssdp:alive");
				message.setHeader("CACHE-CONTROL", String.format("max-age=%d", context.maxAge));
				message.setHeader("LOCATION", String.format("http://%s:%d/ddd.xml", socket.getAddress().getHostAddress(), httpPort));
				message.setHeader("SERVER", String.format("Android/%s UPnP/1.0", Build.VERSION.RELEASE));
				announce.execute(new Object[] {message, socket});
				context.scheduler.schedule(new Object[] {message, socket, context.maxAge}, context.random.nextInt(context.maxAge * 1000/2), context.resendTask);
			}
		}
		return httpPort;
	}

	/**
	 * Says ssdp:byebye and stops the servers, the announcements and the event sender.
	 */
	public final void stop()
	{
		context.scheduler.cancelAll();
		if (scheduler != null)
		{
			scheduler.cancelAll();
		}
		AnnouncePacketJob announce = new AnnouncePacketJob(context);
		for (Iterator i = sender.socketIterator(); i.hasNext();)
		{
			MulticastReceiver socket = (MulticastReceiver)i.next();
			for (Iterator j = targets().iterator(); j.hasNext();)
			{
				announce.execute(new Object[] {announcement((String[])j.next(), "ssdp:byebye"), socket});
			}
			socket.close();
		}
		ssdpServer.stop();
		context.httpServer.stop();
		context.httpClient.shutdown();
	}

	/**
	 * Adds to responses a search reply for each of the device's targets that the search target
	 * matches.
	 */
	static void findServices(UpnpDevice device, String searchTarget, List responses)
	{
		for (Iterator i = device.targets().iterator(); i.hasNext();)
		{
			String[] target = (String[])i.next();
			if (searchTarget.equals("ssdp:all") || searchTarget.equals(target[0]))
			{
				HttpMessage message = new HttpMessage();
				message.statusCode = 200;
				message.statusMessage = "OK";
				message.setHeader("ST", target[0]);
				message.setHeader("USN", target[1]);
				responses.add(message);
			}
		}
	}

	/**
	 * Serves the device description.
	 */
	public final void onRequest(HttpMessage request, HttpMessage response)
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">");
		xml.append("<specVersion><major>1</major><minor>0</minor></specVersion><device>");
		xml.append("<deviceType>").append(UpnpService.escapeXml(deviceType)).append("</deviceType>");
		xml.append("<friendlyName>").append(UpnpService.escapeXml(friendlyName)).append("</friendlyName>");
		xml.append("<manufacturer>").append(UpnpService.escapeXml(manufacturer)).append("</manufacturer>");
		xml.append("<manufacturerURL>").append(UpnpService.escapeXml(manufacturerUrl)).append("</manufacturerURL>");
		xml.append("<modelDescription>").append(UpnpService.escapeXml(modelDescription)).append("</modelDescription>");
		xml.append("<modelName>").append(UpnpService.escapeXml(modelName)).append("</modelName>");
		xml.append("<modelNumber>").append(UpnpService.escapeXml(modelNumber)).append("</modelNumber>");
		xml.append("<modelURL>").append(UpnpService.escapeXml(productUrl)).append("</modelURL>");
		xml.append("<serialNumber>").append(UpnpService.escapeXml(serialNumber)).append("</serialNumber>");
		xml.append("<UDN>uuid:").append(UpnpService.escapeXml(uuid)).append("</UDN><serviceList>");
		for (Iterator i = services.iterator(); i.hasNext();)
		{
			UpnpService service = (UpnpService)i.next();
			xml.append("<service><serviceType>").append(service.serviceType).append("</serviceType>");
			xml.append("<serviceId>urn:upnp-org:serviceId:").append(service.name).append("</serviceId>");
			xml.append("<SCPDURL>/").append(service.name).append("/scpd.xml</SCPDURL>");
			xml.append("<controlURL>/").append(service.name).append("/control</controlURL>");
			xml.append("<eventSubURL>/").append(service.name).append("/event</eventSubURL></service>");
		}
		xml.append("</serviceList></device></root>");
		response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
		response.setBody(xml.toString());
	}

	/**
	 * The device's notification types with their USNs: the root device, the device's UUID, its
	 * type and each service type.
	 */
	private List targets()
	{
		String udn = "uuid:" + uuid;
		List targets = new ArrayList();
		targets.add(new String[] {"upnp:rootdevice", udn + "::upnp:rootdevice"});
		targets.add(new String[] {udn, udn});
		targets.add(new String[] {deviceType, udn + "::" + deviceType});
		for (Iterator i = services.iterator(); i.hasNext();)
		{
			String serviceType = ((UpnpService)i.next()).serviceType;
			targets.add(new String[] {serviceType, udn + "::" + serviceType});
		}
		return targets;
	}

	private static HttpMessage announcement(String[] target, String subtype)
	{
		HttpMessage message = new HttpMessage();
		message.method = "NOTIFY";
		message.uri = "*";
		message.setHeader("HOST", "239.255.255.250:1900");
		message.setHeader("NT", target[0]);
		message.setHeader("NTS", subtype);
		message.setHeader("USN", target[1]);
		return message;
	}
}
