/*
 * Holds what is known about one SSDP service. Its id, type and liveness are set at construction.
 * Location, device type, service id, USN and raw headers are filled in later through setters. Only
 * setLocation notifies the attached listener, and setRawLocation updates both location fields
 * silently. Two instances are equal when their ids are equal.
 */
package app.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an SSDP service.
 */
public final class SsdpService
{
	/*
	 * SSDP service location.
	 */
    protected String location;
    /**
     * SSDP service listener.
     */
    protected UpnpService listener;
    /**
     * SSDP device type string.
     */
    protected String deviceType;
    /**
     * SSDP device service ID.
     */
    protected String serviceId;
    /**
     * SSDP unique service name.
     */
    protected String usn;
    /**
     * Raw SSDP service location string.
     */
    protected String rawLocation;
    /**
     * List of headers.
     */
    protected List headers;
    //
    // SSDP service information
    public String id;
    public String type;
    public boolean alive;
    
    
    /**
     * Instantiates the object with the given service parameters.
     * @param id The service ID.
     * @param type The service type.
     * @param alive Whether or not the service is currently alive (up and running.)
     */
    public SsdpService(String id, String type, boolean alive)
    {
    	this.id = id;
    	this.type = type;
    	this.alive = alive;
    }
    
    /**
     * Sets the location of the service. Notifies the attached listener, if any,
     * that the location has changed.
     * @param location The new location.
     */
    public final void setLocation(String location)
    {
        // The listener is called after the field is assigned, so it sees the new location.
        this.location = location;
        if (listener != null)
            listener.onLocationChanged(this);
    }
    
    /**
     * Sets the type, service id, and unique service name of the service.
     * @param dt The device type.
     * @param sid The service id.
     * @param usn The unique service name.
     */
    public final void setTypes(String dt, String sid, String usn)
    {
        deviceType = dt;
        serviceId = sid;
        this.usn = usn;
    }
    
    /**
     * Sets the headers associated with the service.
     * @param headers The headers to associate.
     */
    public final void setHeaders(String[] headers)
    {
    	// Replaces any earlier list with a fresh list holding the array's elements in order. A
    	// null array throws.
    	this.headers = new ArrayList();
    	for (int iter = 0; iter < headers.length; ++iter)
    	{
    		this.headers.add(headers[iter]);
    	}
    }
    
    /**
     * Sets both the location and the raw location, without notifying the listener.
     * @param location The raw location.
     */
    public final void setRawLocation(String location)
    {
        // Both fields get the same value, but rawLocation keeps it even after a later setLocation
        // changes location.
        this.location = location;
        this.rawLocation = location;
    }
    
    /**
     * Compares this object with another SSDP service, based upon
     * their respective service IDs.
     */
    public final boolean equals(Object object)
    {
    	// Callers must pass an SsdpService, and this id must be non-null. Any other type fails the
    	// cast, and a null argument fails on dereference.
    	return this.id.equals(((SsdpService)object).id);
    }
}
