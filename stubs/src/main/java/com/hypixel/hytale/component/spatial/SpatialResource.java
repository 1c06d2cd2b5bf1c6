// Stand-in for the Hytale server: finds the entities near a point.
package com.hypixel.hytale.component.spatial;

import com.hypixel.hytale.math.vector.Vector3d;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpatialResource<T, ECS_TYPE> {
    private final SpatialStructure<T> spatialStructure = new SpatialStructure<>();

    public SpatialStructure<T> getSpatialStructure() {
        return this.spatialStructure;
    }

    public static class SpatialStructure<T> {
        private final Map<T, Vector3d> positions = new LinkedHashMap<>();

        public void rebuild(Map<T, Vector3d> positions) {
            this.positions.clear();
            this.positions.putAll(positions);
        }

        public void collect(Vector3d center, double radius, List<T> out) {
            this.positions.forEach((value, position) -> {
                double dx = position.x - center.x;
                double dy = position.y - center.y;
                double dz = position.z - center.z;
                if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                    out.add(value);
                }
            });
        }
    }
}
