/*
 * Runs once per player entity on each tick and pulls nearby dropped items toward that player. The
 * player's own settings decide whether the pull runs, how far it reaches and how fast it moves.
 * Item entities come from the engine's item spatial structure and pass several filters: the item
 * can be picked up, its stack is non-empty, its id is not blacklisted, and optionally the player's
 * inventory has room. The remaining items are sorted nearest first, and up to a cap of them are
 * each moved a fraction of the way toward a point at half the player's eye height. Position reads
 * and writes, as well as the spatial query, go through reflection; the Method handles are resolved
 * lazily, cached in static volatile fields and guarded by double-checked locking on the class.
 * Every reflective step fails silently by returning null or false, and the tick then skips the
 * affected player or item.
 */
package com.ixvebex.hyperpickup;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PickupSystem extends EntityTickingSystem<EntityStore> {
    @Nonnull
    private final Query<EntityStore> query;

    private static volatile Method transformGetPositionMethod;
    private static volatile boolean transformGetPositionResolved;
    private static volatile Method transformSetPositionMethod;
    private static volatile boolean transformSetPositionResolved;
    private static volatile Method spatialCollectMethod;
    private static volatile boolean spatialCollectMethodResolved;

    public PickupSystem() {
        this.query = Query.and(Player.getComponentType());
    }

    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
        @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // All component reads go through the command buffer rather than the chunk, including those
        // for the item entities found later.
        Ref<EntityStore> playerEntityRef = archetypeChunk.getReferenceTo(index);
        Player player = commandBuffer.getComponent(playerEntityRef, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(playerEntityRef, PlayerRef.getComponentType());
        // A player without a PlayerRef or UUID has no settings entry to look up, so it is skipped
        // entirely.
        if (player != null && playerRef != null && playerRef.getUuid() != null) {
            PlayerPickupSettings settings = HyperPickup.getInstance().getPlayerSettings(playerRef.getUuid());
            if (!settings.isEnabled()) {
                return;
            }

            TransformComponent playerTransform = commandBuffer.getComponent(playerEntityRef, TransformComponent.getComponentType());
            ModelComponent modelComponent = commandBuffer.getComponent(playerEntityRef, ModelComponent.getComponentType());
            if (playerTransform != null && modelComponent != null) {
                MovementStatesComponent moveComp = commandBuffer.getComponent(playerEntityRef, MovementStatesComponent.getComponentType());
                // A crouching player does not pull items. A player with no movement-state
                // component is treated as not crouching.
                if (moveComp == null || !moveComp.getMovementStates().crouching) {
                    Vec3 playerPos = readPosition(playerTransform);
                    if (playerPos == null) return;
                    // The pull target is raised by half the model's eye height; for example, an
                    // eye height of 1.6 puts the target 0.8 above the transform position.
                    playerPos = new Vec3(
                            playerPos.x,
                            playerPos.y + modelComponent.getModel().getEyeHeight() * 0.5,
                            playerPos.z
                    );

                    // The search radius is 1.5 times the configured range, so a range of 5
                    // searches 7.5 blocks around the target point.
                    double radius = 1.5 * settings.getRange();
                    List<Ref<EntityStore>> nearby = new ArrayList<>();
                    SpatialResource<Ref<EntityStore>, EntityStore> itemSpatialResource = commandBuffer.getResource(EntityModule.get().getItemSpatialResourceType());
                    // On any reflective failure the list stays empty and nothing is moved this
                    // tick.
                    collectNearbyItems(itemSpatialResource, playerPos, radius, nearby);

                    List<PullCandidate> validCandidates = new ArrayList<>(nearby.size());
                    for (Ref<EntityStore> itemRef : nearby) {
                        TransformComponent itemTransform = commandBuffer.getComponent(itemRef, TransformComponent.getComponentType());
                        ItemComponent pickup = commandBuffer.getComponent(itemRef, ItemComponent.getComponentType());
                        if (itemTransform != null && pickup != null && pickup.canPickUp()) {
                            ItemStack pickupStack = pickup.getItemStack();
                            // The inventory check runs only when the global
                            // HyperPickup.checkInventoryFull flag is set, and it comes last
                            // because it scans every slot.
                            if (pickupStack != null && !ItemStack.isEmpty(pickupStack) && !settings.isBlacklisted(pickupStack.getItemId()) && (!HyperPickup.checkInventoryFull || this.canAcceptItem(playerEntityRef, commandBuffer, pickup))) {
                                Vec3 itemPos = readPosition(itemTransform);
                                if (itemPos == null) continue;
                                double dx = playerPos.x - itemPos.x;
                                double dy = playerPos.y - itemPos.y;
                                double dz = playerPos.z - itemPos.z;
                                // Squared distance is enough for sorting; the square root is taken
                                // only for the items that actually get moved.
                                double distanceSq = dx * dx + dy * dy + dz * dz;
                                validCandidates.add(new PullCandidate(itemTransform, itemPos, distanceSq));
                            }
                        }
                    }

                    // Sorting nearest first means the cap below keeps the closest items and leaves
                    // the farther ones for later ticks.
                    validCandidates.sort(Comparator.comparingDouble(candidate -> candidate.distanceSq));
                    int maxToProcess = HyperPickup.maxSimultaneousItems;
                    int processed = 0;
                    for (PullCandidate candidate : validCandidates) {
                        // A cap of zero or below never triggers the break, so every candidate is
                        // moved.
                        if (maxToProcess > 0 && processed >= maxToProcess) {
                            break;
                        }

                        double distance = Math.sqrt(candidate.distanceSq);
                        // Smooth acceleration: accelerate slowly near player edge and ramp up as item approaches.
                        double ratio = radius > 0.0 ? Math.min(1.0, distance / radius) : 1.0;
                        double progress = 1.0 - ratio; // 0 at edge, 1 at center
                        // Worked example: with radius 7.5 and distance 3.75, ratio is 0.5 and
                        // progress is 0.5, giving a factor of 0.1 + 0.9 × 0.25 = 0.325. With speed
                        // 1 and dt 0.05, alpha is 1 × 0.05 × 10 × 0.325 = 0.1625, so the item
                        // closes about 16% of the remaining gap this tick. Because alpha is
                        // clamped to [0, 1], an item never overshoots the target, and at alpha 1
                        // it lands exactly on it.
                        double accelerationFactor = 0.1
                                + 0.9 * (progress * progress);
                        double alpha = Math.max(0.0, Math.min(1.0,
                                settings.getSpeed() * dt * 10.0 * accelerationFactor));
                        double nextX = candidate.itemPos.x + (playerPos.x - candidate.itemPos.x) * alpha;
                        double nextY = candidate.itemPos.y + (playerPos.y - candidate.itemPos.y) * alpha;
                        double nextZ = candidate.itemPos.z + (playerPos.z - candidate.itemPos.z) * alpha;
                        // Each candidate's step is computed from the position read during
                        // filtering, so all movement uses a single snapshot taken this tick.
                        writePosition(candidate.transform, nextX, nextY, nextZ);
                        processed++;
                    }
                }
            }
        }
    }

    /**
     * Pairs an item's transform with the position and squared distance read once during filtering,
     * so sorting and moving both use the same values.
     */
    private static final class PullCandidate {
        private final TransformComponent transform;
        private final Vec3 itemPos;
        private final double distanceSq;

        private PullCandidate(@Nonnull TransformComponent transform, @Nonnull Vec3 itemPos, double distanceSq) {
            this.transform = transform;
            this.itemPos = itemPos;
            this.distanceSq = distanceSq;
        }
    }

    @Nullable
    private static Vec3 readPosition(@Nullable TransformComponent transform) {
        if (transform == null) {
            return null;
        }
        Object positionObj = getTransformPositionObject(transform);
        if (positionObj == null) {
            return null;
        }
        Double x = readCoordinate(positionObj, "x");
        Double y = readCoordinate(positionObj, "y");
        Double z = readCoordinate(positionObj, "z");
        if (x == null || y == null || z == null) {
            return null;
        }
        return new Vec3(x, y, z);
    }

    private static void writePosition(@Nullable TransformComponent transform, double x, double y, double z) {
        if (transform == null) {
            return;
        }
        // The new coordinates are first written into the object returned by getPosition;
        // setPosition is then called with that same object only when such a method was found.
        Object positionObj = getTransformPositionObject(transform);
        if (positionObj == null) {
            return;
        }
        if (!writeCoordinates(positionObj, x, y, z)) {
            return;
        }
        Method setPosition = resolveTransformSetPositionMethod();
        if (setPosition == null) {
            return;
        }
        // The parameter type check avoids an argument mismatch on invoke when the resolved
        // setPosition overload takes a different type.
        Class<?> paramType = setPosition.getParameterTypes()[0];
        if (!paramType.isInstance(positionObj)) {
            return;
        }
        try {
            setPosition.invoke(transform, positionObj);
        } catch (Throwable ignored) {
            // Ignore reflection write failures
        }
    }

    @Nullable
    private static Object getTransformPositionObject(@Nonnull TransformComponent transform) {
        Method getPosition = resolveTransformGetPositionMethod();
        if (getPosition == null) {
            return null;
        }
        try {
            return getPosition.invoke(transform);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static Method resolveTransformGetPositionMethod() {
        if (transformGetPositionResolved) {
            return transformGetPositionMethod;
        }
        synchronized (PickupSystem.class) {
            if (transformGetPositionResolved) {
                return transformGetPositionMethod;
            }
            try {
                Method method = TransformComponent.class.getDeclaredMethod("getPosition");
                method.setAccessible(true);
                transformGetPositionMethod = method;
            } catch (Throwable ignored) {
                transformGetPositionMethod = null;
            }
            transformGetPositionResolved = true;
            return transformGetPositionMethod;
        }
    }

    @Nullable
    private static Method resolveTransformSetPositionMethod() {
        if (transformSetPositionResolved) {
            return transformSetPositionMethod;
        }
        synchronized (PickupSystem.class) {
            if (transformSetPositionResolved) {
                return transformSetPositionMethod;
            }
            for (Method method : TransformComponent.class.getDeclaredMethods()) {
                if (!"setPosition".equals(method.getName()) || method.getParameterCount() != 1) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                } catch (Throwable ignored) {
                }
                transformSetPositionMethod = method;
                break;
            }
            transformSetPositionResolved = true;
            return transformSetPositionMethod;
        }
    }

    /**
     * Calls collect(vector, radius, list) on the spatial structure. The first argument is built to
     * match that method's declared vector type, and results are appended to the list the caller
     * passes in.
     */
    private static void collectNearbyItems(@Nullable SpatialResource<Ref<EntityStore>, EntityStore> spatialResource, @Nonnull Vec3 center, double radius, @Nonnull List<Ref<EntityStore>> out) {
        if (spatialResource == null) {
            return;
        }
        Object spatialStructure = spatialResource.getSpatialStructure();
        if (spatialStructure == null) {
            return;
        }
        Method collectMethod = resolveSpatialCollectMethod(spatialStructure.getClass());
        if (collectMethod == null) {
            return;
        }
        Class<?> vectorType = collectMethod.getParameterTypes()[0];
        Object vectorArg = createCompatibleVector(vectorType, center);
        if (vectorArg == null) {
            return;
        }
        try {
            collectMethod.invoke(spatialStructure, vectorArg, radius, out);
        } catch (Throwable ignored) {
            // Ignore reflection call failures
        }
    }

    @Nullable
    private static Method resolveSpatialCollectMethod(@Nonnull Class<?> spatialStructureClass) {
        if (spatialCollectMethodResolved) {
            return spatialCollectMethod;
        }
        synchronized (PickupSystem.class) {
            if (spatialCollectMethodResolved) {
                return spatialCollectMethod;
            }
            for (Method method : spatialStructureClass.getMethods()) {
                if (!"collect".equals(method.getName()) || method.getParameterCount() != 3) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (List.class.isAssignableFrom(params[2])) {
                    try {
                        method.setAccessible(true);
                    } catch (Throwable ignored) {
                    }
                    spatialCollectMethod = method;
                    break;
                }
            }
            spatialCollectMethodResolved = true;
            return spatialCollectMethod;
        }
    }

    @Nullable
    private static Object createCompatibleVector(@Nonnull Class<?> expectedType, @Nonnull Vec3 vec) {
        // Try direct constructor with expected runtime type.
        Object fromExpected = newVectorWithNumericCtor(expectedType, vec.x, vec.y, vec.z);
        if (fromExpected != null) {
            return fromExpected;
        }

        // Try known vector fallbacks compatible with expected type.
        String[] candidates = {
                "com.hypixel.hytale.math.vector.Vector3d",
                "org.joml.Vector3d"
        };
        for (String className : candidates) {
            try {
                Class<?> candidateClass = Class.forName(className);
                if (!expectedType.isAssignableFrom(candidateClass)) {
                    continue;
                }
                Object candidate = newVectorWithNumericCtor(candidateClass, vec.x, vec.y, vec.z);
                if (candidate != null) {
                    return candidate;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Nullable
    private static Object newVectorWithNumericCtor(@Nonnull Class<?> clazz, double x, double y, double z) {
        try {
            Constructor<?> ctor = clazz.getDeclaredConstructor(double.class, double.class, double.class);
            ctor.setAccessible(true);
            return ctor.newInstance(x, y, z);
        } catch (Throwable ignored) {
        }
        try {
            Constructor<?> ctor = clazz.getDeclaredConstructor(float.class, float.class, float.class);
            ctor.setAccessible(true);
            return ctor.newInstance((float) x, (float) y, (float) z);
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Nullable
    private static Double readCoordinate(@Nonnull Object vector, @Nonnull String axis) {
        try {
            Method method = vector.getClass().getMethod(axis);
            Object value = method.invoke(vector);
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        } catch (Throwable ignored) {
        }

        try {
            Field field = vector.getClass().getDeclaredField(axis);
            field.setAccessible(true);
            Object value = field.get(vector);
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Prefers a public set(double, double, double) method. Otherwise it sets the x, y and z fields
     * declared on the runtime class. It returns false when both routes throw.
     */
    private static boolean writeCoordinates(@Nonnull Object vector, double x, double y, double z) {
        try {
            Method setMethod = vector.getClass().getMethod("set", double.class, double.class, double.class);
            setMethod.invoke(vector, x, y, z);
            return true;
        } catch (Throwable ignored) {
        }

        try {
            Field xField = vector.getClass().getDeclaredField("x");
            Field yField = vector.getClass().getDeclaredField("y");
            Field zField = vector.getClass().getDeclaredField("z");
            xField.setAccessible(true);
            yField.setAccessible(true);
            zField.setAccessible(true);
            xField.set(vector, x);
            yField.set(vector, y);
            zField.set(vector, z);
            return true;
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Immutable coordinate triple used so the pull math does not depend on the engine's vector
     * type.
     */
    private static final class Vec3 {
        private final double x;
        private final double y;
        private final double z;

        private Vec3(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Leaves the choice of parallel chunk ticking to the engine helper. When ticks run in
     * parallel, several threads can reach the static method caches at once, which is why those
     * caches are locked.
     */
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        return EntityTickingSystem.maybeUseParallel(archetypeChunkSize, taskCount);
    }

    /**
     * Returns true as soon as any hotbar or storage slot is empty, or holds a stack that can stack
     * with the pickup and is below its item's max stack. Only the existence of some room is
     * checked, not whether the whole stack fits: with a max of 64, a matching slot holding 63
     * accepts a pickup of 10. A player with neither inventory component is treated as able to
     * accept.
     */
    private boolean canAcceptItem(@Nonnull Ref<EntityStore> playerEntityRef, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull ItemComponent pickup) {
        ItemStack pickupStack = pickup.getItemStack();
        if (ItemStack.isEmpty(pickupStack)) {
            return true;
        }

        InventoryComponent.Hotbar hotbar = commandBuffer.getComponent(playerEntityRef, InventoryComponent.Hotbar.getComponentType());
        InventoryComponent.Storage storage = commandBuffer.getComponent(playerEntityRef, InventoryComponent.Storage.getComponentType());
        if (hotbar == null && storage == null) {
            return true;
        }

        ItemContainer[] containers = new ItemContainer[] {
            hotbar == null ? null : hotbar.getInventory(),
            storage == null ? null : storage.getInventory()
        };

        for (ItemContainer container : containers) {
            if (container == null) {
                continue;
            }

            short capacity = container.getCapacity();
            for (short slot = 0; slot < capacity; slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack == null || ItemStack.isEmpty(stack)) {
                    return true;
                }

                if (!ItemStack.isStackableWith(pickupStack, stack)) {
                    continue;
                }

                Item item = stack.getItem();
                // A slot whose item definition is null is treated as full and skipped.
                if (item != null && stack.getQuantity() < item.getMaxStack()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Nonnull
    public Query<EntityStore> getQuery() {
        return this.query;
    }
}
