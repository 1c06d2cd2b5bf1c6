// Stand-in for the Hytale server: a command argument and the type it is parsed as.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import java.util.function.Function;

public class RequiredArg<T> {
    private final String name;
    private final Function<String, T> type;

    public RequiredArg(String name, String description, Function<String, T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public T parse(String text) {
        return this.type.apply(text);
    }
}
