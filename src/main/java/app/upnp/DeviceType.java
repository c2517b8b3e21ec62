package app.upnp;

/**
 * Direction of an action argument.
 */
public enum DeviceType
{
	IN,
	OUT
}
