// Stand-in for the Hytale server: a page that a plugin builds and whose events it handles.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class InteractiveCustomUIPage<T> {
    private final BuilderCodec<T> codec;
    private PageManager pageManager;
    private UIEventBuilder eventBindings;

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store);

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    void open(PageManager pageManager, UIEventBuilder eventBindings) {
        this.pageManager = pageManager;
        this.eventBindings = eventBindings;
    }

    public UIEventBuilder getEventBindings() {
        return this.eventBindings;
    }

    // What the client sends back: the event's data, decoded through the page's codec.
    public void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, JsonObject data) {
        this.handleDataEvent(ref, store, this.codec.decode(data));
    }

    protected void sendUpdate(UICommandBuilder commands, boolean clear) {
        this.pageManager.update(commands);
    }

    protected void close() {
        this.pageManager.close(this);
    }
}
