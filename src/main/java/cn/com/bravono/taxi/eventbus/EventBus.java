/*
 * Keeps a list of observers for each event name in one shared instance.
 */
package cn.com.bravono.taxi.eventbus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named events with any number of observers each, delivered synchronously on the caller's thread.
 */
public class EventBus {

	private static final EventBus instance = new EventBus();

	private final Map<String, List<EventObserver>> observers = new HashMap<String, List<EventObserver>>();

	public static EventBus getInstance() {
		return instance;
	}

	public synchronized void addObserver(String event, EventObserver observer) {
		List<EventObserver> list = observers.get(event);
		if (list == null) {
			list = new ArrayList<EventObserver>();
			observers.put(event, list);
		}
		// Adding the same observer twice is ignored, so it gets each event once.
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	public synchronized void deleteObserver(String event, EventObserver observer) {
		List<EventObserver> list = observers.get(event);
		if (list != null) {
			// Removing an observer that is absent does nothing, and emptied lists stay in the map.
			list.remove(observer);
		}
	}

	public void notifyObservers(String event) {
		notifyObservers(event, null);
	}

	public void notifyObservers(String event, Object data) {
		List<EventObserver> copy;
		synchronized (this) {
			List<EventObserver> list = observers.get(event);
			if (list == null) {
				return;
			}
			// The list is copied under the lock and called outside it, so an observer may add or
			// remove observers during update.
			copy = new ArrayList<EventObserver>(list);
		}
		for (EventObserver observer : copy) {
			observer.update(data);
		}
	}
}
