// Stand-in for the Hytale server: a plugin's <data folder>/<name>.json, read and written through its codec.
package com.hypixel.hytale.server.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Config<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final BuilderCodec<T> codec;
    private T value;

    public Config(Path file, BuilderCodec<T> codec) {
        this.file = file;
        this.codec = codec;
    }

    // Read once; an absent file gives the codec's defaults.
    public T get() {
        if (this.value == null) {
            try {
                this.value = this.codec.decode(Files.exists(this.file)
                    ? JsonParser.parseString(Files.readString(this.file)).getAsJsonObject()
                    : new JsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return this.value;
    }

    public void save() {
        try {
            Files.createDirectories(this.file.getParent());
            Files.writeString(this.file, GSON.toJson(this.codec.encode(this.get())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
