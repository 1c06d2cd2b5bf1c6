/*
 * Keeps each player's pickup settings in a memory cache keyed by UUID and stores them as
 * pretty-printed JSON files, one per player, under a player-data subdirectory. get loads a
 * player's settings on first access and falls back to the supplied defaults when the file is
 * missing, unreadable or parses to null. save and saveAll write only entries whose isDirty() is
 * true. reset drops both the cached entry and the file. Each write goes to a .tmp sibling first
 * and is then moved over the real file, atomically where the file system supports it.
 */
package com.ixvebex.hyperpickup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

final class PlayerPickupSettingsStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final ConcurrentHashMap<UUID, PlayerPickupSettings> cache = new ConcurrentHashMap<>();
    private final Path playerDataDirectory;

    /**
     * Fails fast with IllegalStateException if the directory cannot be created, so later reads and
     * writes can assume it exists.
     */
    PlayerPickupSettingsStore(@Nonnull Path dataDirectory) {
        this.playerDataDirectory = dataDirectory.resolve("player-data");
        try {
            Files.createDirectories(this.playerDataDirectory);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to create player settings directory: " + this.playerDataDirectory, e);
        }
    }

    @Nonnull
    PlayerPickupSettings get(@Nonnull UUID playerId, @Nonnull Supplier<PlayerPickupSettings> defaults) {
        // The instance from load stays cached, so later callers share one object, and their edits
        // are what save later writes.
        return cache.computeIfAbsent(playerId, id -> load(id, defaults));
    }

    /**
     * Skips null IDs and players that were never loaded or are not dirty, without touching disk;
     * being synchronized, it cannot interleave with reset.
     */
    synchronized void save(UUID playerId) {
        if (playerId == null) {
            return;
        }
        PlayerPickupSettings settings = cache.get(playerId);
        if (settings == null || !settings.isDirty()) {
            return;
        }
        write(playerId, settings);
    }

    void saveAll() {
        // Each save takes the lock on its own. An IOException surfaces as IllegalStateException
        // and stops the loop, leaving later players unsaved.
        for (UUID playerId : cache.keySet()) {
            save(playerId);
        }
    }

    synchronized void reset(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // Evicting first means the next get reloads, and with the file gone that reload returns
        // defaults.
        cache.remove(playerId);
        try {
            Files.deleteIfExists(fileOf(playerId));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to reset player settings for " + playerId, e);
        }
    }

    private PlayerPickupSettings load(UUID playerId, Supplier<PlayerPickupSettings> defaults) {
        Path file = fileOf(playerId);
        if (!Files.exists(file)) {
            return defaults.get();
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            PlayerPickupSettings settings = GSON.fromJson(json, PlayerPickupSettings.class);
            if (settings == null) {
                return defaults.get();
            }
            // Only deserialized instances get rebuildAfterLoad; defaults are returned as supplied.
            settings.rebuildAfterLoad();
            return settings;
        } catch (IOException | RuntimeException e) {
            return defaults.get();
        }
    }

    private void write(UUID playerId, PlayerPickupSettings settings) {
        Path destination = fileOf(playerId);
        Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");

        // The dirty flag is checked again under the settings' own monitor, and markClean runs
        // under that same monitor.
        synchronized (settings) {
            if (!settings.isDirty()) {
                return;
            }

            try {
                Files.writeString(temporary, GSON.toJson(settings), StandardCharsets.UTF_8);
                try {
                    Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
                }
                // Cleared only after the move succeeds, so a failed write leaves the entry dirty
                // and a later save retries it.
                settings.markClean();
            } catch (IOException e) {
                try {
                    // A failure to delete is ignored so that the original write error is the one
                    // rethrown.
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
                throw new IllegalStateException("Unable to save player settings for " + playerId, e);
            }
        }
    }

    private Path fileOf(UUID playerId) {
        return playerDataDirectory.resolve(playerId + ".json");
    }
}
