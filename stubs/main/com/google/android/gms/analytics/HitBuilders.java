// Stand-in for Google Analytics' HitBuilders: builders of the hit maps that Tracker.send keeps
// ("&t" is the hit type, "&ec"/"&ea" an event's category and action).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each build returns a fresh map holding only the hit type; an event adds category and action only
 * when they were set.
 */
public class HitBuilders {

    private static Map<String, String> hit(String type) {
        Map<String, String> map = new HashMap<>();
        map.put("&t", type);
        return map;
    }

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            return hit("screenview");
        }
    }

    public static class AppViewBuilder {

        public Map<String, String> build() {
            return hit("appview");
        }
    }

    public static class EventBuilder {

        private String category;
        private String action;

        public EventBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public EventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> map = hit("event");
            if (category != null) {
                map.put("&ec", category);
            }
            if (action != null) {
                map.put("&ea", action);
            }
            return map;
        }
    }
}
