// Stand-in for the Hytale server: the documents a page appends and the element values it sets.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UICommandBuilder {
    private final List<String> documents = new ArrayList<>();
    private final List<Map.Entry<String, Object>> values = new ArrayList<>();

    public void append(String document) {
        this.documents.add(document);
    }

    public void set(String selector, boolean value) {
        this.put(selector, value);
    }

    public void set(String selector, int value) {
        this.put(selector, value);
    }

    public void set(String selector, float value) {
        this.put(selector, value);
    }

    public void set(String selector, String value) {
        this.put(selector, value);
    }

    public void set(String selector, Message value) {
        this.put(selector, value);
    }

    private void put(String selector, Object value) {
        this.values.add(new AbstractMap.SimpleEntry<>(selector, value));
    }

    public List<String> getDocuments() {
        return this.documents;
    }

    public List<Map.Entry<String, Object>> getValues() {
        return this.values;
    }
}
