package app.upnp;

import java.util.List;
import java.util.jar.Attributes;

/**
 * Carries out a UPnP action: reads the in-arguments by name and adds the out-arguments to
 * results as name-value pairs, in the order the action declares them.
 */
public interface ActionHandler
{
	void handle(Attributes arguments, List results) throws ActionException;
}
