/*
 * Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics), which no registry
 * serves: each builds a hit as a map of parameters.
 */
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    @SuppressWarnings("unchecked")
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> hit = new HashMap<>();

        public T set(String name, String value) {
            hit.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("type", "screenview");
        }

        /** Adds the campaign parameters of the URL's query (utm_*, referrer, ...) to the hit. */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            // Copies every query parameter under its own name, where the library keeps only the
            // campaign ones, under its &-prefixed hit keys.
            Uri uri = Uri.parse(url);
            for (String name : uri.getQueryParameterNames()) {
                set(name, uri.getQueryParameter(name));
            }
            return this;
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder(String category, String action) {
            set("type", "event");
            set("category", category);
            set("action", action);
        }
    }
}
