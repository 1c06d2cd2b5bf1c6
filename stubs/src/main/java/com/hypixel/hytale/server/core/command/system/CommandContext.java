// Stand-in for the Hytale server: one run of a command, its sender and its parsed arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.Map;

public class CommandContext {
    private final CommandSender sender;
    private final Map<RequiredArg<?>, Object> values;

    CommandContext(CommandSender sender, Map<RequiredArg<?>, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    public CommandSender sender() {
        return this.sender;
    }

    public void sendMessage(Message message) {
        this.sender.sendMessage(message);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) {
        return (T) this.values.get(arg);
    }
}
