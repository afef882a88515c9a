package com.ralvotia.parkbot.common.events;

/**
 * A dispatcher which «dispatches» events to subscribed listeners.
 *
 */
public interface Dispatcher {
	/**
	 * Listeners register per event type string, matching Event.getType().
	 */
	public void addListener(String type, EventListener listener);
	public boolean hasListener(String type, EventListener listener);
	public void dispatchEvent(Event event);
	public void removeListener(String type, EventListener listener);
}
