/*
 * Holds the plugin's pickup options with their defaults and declares a BuilderCodec that maps each
 * field to a keyed entry: Range, Speed, Enabled, CheckInventoryFull, MaxSimultaneousItems and
 * BlacklistRules. The codec reads and writes the fields directly through lambdas, so decoding
 * fills a fresh instance made by the no-argument constructor. Fields missing from the encoded data
 * keep the initial values declared below. The setters store values as given, with no clamping or
 * copying.
 */
package com.ixvebex.hyperpickup;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

public class HyperPickupConfig {
    /**
     * MaxSimultaneousItems is carried as a float in encoded form. On decode it is rounded and
     * floored at zero: 2.6 becomes 3 and -4.0 becomes 0. On encode the int is cast back to float,
     * so a value such as 50 writes out as 50.0.
     */
    public static final BuilderCodec<HyperPickupConfig> CODEC = BuilderCodec.builder(
            HyperPickupConfig.class, HyperPickupConfig::new)
            .append(new KeyedCodec<>("Range", Codec.DOUBLE, true),
                    (i, v) -> i.range = v, i -> i.range)
            .add()
            .append(new KeyedCodec<>("Speed", Codec.DOUBLE, true),
                    (i, v) -> i.speed = v, i -> i.speed)
            .add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN, true),
                    (i, v) -> i.enabled = v, i -> i.enabled)
            .add()
            .append(new KeyedCodec<>("CheckInventoryFull", Codec.BOOLEAN, true),
                    (i, v) -> i.checkInventoryFull = v, i -> i.checkInventoryFull)
            .add()
            .append(new KeyedCodec<>("MaxSimultaneousItems", Codec.FLOAT, true),
                    (i, v) -> i.maxSimultaneousItems = Math.max(0, Math.round(v)), i -> (float) i.maxSimultaneousItems)
            .add()
            .append(new KeyedCodec<>("BlacklistRules", Codec.STRING_ARRAY, true),
                    (i, v) -> i.blacklistRules = v, i -> i.blacklistRules)
            .add()
            .build();

    protected double range = 5.0;
    protected double speed = 1.0;
    protected boolean enabled = true;
    protected boolean checkInventoryFull = false;
    protected int maxSimultaneousItems = 50;
    protected String[] blacklistRules = new String[0];

    public double getRange() {
        return range;
    }

    public void setRange(double range) {
        this.range = range;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCheckInventoryFull() {
        return checkInventoryFull;
    }

    public void setCheckInventoryFull(boolean checkInventoryFull) {
        this.checkInventoryFull = checkInventoryFull;
    }

    public int getMaxSimultaneousItems() {
        return maxSimultaneousItems;
    }

    public void setMaxSimultaneousItems(int maxSimultaneousItems) {
        this.maxSimultaneousItems = maxSimultaneousItems;
    }

    @Nonnull
    public String[] getBlacklistRules() {
        // Returns the stored array itself, not a copy, so a caller that edits its elements changes
        // this config.
        return blacklistRules;
    }

    /**
     * Keeps the caller's array reference as is, so later edits to that array show through the
     * getter.
     */
    public void setBlacklistRules(@Nonnull String[] blacklistRules) {
        this.blacklistRules = blacklistRules;
    }
}
