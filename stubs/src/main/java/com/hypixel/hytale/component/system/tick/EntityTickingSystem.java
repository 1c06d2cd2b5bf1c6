// Stand-in for the Hytale server: a system that the server ticks once for each entity its query matches.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class EntityTickingSystem<ECS_TYPE> {
    public abstract void tick(float dt, int index, ArchetypeChunk<ECS_TYPE> archetypeChunk,
        Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer);

    public abstract Query<ECS_TYPE> getQuery();

    // The stand-in ticks every system on one thread.
    public static boolean maybeUseParallel(int archetypeChunkSize, int taskCount) {
        return false;
    }
}
