// Stand-in for the Hytale server: the key under which a store holds one resource.
package com.hypixel.hytale.component;

public final class ResourceType<ECS_TYPE, T> {
}
