// Stand-in for the Hytale server: the key under which an entity holds one kind of component.
package com.hypixel.hytale.component;

public final class ComponentType<ECS_TYPE, T> {
}
