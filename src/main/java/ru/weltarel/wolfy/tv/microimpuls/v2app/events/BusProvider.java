/*
 * Static wrappers over the EventBus default instance, so every post, sticky lookup, registration
 * and unregistration goes through one place. registerIfNotExists checks isRegistered first,
 * because EventBus throws when the same subscriber registers twice.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import org.greenrobot.eventbus.EventBus;

public class BusProvider {

    public static <T> T getStickyEvent(Class<T> eventType) {
        return EventBus.getDefault().getStickyEvent(eventType);
    }

    public static void postDefault(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void postStickyDefault(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void registerIfNotExists(Object subscriber) {
        final EventBus defaultEventBus = EventBus.getDefault();
        if (!defaultEventBus.isRegistered(subscriber)) {
            defaultEventBus.register(subscriber);
        }
    }

    public static boolean removeStickyEvent(Object event) {
        // A null argument clears every sticky event and reports true; otherwise the result tells
        // whether that exact event was the stored sticky one.
        if (event == null) {
            EventBus.getDefault().removeAllStickyEvents();
            return true;
        } else {
            return EventBus.getDefault().removeStickyEvent(event);
        }
    }

    public static void unregister(Object object) {
        EventBus.getDefault().unregister(object);
    }
}
