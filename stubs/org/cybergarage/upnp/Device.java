/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.Device, which no
 * registry serves; written from this tree's callers and what the media server and the renderer
 * need. A hosted root device built from its description, given as text or as a file with the SCPDs
 * named beside it: start() serves the description, the SCPDs, SOAP control and GENA subscriptions
 * on an HTTP server (Apache httpcore) at a free port, answers SSDP searches and sends alive
 * announcements (and byebye on stop(), which also ends the subscriptions). SOAP calls go to
 * actionControlReceived, any other HTTP request to httpRequestReceived; subclasses override both.
 * A control point's device is built from the description at its LOCATION instead, and its
 * actions are posted to the control URLs resolved against that location.
 */
package org.cybergarage.upnp;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.upnp.event.Subscriber;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class Device {
	private static final String TAG = "Device";
	private static final String DESCRIPTION_URI = "/description.xml";
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	static final String SERVER = System.getProperty("os.name") + "/" + System.getProperty("os.version") + " UPnP/1.0 MediaCenter/1.0";
	private static final int ALIVE_INTERVAL = 15 * 60 * 1000;

	private Node rootNode;
	private Node deviceNode;
	private ServiceList serviceList = new ServiceList();
	private String descriptionFilePath;
	private String location;
	private HttpServer httpServer;
	private int httpPort;
	private MulticastSocket ssdpSocket;

	public Device() {
	}

	/** Loads the description file and the SCPD files that its SCPDURLs name in the same folder. */
	public Device(String descriptionFileName) throws InvalidDescriptionException {
		File descriptionFile = new File(descriptionFileName);
		descriptionFilePath = descriptionFileName;
		loadDescription(readFile(descriptionFile));
		for (Service service : serviceList)
			service.loadSCPD(readFile(new File(descriptionFile.getParentFile(), service.getSCPDURL())));
	}

	private static String readFile(File file) throws InvalidDescriptionException {
		try {
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			return new String(data, "UTF-8");
		} catch (IOException e) {
			throw new InvalidDescriptionException(e);
		}
	}

	public void loadDescription(String description) throws InvalidDescriptionException {
		try {
			rootNode = new XmlPullParser().parse(description);
		} catch (ParserException e) {
			throw new InvalidDescriptionException(e);
		}
		deviceNode = rootNode.getNode("device");
		if (deviceNode == null)
			throw new InvalidDescriptionException("no device node");
		// Only this device's own serviceList is read; embedded devices under its deviceList are
		// not, so their services never appear here. CyberLink's Device exposes embedded devices
		// through getDeviceList.
		Node serviceListNode = deviceNode.getNode("serviceList");
		for (int n = 0; serviceListNode != null && n < serviceListNode.getNNodes(); n++)
			serviceList.add(new Service(this, serviceListNode.getNode(n)));
	}

	public String getDeviceType() {
		return deviceNode.getNodeValue("deviceType");
	}

	public String getUDN() {
		return deviceNode.getNodeValue("UDN");
	}

	public void setUDN(String udn) {
		deviceNode.getNode("UDN").setValue(udn);
	}

	public String getFriendlyName() {
		return deviceNode.getNodeValue("friendlyName");
	}

	public void setFriendlyName(String name) {
		deviceNode.getNode("friendlyName").setValue(name);
	}

	public String getDescriptionFilePath() {
		return descriptionFilePath;
	}

	/** The URL of a control point's device description. */
	public String getLocation() {
		return location;
	}

	void setLocation(String location) {
		this.location = location;
	}

	/** The host of a control point's device, from its location. */
	public String getDevAddress() throws MalformedURLException {
		return new URL(location).getHost();
	}

	/** True when the name is the device's friendly name or UDN. */
	public boolean isDevice(String name) {
		return getFriendlyName().equals(name) || getUDN().equals(name);
	}

	public ServiceList getServiceList() {
		return serviceList;
	}

	public IconList getIconList() {
		IconList iconList = new IconList();
		Node iconListNode = deviceNode.getNode("iconList");
		for (int n = 0; iconListNode != null && n < iconListNode.getNNodes(); n++)
			iconList.add(new Icon(iconListNode.getNode(n)));
		return iconList;
	}

	public Icon getIcon(int n) {
		return getIconList().get(n);
	}

	/** A new call of the named action of the first service that declares it. */
	public Action getAction(String name) {
		// Only the root device's own services are searched here, while CyberLink's Device also
		// looks through its embedded devices.
		for (Service service : serviceList) {
			Action action = service.getAction(name);
			if (action != null)
				return action;
		}
		return null;
	}

	/** The service of the given type or id. */
	public Service getService(String name) {
		// Embedded devices are not searched here either, unlike CyberLink's Device, which looks
		// for the service in them when the root has none that matches.
		for (Service service : serviceList)
			if (name.equals(service.getServiceType()) || name.equals(service.getServiceID()))
				return service;
		return null;
	}

	/** Handles a SOAP call; returns false, with a status set on the action, to refuse it. */
	public boolean actionControlReceived(Action action) {
		return false;
	}

	/** Answers an HTTP request that is not for the description, an SCPD or a control URL. */
	public void httpRequestReceived(HttpRequest request, HttpResponse response, HttpContext context)
			throws IOException {
		response.setStatusCode(HttpStatus.SC_NOT_FOUND);
	}

	public boolean start() {
		try {
			httpServer = HTTPServerFactory.create(0, httpHandler, SERVER);
			httpServer.start();
			httpPort = httpServer.getLocalPort();
			ssdpSocket = new MulticastSocket(SSDP.PORT);
			InetAddress group = InetAddress.getByName(SSDP.ADDRESS);
			for (int n = 0; n < HostInterface.getNHostAddresses(); n++) {
				try {
					NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(HostInterface.getHostAddress(n)));
					ssdpSocket.joinGroup(new InetSocketAddress(group, SSDP.PORT), ni);
				} catch (IOException e) {
					Debug.warning(e);
				}
			}
			ssdpSocket.setSoTimeout(ALIVE_INTERVAL);
			new SSDPListener(ssdpSocket).start();
			Debug.d(TAG, getFriendlyName() + " started on HTTP port " + httpPort);
			return true;
		} catch (IOException e) {
			Debug.warning(e);
			stop();
			return false;
		}
	}

	public boolean stop() {
		if (ssdpSocket != null) {
			ssdpSocket.close();
			ssdpSocket = null;
			announce("ssdp:byebye");
		}
		if (httpServer != null) {
			httpServer.shutdown(0, TimeUnit.SECONDS);
			httpServer = null;
		}
		for (Service service : serviceList)
			service.stopEvents();
		return true;
	}

	/** Notification types of this device, each with its USN. */
	private List<String[]> getNotifyTypes() {
		String udn = getUDN();
		List<String[]> types = new ArrayList<String[]>();
		types.add(new String[] {"upnp:rootdevice", udn + "::upnp:rootdevice"});
		types.add(new String[] {udn, udn});
		types.add(new String[] {getDeviceType(), udn + "::" + getDeviceType()});
		for (Service service : serviceList)
			types.add(new String[] {service.getServiceType(), udn + "::" + service.getServiceType()});
		return types;
	}

	private String getLocation(String host) {
		return "http://" + host + ":" + httpPort + DESCRIPTION_URI;
	}

	private void announce(String nts) {
		for (int n = 0; n < HostInterface.getNHostAddresses(); n++) {
			String host = HostInterface.getHostAddress(n);
			try {
				MulticastSocket sock = new MulticastSocket();
				sock.setInterface(InetAddress.getByName(host));
				for (String[] type : getNotifyTypes()) {
					byte[] data = ("NOTIFY * HTTP/1.1\r\nHOST: " + SSDP.ADDRESS + ":" + SSDP.PORT
							+ "\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + getLocation(host)
							+ "\r\nNT: " + type[0] + "\r\nNTS: " + nts + "\r\nSERVER: " + SERVER
							+ "\r\nUSN: " + type[1] + "\r\n\r\n").getBytes();
					sock.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP.ADDRESS), SSDP.PORT));
				}
				sock.close();
			} catch (IOException e) {
				Debug.warning(e);
			}
		}
	}

	private void searchReceived(SSDPPacket packet) throws IOException {
		String st = packet.getST();
		DatagramSocket sock = new DatagramSocket();
		sock.connect(packet.getRemoteAddress());
		String host = sock.getLocalAddress().getHostAddress();
		for (String[] type : getNotifyTypes()) {
			if ("ssdp:all".equals(st) || type[0].equals(st)) {
				byte[] data = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: "
						+ getLocation(host) + "\r\nSERVER: " + SERVER + "\r\nST: " + type[0]
						+ "\r\nUSN: " + type[1] + "\r\n\r\n").getBytes();
				sock.send(new DatagramPacket(data, data.length));
			}
		}
		sock.close();
	}

	private class SSDPListener extends Thread {
		private MulticastSocket sock;

		SSDPListener(MulticastSocket sock) {
			super("SSDPListener");
			this.sock = sock;
		}

		public void run() {
			long nextAlive = 0;
			byte[] buf = new byte[4096];
			while (!sock.isClosed()) {
				if (System.currentTimeMillis() >= nextAlive) {
					announce("ssdp:alive");
					nextAlive = System.currentTimeMillis() + ALIVE_INTERVAL;
				}
				try {
					DatagramPacket datagram = new DatagramPacket(buf, buf.length);
					sock.receive(datagram);
					SSDPPacket packet = new SSDPPacket(datagram);
					if (packet.isDiscover())
						searchReceived(packet);
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
					if (!sock.isClosed())
						Debug.warning(e);
				}
			}
		}
	}

	private static String getPath(String url) {
		return url.startsWith("/") ? url : "/" + url;
	}

	private static String getLocalName(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	private HttpRequestHandler httpHandler = new HttpRequestHandler() {
		public void handle(HttpRequest request, HttpResponse response, HttpContext context)
				throws HttpException, IOException {
			String method = request.getRequestLine().getMethod();
			String path = request.getRequestLine().getUri().split("\\?")[0];
			if (method.equals("GET") || method.equals("HEAD")) {
				if (path.equals(DESCRIPTION_URI)) {
					setXML(response, rootNode);
					return;
				}
				for (Service service : serviceList) {
					if (path.equals(getPath(service.getSCPDURL()))) {
						setXML(response, service.getSCPDNode());
						return;
					}
				}
			}
			if (method.equals("SUBSCRIBE") || method.equals("UNSUBSCRIBE")) {
				for (Service service : serviceList) {
					if (path.equals(getPath(service.getEventSubURL()))) {
						subscriptionReceived(service, request, response, context);
						return;
					}
				}
			}
			if (method.equals("POST") && request instanceof HttpEntityEnclosingRequest) {
				for (Service service : serviceList) {
					if (path.equals(getPath(service.getControlURL()))) {
						soapReceived(service, (HttpEntityEnclosingRequest) request, response, context);
						return;
					}
				}
			}
			httpRequestReceived(request, response, context);
		}
	};

	/**
	 * GENA: SUBSCRIBE with CALLBACK and NT subscribes (the first event follows the answer), with
	 * the SID of a subscription renews it; UNSUBSCRIBE ends it. 412 when these don't match.
	 */
	private void subscriptionReceived(final Service service, HttpRequest request, HttpResponse response,
			HttpContext context) throws IOException {
		Header sid = request.getFirstHeader("SID");
		Header callback = request.getFirstHeader("CALLBACK");
		Header nt = request.getFirstHeader("NT");
		Header timeoutHeader = request.getFirstHeader("TIMEOUT");
		int timeout = Subscriber.getTimeout((timeoutHeader == null) ? "" : timeoutHeader.getValue());
		Subscriber sub = (sid == null) ? null : service.getSubscriber(sid.getValue());
		if (request.getRequestLine().getMethod().equals("UNSUBSCRIBE")) {
			if (sub == null)
				response.setStatusCode(HttpStatus.SC_PRECONDITION_FAILED);
			else
				service.removeSubscriber(sub);
			return;
		}
		if (sid == null && callback != null && nt != null && nt.getValue().equals("upnp:event")) {
			final Subscriber newSub = new Subscriber(callback.getValue(), timeout);
			service.addSubscriber(newSub);
			HTTPServerFactory.afterResponse(context, new Runnable() {
				public void run() {
					service.sendAllStateVariables(newSub);
				}
			});
			sub = newSub;
		} else if (sub != null && callback == null && nt == null) {
			sub.renew(timeout);
		} else {
			response.setStatusCode(HttpStatus.SC_PRECONDITION_FAILED);
			return;
		}
		response.addHeader("SID", sub.getSID());
		response.addHeader("TIMEOUT", "Second-" + timeout);
	}

	private static Node newNode(String name, String value) {
		Node node = new Node(name);
		node.setValue(value);
		return node;
	}

	private static void setXML(HttpResponse response, Node node) {
		response.setEntity(new StringEntity(XML_DECLARATION + node.toString(), ContentType.create("text/xml", "utf-8")));
	}

	private void soapReceived(Service service, HttpEntityEnclosingRequest request, HttpResponse response,
			HttpContext context) {
		Action action = null;
		boolean ok = false;
		try {
			Node envelope = new XmlPullParser().parse(request.getEntity().getContent());
			Node body = null;
			for (int n = 0; n < envelope.getNNodes(); n++)
				if (getLocalName(envelope.getNode(n).getName()).equals("Body"))
					body = envelope.getNode(n);
			Node actionNode = body.getNode(0);
			action = service.getAction(getLocalName(actionNode.getName()));
			if (action != null) {
				for (int n = 0; n < actionNode.getNNodes(); n++)
					action.setArgumentValue(getLocalName(actionNode.getNode(n).getName()), actionNode.getNode(n).getValue());
				HttpInetConnection conn = (HttpInetConnection) HttpCoreContext.adapt(context).getConnection();
				action.setLocalHostAddress(conn.getLocalAddress().getHostAddress());
				action.setLocalPort(conn.getLocalPort());
				ok = actionControlReceived(action);
			}
		} catch (Exception e) {
			Debug.e(TAG, "SOAP call failed", e);
		}

		Node envelope = new Node("s:Envelope");
		envelope.setAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
		envelope.setAttribute("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
		Node body = new Node("s:Body");
		envelope.addNode(body);
		if (ok) {
			Node resNode = new Node("u:" + action.getName() + "Response");
			resNode.setAttribute("xmlns:u", service.getServiceType());
			for (Argument arg : action.getOutputArgumentList())
				resNode.addNode(newNode(arg.getName(), arg.getValue()));
			body.addNode(resNode);
		} else {
			boolean set = (action != null) && action.getStatusCode() != 0;
			Node fault = new Node("s:Fault");
			fault.addNode(newNode("faultcode", "s:Client"));
			fault.addNode(newNode("faultstring", "UPnPError"));
			Node detail = new Node("detail");
			Node upnpError = new Node("UPnPError");
			upnpError.setAttribute("xmlns", "urn:schemas-upnp-org:control-1-0");
			upnpError.addNode(newNode("errorCode", set ? Integer.toString(action.getStatusCode()) : (action == null) ? "401" : "501"));
			upnpError.addNode(newNode("errorDescription", set ? action.getStatusDescription() : (action == null) ? "Invalid Action" : "Action Failed"));
			detail.addNode(upnpError);
			fault.addNode(detail);
			body.addNode(fault);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}
		setXML(response, envelope);
	}
}
