// Stand-in for the Hytale server: a command that only a player in a world can run.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractPlayerCommand extends AbstractCommand {
    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    @Override
    protected final CompletableFuture<Void> execute(CommandContext context) {
        if (!(context.sender() instanceof PlayerRef playerRef) || !playerRef.getReference().isValid()) {
            context.sendMessage(Message.raw("This command can only be run by a player."));
        } else {
            Ref<EntityStore> ref = playerRef.getReference();
            this.execute(context, ref.getStore(), ref, playerRef, playerRef.getWorld());
        }
        return CompletableFuture.completedFuture(null);
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
        PlayerRef playerRef, World world);
}
