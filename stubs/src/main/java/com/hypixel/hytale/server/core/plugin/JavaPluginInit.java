// Stand-in for the Hytale server: what the server hands a plugin it constructs.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPluginInit {
    private final StandInServer server;
    private final Path dataDirectory;

    JavaPluginInit(StandInServer server, Path dataDirectory) {
        this.server = server;
        this.dataDirectory = dataDirectory;
    }

    public Path getDataDirectory() {
        return this.dataDirectory;
    }

    StandInServer getServer() {
        return this.server;
    }
}
