/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.Action, which no
 * registry serves; written from this tree's callers. One call of an action that a service's SCPD
 * declares: its argument values, the local address and port the call came in on, and the UPnP
 * error status the device's code sets when it refuses the call. A copy made with Action(Action)
 * shares the arguments, so values set on the copy reach the answer.
 */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class Action {
	private Service service;
	private Node actionNode;
	private ArgumentList argumentList;
	private String localHostAddress;
	private int localPort;
	private int statusCode = 0;
	private String statusDescription = "";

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
