// Stand-in for the Hytale server: the entities that one system ticks.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS_TYPE> {
    private final List<Ref<ECS_TYPE>> refs;

    public ArchetypeChunk(List<Ref<ECS_TYPE>> refs) {
        this.refs = refs;
    }

    public int size() {
        return this.refs.size();
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return this.refs.get(index);
    }
}
