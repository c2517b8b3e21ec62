package app.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * A UPnP action: its name, its arguments (ServiceRecords) and the handler that carries it out.
 * The argument list is copied, because callers refill one list for every action.
 */
public final class ServiceAction
{
	final String name;
	final List arguments;
	final ActionHandler handler;

	public ServiceAction(String name, List arguments, ActionHandler handler)
	{
		this.name = name;
		this.arguments = new ArrayList(arguments);
		this.handler = handler;
	}
}
