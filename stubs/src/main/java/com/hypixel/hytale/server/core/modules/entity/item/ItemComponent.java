// Stand-in for the Hytale server: the component that makes an entity a dropped item.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ItemComponent {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>();

    private final ItemStack itemStack;

    public ItemComponent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() {
        return TYPE;
    }

    public boolean canPickUp() {
        return !ItemStack.isEmpty(this.itemStack);
    }

    public ItemStack getItemStack() {
        return this.itemStack;
    }
}
