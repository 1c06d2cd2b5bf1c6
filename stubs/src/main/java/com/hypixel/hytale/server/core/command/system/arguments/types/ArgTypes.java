// Stand-in for the Hytale server: how a command argument is parsed.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgTypes {
    public static final Function<String, Float> FLOAT = Float::valueOf;
    public static final Function<String, Integer> INTEGER = Integer::valueOf;

    private ArgTypes() {
    }
}
