/*
 * An action argument: its name, its related StateVariable (service) and its direction (type). The
 * constructor takes the type before the service.
 */
package app.upnp;

/**
 * Represents an argument of a UPnP action.
 */
public final class ServiceRecord
{
	/*
	 * Name of the service.
	 */
    public String name;
    /**
     * Instance of the service.
     */
    public StateVariable service;
    /**
     * Device type of the service.
     */
    public DeviceType type;
    
    /**
     * Instantiates the object with a service name, service instance, and device
     * type information.
     * @param name The name of the service.
     * @param service The related state variable.
     * @param type Device type information associated with the service type.
     */
    public ServiceRecord(String name, DeviceType type, StateVariable service)
    {
    	this.name = name;
    	this.service = service;
    	this.type = type;
    }
}
