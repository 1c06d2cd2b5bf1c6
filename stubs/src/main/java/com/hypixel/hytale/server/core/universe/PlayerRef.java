// Stand-in for the Hytale server: a connected player, its entity and where its messages go.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class PlayerRef implements CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();

    private final UUID uuid;
    private final World world;
    private final Consumer<Message> inbox;
    private final Set<String> permissionGroups = new HashSet<>();
    private Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, World world, Consumer<Message> inbox) {
        this.uuid = uuid;
        this.world = world;
        this.inbox = inbox;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    public World getWorld() {
        return this.world;
    }

    public Ref<EntityStore> getReference() {
        return this.reference;
    }

    /**
     * In this stub, the reference stays null until setReference is called, because the constructor
     * never sets it.
     */
    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    @Override
    public void sendMessage(Message message) {
        // In this stub, messages go to the consumer passed to the constructor instead of to a
        // connected client as on the Hytale server.
        this.inbox.accept(message);
    }

    @Override
    public boolean hasPermissionGroup(String group) {
        return this.permissionGroups.contains(group);
    }

    public void addPermissionGroup(String group) {
        this.permissionGroups.add(group);
    }
}
