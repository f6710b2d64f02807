// Stand-in for Google Analytics (com.google.android.gms.analytics, not served): builds the
// parameter maps of screen-view and event hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Hit parameters are plain keys: hit type, screen name, and event category, action, label and
 * value.
 */
public class HitBuilders {

    public static final String HIT_TYPE = "t";
    public static final String SCREEN_NAME = "cd";
    public static final String CATEGORY = "ec";
    public static final String ACTION = "ea";
    public static final String LABEL = "el";
    public static final String VALUE = "ev";

    /** Base of the builders: a hit type and its parameters. */
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();

        HitBuilder(String hitType) {
            params.put(HIT_TYPE, hitType);
        }

        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    /** A screen view. */
    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    /** A user event. */
    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set(CATEGORY, category);
        }

        public EventBuilder setAction(String action) {
            return set(ACTION, action);
        }

        public EventBuilder setLabel(String label) {
            return set(LABEL, label);
        }

        public EventBuilder setValue(long value) {
            return set(VALUE, Long.toString(value));
        }
    }
}
