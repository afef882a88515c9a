package com.ralvotia.parkbot.common.events;

/**
 * An object that contains information about an action that
 * has occurred in the system.
 *
 */
public interface Event {
	/**
	 * Returns an event type which is represented as a string.
	 * @return  String representing the event type.
	 */
	public String getType();
	
    /**
     * Sets the object on which the event initially occurred.
     * 
     * @param eventSource the object on which the event occurred
     */
    public void setSource(Object eventSource);

    /**  
     * The object on which the Event initially occurred.
     * @return   Returns the object on which the Event initially occurred.
     */
    public Object getSource();
}
