package net.zenrevia.ripdialer.common;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide publish and subscribe hub keyed by event name. It has no locking; a subscriber
 * stays registered until it is unsubscribed.
 */
public class EventAggregator {

    private static final EventAggregator mInstance = new EventAggregator();
    private HashMap<String, ArrayList<EventSubscriber>> EventNameSubscribersMap = new HashMap<>();

    public static EventAggregator getInstance() {
        return mInstance;
    }

    /**
     * Calls each subscriber synchronously on the caller's thread, in the order they subscribed;
     * null subscribers are skipped.
     */
    public void publish(String eventName, Object publisher, Bundle data) {
        ArrayList<EventSubscriber> subscribers = EventNameSubscribersMap.get(eventName);
        if (subscribers != null) {
            int count = subscribers.size();
            // Passes a String to an ArrayList of subscribers, so this call removes nothing and the
            // empty list stays in the map.
            if (count == 0) {
                subscribers.remove(eventName);
            } else {
                for (EventSubscriber subscriber : subscribers) {
                    if (subscriber != null) {
                        subscriber.onEventTriggered(eventName, publisher, data);
                    }
                }
            }
        }
    }

    /**
     * The same subscriber added twice is kept twice and is notified twice per event.
     */
    public void subscribe(String eventName, EventSubscriber subscriber) {
        ArrayList<EventSubscriber> subscribers = EventNameSubscribersMap.get(eventName);
        if (subscribers == null) {
            subscribers = new ArrayList<>();
            EventNameSubscribersMap.put(eventName, subscribers);
        }
        subscribers.add(subscriber);
    }

    /**
     * Removes one registration of the subscriber for the event; an unknown one is ignored.
     */
    public void unsubscribe(String eventName, EventSubscriber subscriber) {
        ArrayList<EventSubscriber> subscribers = EventNameSubscribersMap.get(eventName);
        if (subscribers != null) {
            subscribers.remove(subscriber);
        }
    }
}
