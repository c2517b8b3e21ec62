/*
 * Holds one state variable of a UPnP service. Its id (name), type and whether it is evented are set
 * at construction. Value, range (minimum, maximum, step), default value and allowed values are
 * filled in later through setters. Only setValue notifies the owning service, and setDefaultValue
 * updates both value fields silently. Two instances are equal when their ids are equal.
 */
package app.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a UPnP state variable.
 */
public final class StateVariable
{
	/*
	 * Current value.
	 */
    protected String value;
    /**
     * Service that owns the variable.
     */
    protected UpnpService service;
    /**
     * Minimum of the allowed value range.
     */
    protected String minimum;
    /**
     * Maximum of the allowed value range.
     */
    protected String maximum;
    /**
     * Step of the allowed value range.
     */
    protected String step;
    /**
     * Default value.
     */
    protected String defaultValue;
    /**
     * List of allowed values.
     */
    protected List allowedValues;
    //
    // State variable information
    public String id;
    public String type;
    public boolean evented;
    
    
    /**
     * Instantiates the object with the given variable parameters.
     * @param id The variable name.
     * @param type The data type.
     * @param evented Whether or not a change of the value is sent to the subscribers.
     */
    public StateVariable(String id, String type, boolean evented)
    {
    	this.id = id;
    	this.type = type;
    	this.evented = evented;
    }
    
    /**
     * Sets the value of the variable. Notifies the owning service, if any,
     * that the value has changed.
     * @param value The new value.
     */
    public final void setValue(String value)
    {
        // The service is called after the field is assigned, so it sees the new value.
        this.value = value;
        if (service != null)
            service.onValueChanged(this);
    }
    
    /**
     * Sets the minimum, maximum, and step of the allowed value range.
     * @param minimum The minimum.
     * @param maximum The maximum.
     * @param step The step.
     */
    public final void setRange(String minimum, String maximum, String step)
    {
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
    }
    
    /**
     * Sets the allowed values of the variable.
     * @param allowedValues The allowed values.
     */
    public final void setAllowedValues(String[] allowedValues)
    {
    	// Replaces any earlier list with a fresh list holding the array's elements in order. A
    	// null array throws.
    	this.allowedValues = new ArrayList();
    	for (int iter = 0; iter < allowedValues.length; ++iter)
    	{
    		this.allowedValues.add(allowedValues[iter]);
    	}
    }
    
    /**
     * Sets both the value and the default value, without notifying the service.
     * @param value The default value.
     */
    public final void setDefaultValue(String value)
    {
        // Both fields get the same value, but defaultValue keeps it even after a later setValue
        // changes value.
        this.value = value;
        this.defaultValue = value;
    }
    
    /**
     * Compares this object with another state variable, based upon
     * their respective names (ids).
     */
    public final boolean equals(Object object)
    {
    	// Callers must pass a StateVariable, and this id must be non-null. Any other type fails the
    	// cast, and a null argument fails on dereference.
    	return this.id.equals(((StateVariable)object).id);
    }
}
