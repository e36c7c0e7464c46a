/*
 * A named event carrying a data map. The constructor's map replaces the field's initial empty map,
 * so getData and getValue read whatever map was passed.
 */
package ch.miretec.ilp.android.base.event;

import java.util.HashMap;
import java.util.Map;

public class Event {

	private Map<String, Object> data = new HashMap<>();

	private String eventName;

	public Event(String eventName, Map<String, Object> data) {
		this.eventName = eventName;
		this.data = data;
	}

	public String getName() {
		return eventName;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public Object getValue(String name) {
		return data.get(name);
	}

	@Override
	public String toString() {
		return "Event: " + eventName;
	}
}
