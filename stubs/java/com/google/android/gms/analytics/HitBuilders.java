package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the analytics hit builders: an event's fields, in the order the caller set them. */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public EventBuilder setCategory(String category) {
            // Plain key names here, unlike Play services' builder, which uses its own hit
            // parameter keys.
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(fields);
        }
    }
}
