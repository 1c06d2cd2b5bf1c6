// Stand-in for the Hytale server: matches the entities that hold every named component.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.ComponentType;

import java.util.Set;

public class Query<ECS_TYPE> {
    private final Set<ComponentType<ECS_TYPE, ?>> types;

    private Query(Set<ComponentType<ECS_TYPE, ?>> types) {
        this.types = types;
    }

    @SafeVarargs
    public static <ECS_TYPE> Query<ECS_TYPE> and(ComponentType<ECS_TYPE, ?>... types) {
        return new Query<>(Set.of(types));
    }

    public boolean test(Set<ComponentType<ECS_TYPE, ?>> components) {
        return components.containsAll(this.types);
    }
}
