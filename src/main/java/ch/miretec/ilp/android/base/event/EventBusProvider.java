/*
 * Implemented by a host that hands a shared EventBus to the fragments it holds.
 */
package ch.miretec.ilp.android.base.event;

public interface EventBusProvider {

	public EventBus getEventBus();
}
