// Stand-in for the Hytale server: the base of a plugin that the server loads from its jar.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.util.Config;

public abstract class JavaPlugin {
    private final JavaPluginInit init;

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected <T> Config<T> withConfig(String name, BuilderCodec<T> codec) {
        return new Config<>(this.init.getDataDirectory().resolve(name + ".json"), codec);
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    // The stand-in server itself keeps the systems, commands and event listeners that a plugin registers.
    public StandInServer getEntityStoreRegistry() {
        return this.init.getServer();
    }

    public StandInServer getCommandRegistry() {
        return this.init.getServer();
    }

    public StandInServer getEventRegistry() {
        return this.init.getServer();
    }
}
