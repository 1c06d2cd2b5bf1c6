// Stand-in for the Hytale server: a reference to one entity of a store.
package com.hypixel.hytale.component;

public class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;

    Ref(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return this.store;
    }

    public boolean isValid() {
        return this.store.contains(this);
    }
}
