// Stand-in for the Hytale server: who runs a command, a player or the console.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

public interface CommandSender {
    UUID getUuid();

    void sendMessage(Message message);

    boolean hasPermissionGroup(String group);
}
