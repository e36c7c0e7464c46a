/*
 * Keeps listener lists per event name. publish and dispatch call each subscribed listener
 * synchronously, in subscription order, and each listener gets its own Event over the same data
 * map. A listener that throws is logged and the rest still run. Both methods always return true.
 */
package ch.miretec.ilp.android.base.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class EventBus {

	private final static Logger log = Logger.getLogger(EventBus.class);

	private Map<String, List<EventListener>> listenersByName = new HashMap<String, List<EventListener>>();

	public boolean publish(String name, Map<String, Object> data) {
		return dispatch(name, data);
	}

	public boolean publishEmpty(String name) {
		return publish(name, new HashMap<String, Object>());
	}

	public boolean dispatch(String eventName, Map<String, Object> data) {
		List<EventListener> listeners = this.listenersByName.get(eventName);
		if (listeners != null) {
			// Iterating a CopyOnWriteArrayList walks a snapshot, so listeners can subscribe or
			// unsubscribe during dispatch without a concurrent-modification failure.
			for (EventListener _listener : listeners) {
				Event event = new Event(eventName, data);
				try {
					_listener.onEvent(event);
				} catch (Exception ex) {
					log.warn("Could not handle event: " + event.toString(), ex);
				}
			}
		}
		return true;
	}

	public boolean dispatchEmpty(String name) {
		return dispatch(name, new HashMap<String, Object>());
	}

	public boolean subscribe(String name, EventListener listener) {
		List<EventListener> listeners = listenersByName.get(name);
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<EventListener>();
			synchronized (listenersByName) {
				listenersByName.put(name, listeners);
			}
		}
		// A listener already on the list is skipped, so it receives each event once per name.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		return true;
	}

	/**
	 * Removes the given listeners from every event name they were subscribed under.
	 */
	public void unsubscribeAll(List<EventListener> listeners) {
		for (List<EventListener> _listeners : listenersByName.values()) {
			_listeners.removeAll(listeners);
		}
	}
}
