package com.ralvotia.parkbot.common.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the listeners of each event type and calls them, in the order they were added, for each
 * event of that type.
 *
 */
public class EventDispatcher implements Dispatcher {
	/**
	 * Lists keep duplicates: a listener added twice is called twice per event, and removeListener
	 * takes out only its first entry.
	 */
	private final Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();

	@Override
	public void addListener(String type, EventListener listener) {
		if (!listeners.containsKey(type)) {
			listeners.put(type, new ArrayList<EventListener>());
		}
		listeners.get(type).add(listener);
	}

	@Override
	public boolean hasListener(String type, EventListener listener) {
		return listeners.containsKey(type) && listeners.get(type).contains(listener);
	}

	@Override
	public void dispatchEvent(Event event) {
		// Every listener sees this dispatcher as the source, replacing whatever source the event
		// carried before.
		event.setSource(this);
		if (listeners.containsKey(event.getType())) {
			for (EventListener listener : listeners.get(event.getType())) {
				listener.onEvent(event);
			}
		}
	}

	@Override
	public void removeListener(String type, EventListener listener) {
		if (listeners.containsKey(type)) {
			listeners.get(type).remove(listener);
		}
	}
}
