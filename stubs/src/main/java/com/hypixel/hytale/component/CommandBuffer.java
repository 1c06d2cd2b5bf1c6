// Stand-in for the Hytale server: what a ticking system reads the store through.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS_TYPE> {
    private final Store<ECS_TYPE> store;

    public CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return this.store.getComponent(ref, type);
    }

    public <T> T getResource(ResourceType<ECS_TYPE, T> type) {
        return this.store.getResource(type);
    }
}
