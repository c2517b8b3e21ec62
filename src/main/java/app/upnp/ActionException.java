package app.upnp;

/**
 * A failed action; the control response carries the UPnP error code and description.
 */
public final class ActionException extends Exception
{
	final int code;

	public ActionException(int code, String description)
	{
		super(description);
		this.code = code;
	}
}
