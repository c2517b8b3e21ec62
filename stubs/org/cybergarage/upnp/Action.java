/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.Action, which no
 * registry serves; written from this tree's callers. One call of an action that a service's SCPD
 * declares: its argument values, the local address and port the call came in on, and the UPnP
 * error status the device's code sets when it refuses the call. A copy made with Action(Action)
 * shares the arguments, so values set on the copy reach the answer. From a control point,
 * postControlAction sends the call with its input arguments to the device and fills the output
 * arguments from the answer.
 */
package org.cybergarage.upnp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cybergarage.upnp.control.ControlResponse;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.parser.XmlPullParser;

public class Action {
	private Service service;
	private Node actionNode;
	private ArgumentList argumentList;
	private String localHostAddress;
	private int localPort;
	private int statusCode = 0;
	private String statusDescription = "";
	private ControlResponse controlResponse;

	Action(Service service, Node actionNode) {
		this.service = service;
		this.actionNode = actionNode;
		argumentList = new ArgumentList();
		Node argListNode = actionNode.getNode("argumentList");
		for (int n = 0; argListNode != null && n < argListNode.getNNodes(); n++)
			argumentList.add(new Argument(argListNode.getNode(n)));
	}

	public Action(Action action) {
		service = action.service;
		actionNode = action.actionNode;
		argumentList = action.argumentList;
	}

	public Service getService() {
		return service;
	}

	public String getName() {
		return actionNode.getNodeValue("name");
	}

	public ArgumentList getOutputArgumentList() {
		ArgumentList outList = new ArgumentList();
		for (Argument arg : argumentList)
			if (arg.isOutDirection())
				outList.add(arg);
		return outList;
	}

	public Argument getArgument(String name) {
		return argumentList.getArgument(name);
	}

	public void setArgumentValue(String name, String value) {
		Argument arg = getArgument(name);
		if (arg != null)
			arg.setValue(value);
	}

	public void setArgumentValue(String name, int value) {
		setArgumentValue(name, Integer.toString(value));
	}

	public String getArgumentValue(String name) {
		Argument arg = getArgument(name);
		return (arg == null) ? "" : arg.getValue();
	}

	public String getLocalHostAddress() {
		return localHostAddress;
	}

	public void setLocalHostAddress(String address) {
		localHostAddress = address;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int port) {
		localPort = port;
	}

	/**
	 * Posts the call to the service's control URL; true when the device answers it, and then the
	 * output arguments hold the answer's values. The answer, or the fault, is kept.
	 */
	public boolean postControlAction() {
		Node envelope = new Node("s:Envelope");
		envelope.setAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
		envelope.setAttribute("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
		Node body = new Node("s:Body");
		Node actionCall = new Node("u:" + getName());
		actionCall.setAttribute("xmlns:u", service.getServiceType());
		for (Argument arg : argumentList) {
			if (!arg.isOutDirection()) {
				Node argNode = new Node(arg.getName());
				argNode.setValue(arg.getValue());
				actionCall.addNode(argNode);
			}
		}
		body.addNode(actionCall);
		envelope.addNode(body);
		try {
			URL url = new URL(new URL(service.getDevice().getLocation()), service.getControlURL());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + getName() + "\"");
			OutputStream out = conn.getOutputStream();
			out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + envelope).getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			controlResponse = new ControlResponse(new XmlPullParser().parse(
					(code < 400) ? conn.getInputStream() : conn.getErrorStream()));
			Node resNode = controlResponse.getMethodResponseNode(getName());
			if (code != 200 || resNode == null)
				return false;
			for (int n = 0; n < resNode.getNNodes(); n++)
				setArgumentValue(resNode.getNode(n).getName(), resNode.getNode(n).getValue());
			return true;
		} catch (Exception e) {
			Debug.warning(e);
			return false;
		}
	}

	public ControlResponse getControlResponse() {
		return controlResponse;
	}

	/** Logs the action's name and arguments. */
	public void print() {
		Debug.d("Action", "Action : " + getName());
		for (Argument arg : argumentList)
			Debug.d("Action", " [" + arg.getName() + "] = " + arg.getValue());
	}

	public void setStatus(int code, String description) {
		statusCode = code;
		statusDescription = description;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}
}
