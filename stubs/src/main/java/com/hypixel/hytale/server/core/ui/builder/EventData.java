// Stand-in for the Hytale server: what a page element sends with its event, literal or read from an element.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        this.entries.put(key, value);
        return this;
    }

    public Map<String, String> getEntries() {
        return this.entries;
    }
}
