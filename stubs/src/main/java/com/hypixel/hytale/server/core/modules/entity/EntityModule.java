// Stand-in for the Hytale server: where the world keeps its item entities' spatial index.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();

    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> itemSpatialResourceType = new ResourceType<>();

    public static EntityModule get() {
        return INSTANCE;
    }

    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getItemSpatialResourceType() {
        return this.itemSpatialResourceType;
    }
}
