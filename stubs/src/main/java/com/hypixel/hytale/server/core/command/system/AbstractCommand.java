// Stand-in for the Hytale server: a chat command with aliases, subcommands, arguments and a permission.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public abstract class AbstractCommand {
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    // Until a command sets its groups, only the OP group may run it; no groups opens it to everyone.
    private String[] permissionGroups = {"OP"};

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    protected void addAliases(String... aliases) {
        this.aliases.addAll(Arrays.asList(aliases));
    }

    protected void addSubCommand(AbstractCommand command) {
        this.subCommands.add(command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        this.requiredArgs.add(arg);
        return arg;
    }

    protected void setPermissionGroups(String... groups) {
        this.permissionGroups = groups;
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);

    public boolean matches(String word) {
        return this.name.equalsIgnoreCase(word) || this.aliases.contains(word.toLowerCase());
    }

    // Runs this command, or the subcommand that the first word names, with the words that follow as its arguments.
    public void dispatch(CommandSender sender, List<String> words) {
        if (this.permissionGroups.length > 0 && Arrays.stream(this.permissionGroups).noneMatch(sender::hasPermissionGroup)) {
            sender.sendMessage(Message.raw("You do not have permission to use /" + this.name + "."));
            return;
        }
        for (AbstractCommand subCommand : this.subCommands) {
            if (!words.isEmpty() && subCommand.matches(words.get(0))) {
                subCommand.dispatch(sender, words.subList(1, words.size()));
                return;
            }
        }
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        for (int i = 0; i < this.requiredArgs.size() && i < words.size(); i++) {
            RequiredArg<?> arg = this.requiredArgs.get(i);
            try {
                values.put(arg, arg.parse(words.get(i)));
            } catch (RuntimeException e) {
                sender.sendMessage(Message.raw("Invalid " + arg.getName() + ": " + words.get(i)));
                return;
            }
        }
        this.execute(new CommandContext(sender, values));
    }
}
