// Stand-in for the Hytale server: an entity's position.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class TransformComponent {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>();

    private Vector3d position;

    public TransformComponent(Vector3d position) {
        this.position = position;
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() {
        return this.position;
    }

    public void setPosition(Vector3d position) {
        this.position = position;
    }
}
