// Stand-in for the Hytale server: a fixed number of item slots.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) this.slots.length;
    }

    public ItemStack getItemStack(short slot) {
        return this.slots[slot];
    }

    // Fills the stacks of the same item first, then empty slots; returns the quantity that did not fit.
    public int addItemStack(ItemStack stack) {
        int left = stack.getQuantity();
        int maxStack = stack.getItem().getMaxStack();
        for (boolean emptySlots : new boolean[] {false, true}) {
            for (int slot = 0; slot < this.slots.length && left > 0; slot++) {
                ItemStack held = this.slots[slot];
                if (ItemStack.isEmpty(held) != emptySlots || (!emptySlots && !ItemStack.isStackableWith(stack, held))) {
                    continue;
                }
                int quantity = emptySlots ? 0 : held.getQuantity();
                int added = Math.min(left, maxStack - quantity);
                if (added > 0) {
                    this.slots[slot] = new ItemStack(stack.getItemId(), quantity + added);
                    left -= added;
                }
            }
        }
        return left;
    }
}
