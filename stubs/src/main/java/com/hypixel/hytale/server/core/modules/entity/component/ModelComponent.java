// Stand-in for the Hytale server: an entity's model, of which the plugin reads the eye height.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ModelComponent {
    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>();

    private final Model model;

    public ModelComponent(Model model) {
        this.model = model;
    }

    public static ComponentType<EntityStore, ModelComponent> getComponentType() {
        return TYPE;
    }

    public Model getModel() {
        return this.model;
    }

    public static class Model {
        private final float eyeHeight;

        public Model(float eyeHeight) {
            this.eyeHeight = eyeHeight;
        }

        public float getEyeHeight() {
            return this.eyeHeight;
        }
    }
}
