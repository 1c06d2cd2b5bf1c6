// Stand-in for the Hytale server: the few item types that the stand-in knows.
package com.hypixel.hytale.server.core.asset.type.item.config;

import java.util.HashMap;
import java.util.Map;

public class Item {
    private static final AssetMap ASSET_MAP = new AssetMap(
        new Item("Stone", 100), new Item("Log", 100), new Item("Fiber", 100), new Item("Iron_Sword", 1));

    private final String id;
    private final int maxStack;

    private Item(String id, int maxStack) {
        this.id = id;
        this.maxStack = maxStack;
    }

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public int getMaxStack() {
        return this.maxStack;
    }

    public static class AssetMap {
        private final Map<String, Item> assets = new HashMap<>();

        private AssetMap(Item... items) {
            for (Item item : items) {
                this.assets.put(item.id, item);
            }
        }

        public Item getAsset(String id) {
            return this.assets.get(id);
        }
    }
}
