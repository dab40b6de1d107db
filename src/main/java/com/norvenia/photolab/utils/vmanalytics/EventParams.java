/*
 * Collects analytics event parameters as string key/value pairs through a fluent builder that
 * writes straight into the map of the EventParams it was created with. build returns that same
 * instance, so puts made on the builder after build still change it. Values are turned into
 * strings on entry, and get returns null for a key that was never put.
 */
package com.norvenia.photolab.utils.vmanalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Контейнер для параметров событий, отправляемых в аналитику.
 */
public class EventParams {

    private final Map<String, String> values = new HashMap<>();

    public static Builder builder() {
        // The inner Builder needs an enclosing instance, so a fresh EventParams is created first
        // and the builder is bound to it.
        return new EventParams().new Builder();
    }

    private EventParams() {
    }

    public String get(String key) {
        return values.get(key);
    }

    public class Builder {

        private Builder() {
        }

        public Builder putBoolean(String key, boolean bool) {
            // Booleans are stored as "1" or "0"; for example, putBoolean("pro", true) stores "1".
            values.put(key, bool ? "1" : "0");
            return this;
        }

        public Builder putInt(String key, int number) {
            values.put(key, Integer.toString(number));
            return this;
        }

        public Builder putLong(String key, long number) {
            values.put(key, Long.toString(number));
            return this;
        }

        public Builder putObject(String key, Object obj) {
            if (obj != null) {
                values.put(key, obj.toString());
            }
            return this;
        }

        public Builder putString(String key, String string) {
            //noinspection ConstantConditions
            if (string != null) {
                // Null and empty strings leave the key untouched, so an earlier value under that
                // key survives.
                if (!string.equals("")) {
                    values.put(key, string);
                }
            }
            return this;
        }

        public EventParams build() {
            return EventParams.this;
        }
    }
}
