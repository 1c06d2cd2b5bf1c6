/*
 * Holds one player's pickup preferences and precomputed blacklist matchers, and tracks whether
 * anything changed since the last save. Setters are synchronized, clamp or normalize their input,
 * and set the dirty flag only when the stored value actually changes. Getters read volatile fields
 * without locking. Blacklist rules that name a known item become exact-match entries, and every
 * other rule is compiled as a regular expression. After the fields are loaded from storage,
 * rebuildAfterLoad must be called so the clamps are applied and the transient matchers are built.
 */
package com.ixvebex.hyperpickup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

public final class PlayerPickupSettings {
    private volatile boolean enabled;
    private volatile float range;
    private volatile float speed;
    private volatile String[] blacklistRules;

    /**
     * Derived from blacklistRules and rebuilt whenever the rules change; the arrays are replaced
     * as a whole, never edited in place.
     */
    private transient volatile Set<String> exactBlacklistRules = Set.of();
    private transient volatile Pattern[] blacklistPatterns = new Pattern[0];
    /**
     * Not volatile; every read and write of it happens inside a synchronized method.
     */
    private transient boolean dirty;

    public PlayerPickupSettings() {
        this(HyperPickup.DEFAULT_ENABLED, HyperPickup.DEFAULT_RANGE, HyperPickup.DEFAULT_SPEED, HyperPickup.DEFAULT_BLACKLIST_RULES);
    }

    /**
     * Copies the rules but does not clamp range or speed; clamping happens only in the setters and
     * in rebuildAfterLoad.
     */
    private PlayerPickupSettings(boolean enabled, float range, float speed, String[] blacklistRules) {
        this.enabled = enabled;
        this.range = range;
        this.speed = speed;
        this.blacklistRules = blacklistRules == null ? new String[0] : blacklistRules.clone();
        rebuildBlacklistMatchers();
    }

    public static PlayerPickupSettings fromDefaults(boolean enabled, float range, float speed, @Nonnull String[] blacklistRules) {
        return new PlayerPickupSettings(enabled, range, speed, blacklistRules);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            dirty = true;
        }
    }

    public float getRange() {
        return range;
    }

    public synchronized void setRange(float range) {
        // Limits range to 1–25: 30 becomes 25, and NaN becomes 1.
        float normalized = clamp(range, 1.0F, 25.0F);
        if (Float.compare(this.range, normalized) != 0) {
            this.range = normalized;
            dirty = true;
        }
    }

    public float getSpeed() {
        return speed;
    }

    public synchronized void setSpeed(float speed) {
        // Limits speed to 0.25–1.5.
        float normalized = clamp(speed, 0.25F, 1.5F);
        if (Float.compare(this.speed, normalized) != 0) {
            this.speed = normalized;
            dirty = true;
        }
    }

    @Nonnull
    public String[] getBlacklistRules() {
        // Returns a copy so callers cannot change the rules without going through the setter,
        // which keeps the matchers in sync.
        return blacklistRules.clone();
    }

    public synchronized void setBlacklistRules(@Nonnull String[] blacklistRules) {
        // Comparison uses the normalized form, so rules that differ only by whitespace or
        // duplicates do not mark the settings dirty.
        String[] normalized = normalizeRules(blacklistRules);
        if (!Arrays.equals(this.blacklistRules, normalized)) {
            this.blacklistRules = normalized;
            rebuildBlacklistMatchers();
            dirty = true;
        }
    }

    /**
     * Tries the exact set first, then requires a pattern to match the whole id. A null or empty id
     * is never blacklisted.
     */
    public boolean isBlacklisted(String itemId) {
        if (itemId == null || itemId.isEmpty()) {
            return false;
        }
        if (exactBlacklistRules.contains(itemId)) {
            return true;
        }
        for (Pattern pattern : blacklistPatterns) {
            if (pattern.matcher(itemId).matches()) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean isDirty() {
        return dirty;
    }

    synchronized void markClean() {
        dirty = false;
    }

    /**
     * Resets dirty because the state that was just loaded matches what is stored.
     */
    synchronized void rebuildAfterLoad() {
        if (blacklistRules == null) {
            blacklistRules = new String[0];
        }

        range = clamp(range, 1.0F, 25.0F);
        speed = clamp(speed, 0.25F, 1.5F);
        blacklistRules = normalizeRules(blacklistRules);
        rebuildBlacklistMatchers();
        dirty = false;
    }

    private void rebuildBlacklistMatchers() {
        Set<String> exactRules = new LinkedHashSet<>();
        List<Pattern> patterns = new ArrayList<>();
        for (String rule : blacklistRules) {
            // A known item id is matched exactly instead of as a regex. A rule with invalid regex
            // syntax is dropped from the matchers but stays in blacklistRules.
            if (HyperPickup.isKnownItem(rule)) {
                exactRules.add(rule);
                continue;
            }
            try {
                patterns.add(Pattern.compile(rule));
            } catch (PatternSyntaxException ignored) {
            }
        }
        exactBlacklistRules = Set.copyOf(exactRules);
        blacklistPatterns = patterns.toArray(new Pattern[0]);
    }

    /**
     * Trims each rule, drops null and blank entries, and removes duplicates while keeping
     * first-seen order: [" a ", "a", ""] becomes ["a"].
     */
    private static String[] normalizeRules(String[] rules) {
        if (rules == null || rules.length == 0) {
            return new String[0];
        }

        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String rule : rules) {
            if (rule == null || rule.trim().isEmpty()) {
                continue;
            }
            normalized.add(rule.trim());
        }
        return normalized.toArray(new String[0]);
    }

    private static float clamp(float value, float min, float max) {
        // Any non-finite value, including positive infinity, falls to min rather than max.
        if (!Float.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
