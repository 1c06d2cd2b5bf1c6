// Stand-in for the Hytale server: the custom page a player has open, shown on the player's client.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.BiConsumer;

public class PageManager {
    private final BiConsumer<UICommandBuilder, UIEventBuilder> client;
    private InteractiveCustomUIPage<?> customPage;

    public PageManager(BiConsumer<UICommandBuilder, UIEventBuilder> client) {
        this.client = client;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        page.open(this, events);
        this.customPage = page;
        this.client.accept(commands, events);
    }

    public InteractiveCustomUIPage<?> getCustomPage() {
        return this.customPage;
    }

    void update(UICommandBuilder commands) {
        this.client.accept(commands, null);
    }

    void close(InteractiveCustomUIPage<?> page) {
        if (this.customPage == page) {
            this.customPage = null;
        }
    }
}
