// Stand-in for the Hytale server: reads and writes an object's fields by key.
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> {
    private final Supplier<T> supplier;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> supplier, List<Field<T, ?>> fields) {
        this.supplier = supplier;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(supplier);
    }

    public T decode(JsonObject json) {
        T object = this.supplier.get();
        for (Field<T, ?> field : this.fields) {
            field.read(object, json);
        }
        return object;
    }

    public JsonObject encode(T object) {
        JsonObject json = new JsonObject();
        for (Field<T, ?> field : this.fields) {
            field.write(object, json);
        }
        return json;
    }

    public interface Setter<T, F> {
        void set(T object, F value, Object extraInfo);
    }

    public static class Builder<T> {
        private final Supplier<T> supplier;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> supplier) {
            this.supplier = supplier;
        }

        public <F> Field<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return this.append(codec, (object, value, extraInfo) -> setter.accept(object, value), (object, extraInfo) -> getter.apply(object));
        }

        public <F> Field<T, F> append(KeyedCodec<F> codec, Setter<T, F> setter, BiFunction<T, Object, F> getter) {
            return new Field<>(this, codec, setter, getter);
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(this.supplier, List.copyOf(this.fields));
        }
    }

    public static class Field<T, F> {
        private final Builder<T> builder;
        private final KeyedCodec<F> codec;
        private final Setter<T, F> setter;
        private final BiFunction<T, Object, F> getter;

        private Field(Builder<T> builder, KeyedCodec<F> codec, Setter<T, F> setter, BiFunction<T, Object, F> getter) {
            this.builder = builder;
            this.codec = codec;
            this.setter = setter;
            this.getter = getter;
        }

        public Builder<T> add() {
            this.builder.fields.add(this);
            return this.builder;
        }

        private void read(T object, JsonObject json) {
            F value = this.codec.get(json);
            if (value != null) {
                this.setter.set(object, value, null);
            }
        }

        private void write(T object, JsonObject json) {
            this.codec.put(json, this.getter.apply(object, null));
        }
    }
}
