// Stand-in for the Hytale server: the entities, each a set of components, and the resources of a world.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store<ECS_TYPE> {
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Object>> entities = new LinkedHashMap<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Object> resources = new HashMap<>();

    public Ref<ECS_TYPE> addEntity(Map<ComponentType<ECS_TYPE, ?>, Object> components) {
        Ref<ECS_TYPE> ref = new Ref<>(this);
        this.entities.put(ref, components);
        return ref;
    }

    public void removeEntity(Ref<ECS_TYPE> ref) {
        this.entities.remove(ref);
    }

    boolean contains(Ref<ECS_TYPE> ref) {
        return this.entities.containsKey(ref);
    }

    public List<Ref<ECS_TYPE>> getEntities(Query<ECS_TYPE> query) {
        List<Ref<ECS_TYPE>> matching = new ArrayList<>();
        this.entities.forEach((ref, components) -> {
            if (query.test(components.keySet())) {
                matching.add(ref);
            }
        });
        return matching;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = this.entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getResource(ResourceType<ECS_TYPE, T> type) {
        return (T) this.resources.get(type);
    }

    public <T> void putResource(ResourceType<ECS_TYPE, T> type, T resource) {
        this.resources.put(type, resource);
    }
}
