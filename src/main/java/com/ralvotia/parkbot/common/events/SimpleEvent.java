package com.ralvotia.parkbot.common.events;

/**
 * An event that carries only its type and its source.
 *
 */
public class SimpleEvent implements Event {
	private final String type;
	/**
	 * Not final because each dispatch sets it; it stays null until the event is first dispatched.
	 */
	private Object source;

	public SimpleEvent(String type) {
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setSource(Object eventSource) {
		source = eventSource;
	}

	@Override
	public Object getSource() {
		return source;
	}
}
