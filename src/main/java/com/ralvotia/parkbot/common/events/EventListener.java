package com.ralvotia.parkbot.common.events;

/**
 * EventListener subscribes to events and gets notifications through its onEvent method.
 *
 */
public interface EventListener {
	/**
	 * Called for each dispatched event of a type this listener was added for.
	 */
	public void onEvent(Event evt);
}
