/*
 * A callback the EventBus invokes for each event dispatched under a subscribed name.
 */
package ch.miretec.ilp.android.base.event;

public interface EventListener {

	public void onEvent(Event event);
}
