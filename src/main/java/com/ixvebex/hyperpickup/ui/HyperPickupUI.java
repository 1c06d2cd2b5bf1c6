/*
 * Interactive page where a player views and changes pickup settings and an item blacklist. build
 * appends the layout, pushes current values and binds every control to an event carrying a "Type"
 * string plus any captured control values. The client sends these back, and they arrive decoded as
 * HyperPickupUIData in handleDataEvent. That method applies the change through the HyperPickup
 * singleton and updates page-local state (active section, status text, last rule input). Unless
 * the page closes or the type is unknown, it then sends a full refresh built by
 * applyCurrentValues. Blacklist rows use a fixed pool of slots, and visibleBlacklistEntries
 * remembers which rule each slot showed, so that a row's delete button maps back to a stored rule.
 */
package com.ixvebex.hyperpickup.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.ixvebex.hyperpickup.HyperPickup;
import com.ixvebex.hyperpickup.PlayerPickupSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public class HyperPickupUI extends InteractiveCustomUIPage<HyperPickupUIData> {

  /**
   * Slider bounds are enforced on the server when events arrive, whatever the client sends; for
   * example a range of 30 is stored as 25.
   */
  private static final float MIN_RANGE = 1.0f;
  private static final float MAX_RANGE = 25.0f;
  private static final float MIN_SPEED = 0.25f;
  private static final float MAX_SPEED = 1.5f;
  /**
   * Zero is allowed, and applyCurrentValues shows any value of 0 or less with the "unlimited"
   * translation.
   */
  private static final int MIN_MAX_ITEMS = 0;
  private static final int MAX_MAX_ITEMS = 200;
  /**
   * Sets the number of row slots written on each refresh and of delete-button bindings. Rules past
   * this count in sorted order get no row but still count in the summary.
   */
  private static final int MAX_BLACKLIST_ROWS = 30;

  /**
   * These fields live on the page instance, so they persist across events for as long as this page
   * is open.
   */
  private Section activeSection = Section.SETTINGS;
  private String lastRuleInput = "";
  private String statusText = "Ready.";
  /**
   * Snapshot of the rules shown in rows at the last refresh; index i is row i+1.
   */
  private final List<BlacklistEntry> visibleBlacklistEntries = new ArrayList<>();
  private final UUID playerId;

  public HyperPickupUI(PlayerRef playerRef, CustomPageLifetime customPageLifetime) {
    super(playerRef, customPageLifetime, HyperPickupUIData.CODEC);
    this.playerId = playerRef.getUuid();
  }

  @Override
  public void build(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull UICommandBuilder uiCommandBuilder,
      @Nonnull UIEventBuilder uiEventBuilder,
      @Nonnull Store<EntityStore> store) {

    uiCommandBuilder.append("Pages/HyperPickupUI.ui");
    applyCurrentValues(uiCommandBuilder);

    // Each binding sends a literal "Type" value that handleDataEvent switches on.
    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#NavSettingsBtn",
        EventData.of("Type", "ShowSettings"),
        false);
    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#NavBlacklistBtn",
        EventData.of("Type", "ShowBlacklist"),
        false);

    // Each "@" key is paired with a selector for a control property, and HyperPickupUIData decodes
    // the value under that same key.
    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.ValueChanged,
        "#EnabledToggle",
        new EventData()
            .append("Type", "ToggleEnabled")
            .append("@Enabled", "#EnabledToggle.IsChecked"),
        false);

    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.ValueChanged,
        "#InventoryCheckToggle",
        new EventData()
            .append("Type", "ToggleInventoryCheck")
            .append("@Enabled", "#InventoryCheckToggle.IsChecked"),
        false);

    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#ResetBtn",
        EventData.of("Type", "Reset"),
        false);

    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#BlacklistAddBtn",
        new EventData()
            .append("Type", "AddBlacklistRule")
            .append("@Rule", "#BlacklistInput.Value"),
        false);

    // Removal uses whatever text is typed in the input, not a selected row.
    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#BlacklistRemoveBtn",
        new EventData()
            .append("Type", "RemoveBlacklistRule")
            .append("@Rule", "#BlacklistInput.Value"),
        false);

    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.Activating,
        "#BlacklistClearBtn",
        EventData.of("Type", "ClearBlacklistRules"),
        false);

    uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseBtn",
        EventData.of("Type", "Close"), false);

    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.ValueChanged,
        "#RangeSlider",
        new EventData()
            .append("Type", "SetRange")
            .append("@Range", "#RangeSlider.Value"),
        false);

    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.ValueChanged,
        "#SpeedSlider",
        new EventData()
            .append("Type", "SetSpeed")
            .append("@Speed", "#SpeedSlider.Value"),
        false);

    uiEventBuilder.addEventBinding(
        CustomUIEventBindingType.ValueChanged,
        "#MaxItemsSlider",
        new EventData()
            .append("Type", "SetMaxItems")
            .append("@MaxItems", "#MaxItemsSlider.Value"),
        false);

    // Rows are numbered from 1 in both the selector and the event type, and parseRow converts that
    // number back to a 0-based index.
    for (int row = 1; row <= MAX_BLACKLIST_ROWS; row++) {
      uiEventBuilder.addEventBinding(
          CustomUIEventBindingType.Activating,
          "#BlacklistDeleteBtn" + row,
          EventData.of("Type", "DeleteBlacklistRule" + row),
          false);
    }
  }

  @Override
  public void handleDataEvent(
      @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
      @Nonnull HyperPickupUIData data) {
    // Events without a type, or pages without a player ID, are ignored and trigger no refresh.
    if (data.type == null || playerId == null) {
      return;
    }

    HyperPickup plugin = HyperPickup.getInstance();

    switch (data.type) {
      case "ShowSettings":
        activeSection = Section.SETTINGS;
        break;
      case "ShowBlacklist":
        activeSection = Section.BLACKLIST;
        break;
      case "ToggleEnabled":
        plugin.setPlayerEnabled(playerId, data.enabled);
        break;
      case "ToggleInventoryCheck":
        // Unlike the per-player setters, this and setMaxSimultaneousItems take no player ID. The
        // values shown for them come from static HyperPickup fields, so they are shared by all
        // players.
        plugin.setCheckInventoryFull(data.enabled);
        break;
      case "Reset":
        plugin.resetPlayerSettings(playerId);
        statusText = "Personal settings reset to server defaults.";
        break;
      case "SetRange":
        plugin.setPlayerRange(playerId, clamp(data.range, MIN_RANGE, MAX_RANGE));
        break;
      case "SetSpeed":
        plugin.setPlayerSpeed(playerId, clamp(data.speed, MIN_SPEED, MAX_SPEED));
        break;
      case "SetMaxItems":
        // The slider value arrives as a float; for example 12.6 rounds to 13, -0.4 to 0, and 250
        // clamps to 200.
        plugin.setMaxSimultaneousItems(clampInt(Math.round(data.maxItems), MIN_MAX_ITEMS, MAX_MAX_ITEMS));
        break;
      case "AddBlacklistRule":
        handleAddBlacklistRule(plugin, data.rule);
        break;
      case "RemoveBlacklistRule":
        handleRemoveBlacklistRule(plugin, data.rule);
        break;
      case "ClearBlacklistRules":
        plugin.clearPlayerBlacklistRules(playerId);
        statusText = "Blacklist cleared.";
        break;
      case "Close":
        // Returns instead of breaking, so no update is sent to a closed page.
        this.close();
        return;
      default:
        // Any other type that does not name a row delete is dropped without a refresh.
        if (!data.type.startsWith("DeleteBlacklistRule")) {
          return;
        }
        handleDeleteVisibleRule(plugin, data.type);
        break;
    }

    // Every handled event resends all values, which also rebuilds the row snapshot used by the
    // next delete.
    UICommandBuilder uiCommandBuilder = new UICommandBuilder();
    applyCurrentValues(uiCommandBuilder);
    this.sendUpdate(uiCommandBuilder, false);
  }

  private void applyCurrentValues(UICommandBuilder uiCommandBuilder) {
    HyperPickup plugin = HyperPickup.getInstance();
    PlayerPickupSettings settings = plugin.getPlayerSettings(playerId);

    uiCommandBuilder.set("#EnabledToggle.IsChecked", settings.isEnabled());
    uiCommandBuilder.set("#EnabledToggleLabel.Text",
        settings.isEnabled() ? Message.translation("server.hyperpickup.ui.state.enabled") : Message.translation("server.hyperpickup.ui.state.disabled"));

    uiCommandBuilder.set("#RangeSlider.Value", settings.getRange());
    uiCommandBuilder.set("#SpeedSlider.Value", settings.getSpeed());
    uiCommandBuilder.set("#MaxItemsSlider.Value", HyperPickup.maxSimultaneousItems);

    // Formatting uses the default locale; for example a range of 5.5 shows as "x5.50", and in some
    // locales the separator is a comma.
    uiCommandBuilder.set("#RangeValue.Text", String.format("x%.2f", settings.getRange()));
    uiCommandBuilder.set("#SpeedValue.Text", String.format("%.2f", settings.getSpeed()));
    if (HyperPickup.maxSimultaneousItems <= 0) {
      uiCommandBuilder.set("#MaxItemsValue.Text", Message.translation("server.hyperpickup.ui.maxitems.unlimited"));
    } else {
      uiCommandBuilder.set("#MaxItemsValue.Text", Integer.toString(HyperPickup.maxSimultaneousItems));
    }
    uiCommandBuilder.set("#InventoryCheckToggle.IsChecked", HyperPickup.checkInventoryFull);
    uiCommandBuilder.set("#InventoryCheckToggleLabel.Text",
        HyperPickup.checkInventoryFull ? Message.translation("server.hyperpickup.ui.state.enabled") : Message.translation("server.hyperpickup.ui.state.disabled"));

    // Exactly one section is visible, and its nav button gets the lighter background.
    boolean onSettings = activeSection == Section.SETTINGS;
    uiCommandBuilder.set("#SettingsSection.Visible", onSettings);
    uiCommandBuilder.set("#BlacklistSection.Visible", !onSettings);
    uiCommandBuilder.set("#NavSettingsBtn.Background", onSettings ? "#244157" : "#12202d");
    uiCommandBuilder.set("#NavBlacklistBtn.Background", !onSettings ? "#244157" : "#12202d");

    // After an add or remove, the input shows the trimmed text that was used.
    uiCommandBuilder.set("#BlacklistInput.Value", lastRuleInput);
    uiCommandBuilder.set("#BlacklistSummary.Text",
        "Active rules: " + plugin.getPlayerBlacklistRules(playerId).size());
    uiCommandBuilder.set("#StatusLabel.Text", statusText);

    // Runs last, so the snapshot matches the rows in this same update.
    applyBlacklistRows(uiCommandBuilder, plugin, playerId);
  }

  private void handleAddBlacklistRule(@Nonnull HyperPickup plugin, String rawRule) {
    String normalized = normalizeRule(rawRule);
    // A blank or whitespace-only input only sets a prompt and leaves lastRuleInput unchanged.
    if (normalized.isEmpty()) {
      statusText = "Enter an item ID or pattern first.";
      return;
    }

    boolean added = plugin.addPlayerBlacklistRule(playerId, normalized);
    if (added) {
      statusText = "Rule added: " + normalized;
    } else {
      statusText = "Could not add rule. It may already exist or be invalid.";
    }
    // Kept even when the add fails, so the player can edit the rejected text.
    lastRuleInput = normalized;
  }

  private void handleRemoveBlacklistRule(@Nonnull HyperPickup plugin, String rawRule) {
    String normalized = normalizeRule(rawRule);
    if (normalized.isEmpty()) {
      statusText = "Enter an item ID or pattern to remove.";
      return;
    }

    boolean removed = plugin.removePlayerBlacklistRule(playerId, normalized);
    if (removed) {
      statusText = "Rule removed: " + normalized;
    } else {
      statusText = "Rule not found.";
    }
    lastRuleInput = normalized;
  }

  private void handleDeleteVisibleRule(@Nonnull HyperPickup plugin, @Nonnull String type) {
    // For example, "DeleteBlacklistRule3" becomes index 2, which refers to the third row sent in
    // the last refresh.
    int index = parseRow(type, "DeleteBlacklistRule");
    BlacklistEntry entry = getVisibleEntry(index);
    if (entry == null) {
      statusText = "The selected rule is no longer available.";
      return;
    }

    // Removes by the stored form, not the displayed text, so the lookup matches how the rule is
    // kept. This can still fail if the rule changed elsewhere after that refresh.
    boolean removed = plugin.removePlayerBlacklistRuleByStoredValue(playerId, entry.storedRule);
    if (removed) {
      statusText = "Rule removed: " + entry.displayRule;
      lastRuleInput = entry.displayRule;
    } else {
      statusText = "Could not remove the selected rule.";
    }
  }

  private void applyBlacklistRows(
      @Nonnull UICommandBuilder uiCommandBuilder,
      @Nonnull HyperPickup plugin,
      UUID playerId) {
    List<BlacklistEntry> entries = collectBlacklistEntries(plugin, playerId);
    // The snapshot is rebuilt from scratch, so rows always refer to the current rule list.
    visibleBlacklistEntries.clear();

    int max = Math.min(MAX_BLACKLIST_ROWS, entries.size());
    for (int i = 0; i < max; i++) {
      visibleBlacklistEntries.add(entries.get(i));
    }

    for (int row = 0; row < MAX_BLACKLIST_ROWS; row++) {
      String suffix = Integer.toString(row + 1);
      BlacklistEntry entry = row < visibleBlacklistEntries.size() ? visibleBlacklistEntries.get(row) : null;

      // Unused slots are hidden and their text blanked, so rules from a longer earlier list do not
      // remain on screen.
      if (entry == null) {
        uiCommandBuilder.set("#BlacklistRow" + suffix + ".Visible", false);
        uiCommandBuilder.set("#BlacklistRule" + suffix + ".Text", "");
        continue;
      }

      uiCommandBuilder.set("#BlacklistRow" + suffix + ".Visible", true);
      uiCommandBuilder.set("#BlacklistRule" + suffix + ".Text", entry.displayRule);
    }
  }

  /**
   * Pairs the stored and display lists by index, stops at the shorter one, and sorts by display
   * text ignoring case; for example "stone", "Apple", "banana" becomes Apple, banana, stone.
   */
  private List<BlacklistEntry> collectBlacklistEntries(@Nonnull HyperPickup plugin, UUID playerId) {
    List<String> storedRules = plugin.getPlayerBlacklistRules(playerId);
    List<String> displayRules = plugin.getPlayerBlacklistDisplayRules(playerId);
    List<BlacklistEntry> entries = new ArrayList<>();

    int max = Math.min(storedRules.size(), displayRules.size());
    for (int i = 0; i < max; i++) {
      entries.add(new BlacklistEntry(storedRules.get(i), displayRules.get(i)));
    }

    entries.sort(Comparator.comparing(entry -> entry.displayRule, String.CASE_INSENSITIVE_ORDER));
    return entries;
  }

  /**
   * Turns the 1-based suffix into a 0-based index; "DeleteBlacklistRule12" gives 11. An empty or
   * non-numeric suffix gives -1, and getVisibleEntry rejects any out-of-range result.
   */
  private int parseRow(@Nonnull String type, @Nonnull String prefix) {
    try {
      return Integer.parseInt(type.substring(prefix.length())) - 1;
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  private BlacklistEntry getVisibleEntry(int index) {
    if (index < 0 || index >= visibleBlacklistEntries.size()) {
      return null;
    }
    return visibleBlacklistEntries.get(index);
  }

  /**
   * Only trims surrounding whitespace; case and inner spaces are kept.
   */
  private String normalizeRule(String rawRule) {
    if (rawRule == null) {
      return "";
    }
    return rawRule.trim();
  }

  /**
   * A NaN value fails both comparisons and is returned unchanged.
   */
  private static float clamp(float value, float min, float max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }

  private static int clampInt(int value, int min, int max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }

  private enum Section {
    SETTINGS,
    BLACKLIST
  }

  /**
   * storedRule is what removal is keyed on, and displayRule is what rows show and what sorting
   * uses.
   */
  private static final class BlacklistEntry {
    private final String storedRule;
    private final String displayRule;

    private BlacklistEntry(@Nonnull String storedRule, @Nonnull String displayRule) {
      this.storedRule = storedRule;
      this.displayRule = displayRule;
    }
  }
}
