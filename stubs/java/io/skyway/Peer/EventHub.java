// Stand-in for the SkyWay call SDK (not served): event plumbing shared by Peer and Room.
package io.skyway.Peer;

import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps one callback per event and delivers events on the main thread, after the call that
 * caused them has returned (as a network SDK would).
 */
final class EventHub<E extends Enum<E>> {

    private final Map<E, OnCallback> callbacks;

    EventHub(Class<E> type) {
        callbacks = new EnumMap<>(type);
    }

    synchronized void on(E event, OnCallback callback) {
        if (callback == null) {
            callbacks.remove(event);
        } else {
            callbacks.put(event, callback);
        }
    }

    void fire(final E event, final Object object) {
        new Handler(Looper.getMainLooper()).post(() -> {
            OnCallback callback;
            synchronized (EventHub.this) {
                callback = callbacks.get(event);
            }
            if (callback != null) {
                callback.onCallback(object);
            }
        });
    }
}
