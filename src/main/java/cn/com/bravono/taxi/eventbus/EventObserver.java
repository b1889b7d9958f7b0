package cn.com.bravono.taxi.eventbus;

/**
 * Receives the events of the names it is added to in EventBus.
 */
public interface EventObserver {

	void update(Object data);
}
