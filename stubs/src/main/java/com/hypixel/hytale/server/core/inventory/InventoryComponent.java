// Stand-in for the Hytale server: a player's inventory sections.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class InventoryComponent {
    private final ItemContainer inventory;

    protected InventoryComponent(ItemContainer inventory) {
        this.inventory = inventory;
    }

    public ItemContainer getInventory() {
        return this.inventory;
    }

    public static class Hotbar extends InventoryComponent {
        private static final ComponentType<EntityStore, Hotbar> TYPE = new ComponentType<>();

        public Hotbar(ItemContainer inventory) {
            super(inventory);
        }

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return TYPE;
        }
    }

    public static class Storage extends InventoryComponent {
        private static final ComponentType<EntityStore, Storage> TYPE = new ComponentType<>();

        public Storage(ItemContainer inventory) {
            super(inventory);
        }

        public static ComponentType<EntityStore, Storage> getComponentType() {
            return TYPE;
        }
    }
}
