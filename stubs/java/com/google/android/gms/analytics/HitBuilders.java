// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (the builders GATracker uses).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Collects a hit's parameters under the measurement protocol's names.
     */
    protected static class HitBuilder<T extends HitBuilder> {

        private final Map<String, String> parameters = new HashMap<>();

        /**
         * Protected here, so callers set only the listed fields. Google Analytics' own set is
         * public and takes any parameter name.
         */
        protected T set(String name, String value) {
            parameters.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(parameters);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {

        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {

        public SocialBuilder() {
            set("&t", "social");
        }

        public SocialBuilder setNetwork(String network) {
            return set("&sn", network);
        }

        public SocialBuilder setAction(String action) {
            return set("&sa", action);
        }
    }
}
