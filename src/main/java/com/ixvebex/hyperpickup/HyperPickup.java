/*
 * Runs a server plugin that keeps item pickup settings at two levels: server-wide values held in
 * static fields and a config file, and per-player settings held by a PlayerPickupSettingsStore
 * keyed by UUID. On setup it registers a pickup system, a /hyperpickup command tree and join and
 * leave handlers, then copies the config into the static fields. Blacklist rules are either known
 * item ids, matched exactly, or text fragments stored as ".*text.*" and matched as regexes against
 * the whole id. The server list is recompiled into volatile matchers whenever it is saved or
 * reset. Player settings are created from the current server values on first use, saved after each
 * setter call and on disconnect, and all saved at shutdown; commands reach the plugin through the
 * static instance set in the constructor.
 */
package com.ixvebex.hyperpickup;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.ixvebex.hyperpickup.ui.HyperPickupUI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

public class HyperPickup extends JavaPlugin {
    /**
     * These defaults are the starting values of the static fields and are what resetToDefaults
     * restores; the default blacklist is empty.
     */
    public static final boolean DEFAULT_ENABLED = true;
    public static final float DEFAULT_RANGE = 2.0f;
    public static final float DEFAULT_SPEED = 0.5f;
    public static final boolean DEFAULT_CHECK_INVENTORY_FULL = false;
    public static final int DEFAULT_MAX_SIMULTANEOUS_ITEMS = 50;
    public static final String[] DEFAULT_BLACKLIST_RULES = new String[0];

    /**
     * Live server-wide values: applyConfig loads them from config, the setters below change them,
     * and createDefaultPlayerSettings copies enabled, range and speed into each new player's
     * settings.
     */
    public static boolean enabled = DEFAULT_ENABLED;

    public static float rangeMultiplier = DEFAULT_RANGE;

    public static float speed = DEFAULT_SPEED;

    public static boolean checkInventoryFull = DEFAULT_CHECK_INVENTORY_FULL;

    /**
     * Zero or less is shown as unlimited by the commands; applyConfig and setMaxSimultaneousItems
     * clamp negative values to 0.
     */
    public static int maxSimultaneousItems = DEFAULT_MAX_SIMULTANEOUS_ITEMS;

    /**
     * Backing config for the server values; each server setter writes into it and then calls save,
     * so the file follows every change.
     */
    private Config<HyperPickupConfig> cfg;
    private final PlayerPickupSettingsStore playerSettingsStore;

    /**
     * Compiled form of the server blacklist, read by the static isItemBlacklisted.
     * rebuildBlacklistMatchers assigns new objects instead of editing these, and volatile lets
     * readers on other threads see each new set and array as a whole.
     */
    private static volatile Set<String> blacklistExactRules = Set.of();
    private static volatile Pattern[] blacklistPatternRules = new Pattern[0];
    /**
     * Matches version strings made of four, two and two digits separated by dots, with an optional
     * dash suffix; the three groups are compared against the cutoff constants below.
     */
    private static final Pattern SERVER_VERSION_PATTERN = Pattern.compile("^(\\d{4})\\.(\\d{2})\\.(\\d{2})(?:-.*)?$");
    private static final int PERMISSION_GROUPS_YEAR = 2026;
    private static final int PERMISSION_GROUPS_MONTH = 3;
    private static final int PERMISSION_GROUPS_DAY = 26;
    /**
     * Set by the constructor; every command reaches the plugin through getInstance, so commands
     * rely on the plugin having been constructed first.
     */
    private static HyperPickup instance;

    public static HyperPickup getInstance() {
        return instance;
    }

    /**
     * Assigns instance before anything else so static callers can reach this object, registers the
     * named config, and creates the per-player store in the plugin's data directory.
     */
    public HyperPickup(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
        this.cfg = this.withConfig("HyperPickup", HyperPickupConfig.CODEC);
        this.playerSettingsStore = new PlayerPickupSettingsStore(init.getDataDirectory());
    }

    @Override
    protected void setup() {
        super.setup();
        // Config values are copied into the static fields only after the system, the command and
        // the event handlers are registered.
        this.getEntityStoreRegistry().registerSystem(new PickupSystem());
        this.getCommandRegistry().registerCommand(new HyperPickupCommand());
        this.getEventRegistry().registerGlobal(PlayerReadyEvent.class, this::onPlayerReady);
        this.getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
        this.applyConfig();
    }

    @Override
    protected void shutdown() {
        // Writes the settings of every player the store holds when the plugin stops.
        this.playerSettingsStore.saveAll();
    }

    /**
     * Touches a joining player's settings so they are loaded or created from the current server
     * defaults; the returned object is not used here. Events without a valid ref, a PlayerRef
     * component or a UUID are ignored.
     */
    private void onPlayerReady(PlayerReadyEvent event) {
        if (event == null || event.getPlayerRef() == null || !event.getPlayerRef().isValid()) {
            return;
        }
        Ref<EntityStore> ref = event.getPlayerRef();
        Store<EntityStore> store = ref.getStore();
        PlayerRef playerRef = store == null ? null : store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || playerRef.getUuid() == null) {
            return;
        }
        this.getPlayerSettings(playerRef.getUuid());
    }

    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        if (event == null || event.getPlayerRef() == null || event.getPlayerRef().getUuid() == null) {
            return;
        }
        // Persists the leaving player's settings; a missing event, ref or UUID is skipped.
        this.playerSettingsStore.save(event.getPlayerRef().getUuid());
    }
    
    /**
     * A null id gets a fresh default object that is never put in the store. Otherwise the store is
     * given createDefaultPlayerSettings as the factory for players it does not yet hold.
     */
    public PlayerPickupSettings getPlayerSettings(UUID playerId) {
        if (playerId == null) {
            return this.createDefaultPlayerSettings();
        }
        return this.playerSettingsStore.get(playerId, this::createDefaultPlayerSettings);
    }
    public void savePlayerSettings(UUID playerId) {
        this.playerSettingsStore.save(playerId);
    }
    public void resetPlayerSettings(UUID playerId) {
        this.playerSettingsStore.reset(playerId);
    }

    /**
     * Each per-player setter changes the settings object and saves at once, so stored data tracks
     * every command or UI change.
     */
    public void setPlayerEnabled(UUID playerId, boolean value) {
        this.getPlayerSettings(playerId).setEnabled(value);
        this.savePlayerSettings(playerId);
    }

    public void setPlayerRange(UUID playerId, float value) {
        this.getPlayerSettings(playerId).setRange(value);
        this.savePlayerSettings(playerId);
    }

    public void setPlayerSpeed(UUID playerId, float value) {
        this.getPlayerSettings(playerId).setSpeed(value);
        this.savePlayerSettings(playerId);
    }

    @Nonnull
    public List<String> getPlayerBlacklistRules(UUID playerId) {
        // Arrays.asList gives a fixed-size view over the array, so the editing methods below copy
        // it into an ArrayList before adding or removing.
        return Arrays.asList(this.getPlayerSettings(playerId).getBlacklistRules());
    }

    @Nonnull
    public List<String> getPlayerBlacklistDisplayRules(UUID playerId) {
        // Strips the ".*" wrapper for display, so ".*ore.*" shows as "ore" while an exact item id
        // shows unchanged.
        List<String> result = new ArrayList<>();
        for (String rule : this.getPlayerBlacklistRules(playerId)) {
            result.add(this.toDisplayPattern(rule));
        }
        return result;
    }

    /**
     * Follows the same rules as addBlacklistRule but edits one player's list: empty input, text
     * that does not compile, or a duplicate of a stored rule returns false and changes nothing.
     */
    public boolean addPlayerBlacklistRule(UUID playerId, String rawRule) {
        String normalized = this.normalizeRuleInput(rawRule);
        if (normalized.isEmpty()) {
            return false;
        }
        String resolvedRule = this.resolveRule(normalized);
        if (resolvedRule == null) {
            return false;
        }
        List<String> rules = new ArrayList<>(this.getPlayerBlacklistRules(playerId));
        if (rules.contains(resolvedRule)) {
            return false;
        }
        rules.add(resolvedRule);
        this.savePlayerBlacklistRules(playerId, rules);
        return true;
    }

    /**
     * Tries the trimmed input as stored, then wrapped as ".*input.*", then as resolveRule would
     * store it, and saves only if one of these was removed; typing "ore" therefore removes a
     * stored ".*ore.*".
     */
    public boolean removePlayerBlacklistRule(UUID playerId, String rawRule) {
        String normalized = this.normalizeRuleInput(rawRule);
        if (normalized.isEmpty()) {
            return false;
        }
        List<String> rules = new ArrayList<>(this.getPlayerBlacklistRules(playerId));
        boolean removed = rules.remove(normalized);
        if (!removed) {
            removed = rules.remove(this.toContainsPattern(normalized));
        }
        if (!removed) {
            String resolved = this.resolveRule(normalized);
            if (resolved != null) {
                removed = rules.remove(resolved);
            }
        }
        if (removed) {
            this.savePlayerBlacklistRules(playerId, rules);
        }
        return removed;
    }

    /**
     * Removes only an exact stored value, with none of the wrapping fallbacks, so a stored
     * ".*ore.*" must be passed in full.
     */
    public boolean removePlayerBlacklistRuleByStoredValue(UUID playerId, String storedRule) {
        String normalized = this.normalizeRuleInput(storedRule);
        if (normalized.isEmpty()) {
            return false;
        }
        List<String> rules = new ArrayList<>(this.getPlayerBlacklistRules(playerId));
        if (!rules.remove(normalized)) {
            return false;
        }
        this.savePlayerBlacklistRules(playerId, rules);
        return true;
    }

    /**
     * Saves an empty list; List.of() becomes a zero-length array in savePlayerBlacklistRules.
     */
    public void clearPlayerBlacklistRules(UUID playerId) {
        this.savePlayerBlacklistRules(playerId, List.of());
    }

    /**
     * Checks only the player's own rules; the server-wide list is checked separately by the static
     * isItemBlacklisted.
     */
    public boolean isPlayerItemBlacklisted(UUID playerId, String itemId) {
        return this.getPlayerSettings(playerId).isBlacklisted(itemId);
    }

    private void savePlayerBlacklistRules(UUID playerId, List<String> rules) {
        this.getPlayerSettings(playerId).setBlacklistRules(rules.toArray(new String[0]));
        this.savePlayerSettings(playerId);
    }

    /**
     * Enabled, range and speed come from the current static values rather than the config object,
     * so server changes apply to players created afterwards. The rules come from config, or the
     * empty default when no config is loaded.
     */
    private PlayerPickupSettings createDefaultPlayerSettings() {
        HyperPickupConfig config = this.cfg.get();
        String[] defaultRules = config == null ? DEFAULT_BLACKLIST_RULES : config.getBlacklistRules();
        return PlayerPickupSettings.fromDefaults(
            enabled,
            rangeMultiplier,
            speed,
            defaultRules
        );
    }

    /**
     * Does nothing when no config is loaded, which leaves the static defaults and empty matchers
     * in place; range and speed are narrowed from double to float.
     */
    private void applyConfig() {
        HyperPickupConfig config = this.cfg.get();
        if (config != null) {
            rangeMultiplier = (float)config.getRange();
            speed = (float)config.getSpeed();
            enabled = config.isEnabled();
            checkInventoryFull = config.isCheckInventoryFull();
            maxSimultaneousItems = Math.max(0, config.getMaxSimultaneousItems());
            this.rebuildBlacklistMatchers(config.getBlacklistRules());
        }
    }

    /**
     * Each server setter updates the static field first, then the config object, then saves; these
     * setters require cfg.get() to return a loaded config.
     */
    public void setRange(double val) {
        rangeMultiplier = (float)val;
        HyperPickupConfig config = this.cfg.get();
        config.setRange(val);
        this.cfg.save();
    }

    public void setSpeed(double val) {
        speed = (float)val;
        HyperPickupConfig config = this.cfg.get();
        config.setSpeed(val);
        this.cfg.save();
    }

    public void setEnabled(boolean val) {
        enabled = val;
        HyperPickupConfig config = this.cfg.get();
        config.setEnabled(val);
        this.cfg.save();
    }

    public void setCheckInventoryFull(boolean val) {
        checkInventoryFull = val;
        HyperPickupConfig config = this.cfg.get();
        config.setCheckInventoryFull(val);
        this.cfg.save();
    }

    public void setMaxSimultaneousItems(int val) {
        maxSimultaneousItems = Math.max(0, val);
        HyperPickupConfig config = this.cfg.get();
        config.setMaxSimultaneousItems(maxSimultaneousItems);
        this.cfg.save();
    }

    /**
     * Restores every server value and the blacklist and saves once. It then rebuilds the matchers
     * from the empty list so isItemBlacklisted stops matching at once; per-player settings are
     * untouched.
     */
    public void resetToDefaults() {
        enabled = DEFAULT_ENABLED;
        rangeMultiplier = DEFAULT_RANGE;
        speed = DEFAULT_SPEED;
        checkInventoryFull = DEFAULT_CHECK_INVENTORY_FULL;
        maxSimultaneousItems = DEFAULT_MAX_SIMULTANEOUS_ITEMS;
        HyperPickupConfig config = this.cfg.get();
        config.setEnabled(DEFAULT_ENABLED);
        config.setRange(DEFAULT_RANGE);
        config.setSpeed(DEFAULT_SPEED);
        config.setCheckInventoryFull(DEFAULT_CHECK_INVENTORY_FULL);
        config.setMaxSimultaneousItems(DEFAULT_MAX_SIMULTANEOUS_ITEMS);
        config.setBlacklistRules(DEFAULT_BLACKLIST_RULES);
        this.cfg.save();
        this.rebuildBlacklistMatchers(DEFAULT_BLACKLIST_RULES);
    }

    @Nonnull
    public List<String> getBlacklistRules() {
        // Returns a list over a cloned array, so edits to the list cannot reach the config array;
        // a null or empty array gives an immutable empty list.
        String[] rules = this.cfg.get().getBlacklistRules();
        if (rules == null || rules.length == 0) {
            return List.of();
        }
        return Arrays.asList(rules.clone());
    }

    @Nonnull
    public List<String> getBlacklistDisplayRules() {
        List<String> result = new ArrayList<>();
        for (String rule : this.getBlacklistRules()) {
            result.add(this.toDisplayPattern(rule));
        }
        return result;
    }

    /**
     * Trims the input and turns it into a stored rule with resolveRule. Empty input, text that
     * does not compile, or a rule already present returns false; on success saveBlacklistRules
     * saves and recompiles.
     */
    public boolean addBlacklistRule(String rawRule) {
        String normalized = this.normalizeRuleInput(rawRule);
        if (normalized.isEmpty()) {
            return false;
        }
        String resolvedRule = this.resolveRule(normalized);
        if (resolvedRule == null) {
            return false;
        }
        List<String> rules = new ArrayList<>(this.getBlacklistRules());
        if (rules.contains(resolvedRule)) {
            return false;
        }
        rules.add(resolvedRule);
        this.saveBlacklistRules(rules);
        return true;
    }

    /**
     * Uses the same three-step lookup as removePlayerBlacklistRule on the server list; after a
     * removal saveBlacklistRules also recompiles the matchers.
     */
    public boolean removeBlacklistRule(String rawRule) {
        String normalized = this.normalizeRuleInput(rawRule);
        if (normalized.isEmpty()) {
            return false;
        }
        List<String> rules = new ArrayList<>(this.getBlacklistRules());
        boolean removed = rules.remove(normalized);
        if (!removed) {
            removed = rules.remove(this.toContainsPattern(normalized));
        }
        if (!removed) {
            String resolved = this.resolveRule(normalized);
            if (resolved != null) {
                removed = rules.remove(resolved);
            }
        }
        if (removed) {
            this.saveBlacklistRules(rules);
        }
        return removed;
    }

    /**
     * Exact stored value only, so a stored ".*ore.*" is not removed by passing "ore".
     */
    public boolean removeBlacklistRuleByStoredValue(String storedRule) {
        String normalized = this.normalizeRuleInput(storedRule);
        if (normalized.isEmpty()) {
            return false;
        }
        List<String> rules = new ArrayList<>(this.getBlacklistRules());
        boolean removed = rules.remove(normalized);
        if (removed) {
            this.saveBlacklistRules(rules);
        }
        return removed;
    }

    public void clearBlacklistRules() {
        this.saveBlacklistRules(List.of());
    }

    /**
     * The exact set is checked first, then each regex must match the whole id rather than a
     * substring; ".*ore.*" matches any id containing "ore". Null or empty ids are never
     * blacklisted.
     */
    public static boolean isItemBlacklisted(String itemId) {
        if (itemId == null || itemId.isEmpty()) {
            return false;
        }
        if (blacklistExactRules.contains(itemId)) {
            return true;
        }
        for (Pattern pattern : blacklistPatternRules) {
            if (pattern.matcher(itemId).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The config is saved before the matchers are rebuilt, and the rebuild then writes the
     * trimmed, deduplicated list back into the same config object without saving again.
     */
    private void saveBlacklistRules(@Nonnull List<String> rules) {
        HyperPickupConfig config = this.cfg.get();
        String[] serialized = rules.toArray(new String[0]);
        config.setBlacklistRules(serialized);
        this.cfg.save();
        this.rebuildBlacklistMatchers(serialized);
    }

    private void rebuildBlacklistMatchers(String[] rules) {
        if (rules == null || rules.length == 0) {
            blacklistExactRules = Set.of();
            blacklistPatternRules = new Pattern[0];
            return;
        }
        // Trimming before the LinkedHashSet lets " ore " and "ore" collapse into one rule while
        // keeping the order in which rules were first seen.
        LinkedHashSet<String> deduped = new LinkedHashSet<>();
        for (String raw : rules) {
            String normalized = this.normalizeRuleInput(raw);
            if (!normalized.isEmpty()) {
                deduped.add(normalized);
            }
        }
        Set<String> exact = new LinkedHashSet<>();
        List<Pattern> patterns = new ArrayList<>();
        for (String rule : deduped) {
            // A rule naming an item in the asset map becomes an exact match; anything else is
            // compiled as a regex.
            if (isKnownItem(rule)) {
                exact.add(rule);
                continue;
            }
            try {
                // A rule that fails to compile is left out of the matchers but stays in the
                // deduplicated list written back to config.
                patterns.add(Pattern.compile(rule));
            } catch (PatternSyntaxException ignored) {
            }
        }
        blacklistExactRules = Set.copyOf(exact);
        blacklistPatternRules = patterns.toArray(new Pattern[0]);
        HyperPickupConfig config = this.cfg.get();
        config.setBlacklistRules(deduped.toArray(new String[0]));
    }

    /**
     * Known item ids are kept as they are; any other text is treated as a regex fragment and
     * wrapped. For example, "log" becomes ".*log.*", while "[log" gives ".*[log.*", which fails to
     * compile and yields null.
     */
    private String resolveRule(@Nonnull String input) {
        if (isKnownItem(input)) {
            return input;
        }
        String containsPattern = this.toContainsPattern(input);
        try {
            Pattern.compile(containsPattern);
            return containsPattern;
        } catch (PatternSyntaxException ignored) {
            return null;
        }
    }

    /**
     * Any exception from the asset lookup is read as an unknown item, so the rule falls back to
     * regex handling.
     */
    static boolean isKnownItem(@Nonnull String itemId) {
        try {
            return Item.getAssetMap().getAsset(itemId) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null maps to "", which every caller treats as no rule.
     */
    @Nonnull
    private String normalizeRuleInput(String rawRule) {
        if (rawRule == null) {
            return "";
        }
        return rawRule.trim();
    }

    @Nonnull
    private String toContainsPattern(@Nonnull String input) {
        return ".*" + input + ".*";
    }

    @Nonnull
    private String toDisplayPattern(@Nonnull String storedRule) {
        // The length check keeps ".*.*" (length 4) whole, while ".*a.*" (length 5) shows as "a";
        // exact ids pass through.
        if (storedRule.startsWith(".*") && storedRule.endsWith(".*") && storedRule.length() > 4) {
            return storedRule.substring(2, storedRule.length() - 2);
        }
        return storedRule;
    }

    // Clears the command's permission requirement, trying the API the running server most likely has first.
    private static void configureOpenCommandAccess(AbstractCommand command) {
        if (command == null) {
            return;
        }
        // When the string API is expected it is tried first, with the legacy call as fallback;
        // otherwise the order is reversed, so a wrong guess still reaches whichever method exists.
        if (shouldUseStringPermissionGroups()) {
            if (invokeSetPermissionGroups(command)) {
                return;
            }
            invokeLegacyPermissionGroup(command);
            return;
        }

        if (invokeLegacyPermissionGroup(command)) {
            return;
        }
        invokeSetPermissionGroups(command);
    }

    // Server builds dated on or after the cutoff use string permission groups; otherwise probe for the method.
    private static boolean shouldUseStringPermissionGroups() {
        // A missing or unparsable version falls back to checking whether AbstractCommand declares
        // setPermissionGroups(String[]).
        String serverVersion = resolveServerVersion();
        if (serverVersion == null || serverVersion.isBlank()) {
            return hasMethod("setPermissionGroups", String[].class);
        }

        Matcher matcher = SERVER_VERSION_PATTERN.matcher(serverVersion.trim());
        if (!matcher.matches()) {
            return hasMethod("setPermissionGroups", String[].class);
        }

        int year = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2));
        int day = Integer.parseInt(matcher.group(3));
        // Year decides first, then month, then day; each later field counts only when the earlier
        // ones are equal, so a later month in an earlier year still returns false.
        if (year != PERMISSION_GROUPS_YEAR) {
            return year > PERMISSION_GROUPS_YEAR;
        }
        if (month != PERMISSION_GROUPS_MONTH) {
            return month > PERMISSION_GROUPS_MONTH;
        }
        return day >= PERMISSION_GROUPS_DAY;
    }

    /**
     * Reads the version through reflection; any Throwable, or a result that is not a String, gives
     * null.
     */
    private static String resolveServerVersion() {
        try {
            Class<?> manifestUtilClass = Class.forName("com.hypixel.hytale.common.util.java.ManifestUtil");
            Method getImplementationVersion = manifestUtilClass.getMethod("getImplementationVersion");
            Object version = getImplementationVersion.invoke(null);
            return version instanceof String ? (String) version : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getDeclaredMethod looks only at AbstractCommand itself, not its superclasses. The cast to
     * Object makes the empty array the single argument; without it, invoke's varargs would take
     * the String[] as the argument list and call with zero arguments.
     */
    private static boolean invokeSetPermissionGroups(AbstractCommand command) {
        try {
            Method method = AbstractCommand.class.getDeclaredMethod("setPermissionGroups", String[].class);
            method.setAccessible(true);
            method.invoke(command, (Object) new String[0]);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Passes a null GameMode. The cast is needed for the same reason, since a bare null would be
     * taken as an empty argument list.
     */
    private static boolean invokeLegacyPermissionGroup(AbstractCommand command) {
        try {
            Method method = AbstractCommand.class.getDeclaredMethod("setPermissionGroup", GameMode.class);
            method.setAccessible(true);
            method.invoke(command, (Object) null);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Probes only the methods declared on AbstractCommand; any failure counts as the method being
     * absent.
     */
    private static boolean hasMethod(String name, Class<?>... parameterTypes) {
        try {
            AbstractCommand.class.getDeclaredMethod(name, parameterTypes);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null when there is no sender or when getUuid throws a runtime exception;
     * requireCommandPlayer turns that into a refusal message.
     */
    private static UUID resolveCommandPlayerId(CommandContext context) {
        if (context == null || context.sender() == null) {
            return null;
        }
        try {
            return context.sender().getUuid();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Expects a non-null context, since the refusal message is sent through it.
     */
    private static boolean requireCommandPlayer(CommandContext context) {
        if (resolveCommandPlayerId(context) != null) {
            return true;
        }
        context.sendMessage(Message.raw("This setting can only be changed by a player."));
        return false;
    }

    /**
     * Root command with the alias "hp". Run without a subcommand it opens the settings page, and
     * its constructor clears the permission requirement through configureOpenCommandAccess.
     */
    public static class HyperPickupCommand extends AbstractPlayerCommand {
        public HyperPickupCommand() {
            super("hyperpickup", "Manage HyperPickup settings");
            this.addAliases("hp");
            this.addSubCommand(new ToggleCommand());
            this.addSubCommand(new RangeCommand());
            this.addSubCommand(new SpeedCommand());
            this.addSubCommand(new MaxItemsCommand());
            this.addSubCommand(new CheckInventoryCommand());
            this.addSubCommand(new ResetCommand());
            HyperPickup.configureOpenCommandAccess(this);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The Player component supplies the page manager; without it the command replies with
            // a message and opens nothing.
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                context.sendMessage(Message.raw("Only players can open HyperPickup UI."));
                return;
            }
            player.getPageManager().openCustomPage(ref, store, new HyperPickupUI(playerRef, CustomPageLifetime.CanDismiss));
        }
    }

    public static class ToggleCommand extends AbstractCommand {
        public ToggleCommand() {
            super("toggle", "Toggle your personal pickup magnet");
            HyperPickup.configureOpenCommandAccess(this);
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            if (!HyperPickup.requireCommandPlayer(context)) {
                return CompletableFuture.completedFuture(null);
            }
            UUID playerId = HyperPickup.resolveCommandPlayerId(context);
            HyperPickup plugin = HyperPickup.getInstance();
            // Reads the player's current state, flips it and saves through setPlayerEnabled; this
            // toggle is personal, not server-wide.
            boolean newState = !plugin.getPlayerSettings(playerId).isEnabled();
            plugin.setPlayerEnabled(playerId, newState);
            context.sendMessage(Message.raw("HyperPickup " + (newState ? "enabled" : "disabled")));
            return CompletableFuture.completedFuture(null);
        }
    }

    public static class RangeCommand extends AbstractCommand {
        private final RequiredArg<Float> valueArg;

        public RangeCommand() {
            super("range", "Set your personal pickup range multiplier");
            this.valueArg = this.withRequiredArg("value", "Range Multiplier", ArgTypes.FLOAT);
            HyperPickup.configureOpenCommandAccess(this);
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            if (!HyperPickup.requireCommandPlayer(context)) {
                return CompletableFuture.completedFuture(null);
            }
            UUID playerId = HyperPickup.resolveCommandPlayerId(context);
            HyperPickup plugin = HyperPickup.getInstance();
            // If the argument yields no value, the command reports the player's current range
            // instead of changing it.
            Float val = context.get(this.valueArg);
            if (val == null) {
                context.sendMessage(Message.raw("Current range: " + plugin.getPlayerSettings(playerId).getRange() + "x"));
                return CompletableFuture.completedFuture(null);
            }
            // Clamps to the range 1 to 25, so 40 becomes 25 and 0.5 becomes 1; the reply reads the
            // value back from the saved settings.
            val = Math.max(1.0f, Math.min(25.0f, val));
            plugin.setPlayerRange(playerId, val);
            context.sendMessage(Message.raw("Range multiplier set to " + plugin.getPlayerSettings(playerId).getRange() + "x"));
            return CompletableFuture.completedFuture(null);
        }
    }

    public static class SpeedCommand extends AbstractCommand {
        private final RequiredArg<Float> valueArg;

        public SpeedCommand() {
            super("speed", "Set your personal pickup speed");
            this.valueArg = this.withRequiredArg("value", "Pickup Speed", ArgTypes.FLOAT);
            HyperPickup.configureOpenCommandAccess(this);
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            if (!HyperPickup.requireCommandPlayer(context)) {
                return CompletableFuture.completedFuture(null);
            }
            UUID playerId = HyperPickup.resolveCommandPlayerId(context);
            HyperPickup plugin = HyperPickup.getInstance();
            Float val = context.get(this.valueArg);
            if (val == null) {
                context.sendMessage(Message.raw("Current speed: " + plugin.getPlayerSettings(playerId).getSpeed()));
                return CompletableFuture.completedFuture(null);
            }
            // Clamps to the range 0.25 to 1.5, so 2 becomes 1.5 and 0.1 becomes 0.25.
            val = Math.max(0.25f, Math.min(1.5f, val));
            plugin.setPlayerSpeed(playerId, val);
            context.sendMessage(Message.raw("Pickup speed set to " + plugin.getPlayerSettings(playerId).getSpeed()));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Server-wide toggle that needs no player sender. Unlike the personal subcommands, its
     * constructor does not call configureOpenCommandAccess, so it keeps whatever access the
     * command system gives by default.
     */
    public static class CheckInventoryCommand extends AbstractCommand {
        public CheckInventoryCommand() {
            super("checkinventory", "Toggle the server-wide inventory space check");
        }

        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // Flips the static value and persists it through setCheckInventoryFull.
            boolean newState = !checkInventoryFull;
            HyperPickup.getInstance().setCheckInventoryFull(newState);
            context.sendMessage(Message.raw("Inventory full check " + (newState ? "enabled" : "disabled")));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Also server-wide and left with the command system's default access, like
     * CheckInventoryCommand.
     */
    public static class MaxItemsCommand extends AbstractCommand {
        private final RequiredArg<Integer> valueArg;

        public MaxItemsCommand() {
            super("maxitems", "Set the server-wide max items processed per tick (0 = unlimited)");
            this.valueArg = this.withRequiredArg("value", "Max Items Per Tick", ArgTypes.INTEGER);
        }

        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            Integer val = context.get(this.valueArg);
            if (val == null) {
                context.sendMessage(Message.raw("Current max items per tick: " + (maxSimultaneousItems <= 0 ? "unlimited" : maxSimultaneousItems)));
                return CompletableFuture.completedFuture(null);
            }
            // Clamps to the range 0 to 200, so 500 becomes 200 and -3 becomes 0, which the reply
            // shows as unlimited.
            val = Math.max(0, Math.min(200, val));
            HyperPickup.getInstance().setMaxSimultaneousItems(val);
            context.sendMessage(Message.raw("Max items per tick set to " + (maxSimultaneousItems <= 0 ? "unlimited" : maxSimultaneousItems)));
            return CompletableFuture.completedFuture(null);
        }
    }

    public static class ResetCommand extends AbstractCommand {
        public ResetCommand() {
            super("reset", "Reset your personal settings to server defaults");
            HyperPickup.configureOpenCommandAccess(this);
        }

        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            if (!HyperPickup.requireCommandPlayer(context)) {
                return CompletableFuture.completedFuture(null);
            }
            UUID playerId = HyperPickup.resolveCommandPlayerId(context);
            HyperPickup plugin = HyperPickup.getInstance();
            // Resets through the store, then fetches the settings again so the reply shows the
            // values now in effect for this player.
            plugin.resetPlayerSettings(playerId);
            PlayerPickupSettings settings = plugin.getPlayerSettings(playerId);
            context.sendMessage(Message.raw("Personal HyperPickup settings reset to server defaults:"));
            context.sendMessage(Message.raw("  Enabled: " + settings.isEnabled()));
            context.sendMessage(Message.raw("  Range: " + settings.getRange() + "x"));
            context.sendMessage(Message.raw("  Speed: " + settings.getSpeed()));
            return CompletableFuture.completedFuture(null);
        }
    }
}
