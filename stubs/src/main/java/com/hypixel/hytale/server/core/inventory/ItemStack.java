// Stand-in for the Hytale server: a quantity of one item.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

public class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return this.itemId;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public Item getItem() {
        return Item.getAssetMap().getAsset(this.itemId);
    }

    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.quantity <= 0;
    }

    public static boolean isStackableWith(ItemStack stack, ItemStack other) {
        return stack.itemId.equals(other.itemId);
    }
}
