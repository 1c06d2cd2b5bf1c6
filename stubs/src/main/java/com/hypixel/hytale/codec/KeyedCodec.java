// Stand-in for the Hytale server: one value under its key in a JSON object.
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    // A key missing from the data leaves the object's own value, required or not.
    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
    }

    public T get(JsonObject json) {
        JsonElement element = json.get(this.key);
        return element == null || element.isJsonNull() ? null : this.codec.decode(element);
    }

    public void put(JsonObject json, T value) {
        if (value != null) {
            json.add(this.key, this.codec.encode(value));
        }
    }
}
