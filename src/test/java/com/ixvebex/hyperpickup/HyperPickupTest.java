package com.ixvebex.hyperpickup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.StandInServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Drives the plugin as the stand-in server loads it, through the same lines its console takes.
class HyperPickupTest {
    /**
     * Name-based UUID made from "alice". Settings and player-data files are looked up by it, so
     * the tests rely on the joined player alice having this same id.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("alice".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path mods;
    private final List<String> out = new ArrayList<>();
    private StandInServer server;

    /**
     * Also called inside tests as a restart: a new server over the same folder reads back the
     * files left before it. Tests write into the data and player-data folders without creating
     * them, so they rely on the load having made both.
     */
    @BeforeEach
    void start() throws Exception {
        this.server = new StandInServer(this.out::add);
        this.server.load(HyperPickupTest.class.getClassLoader(), this.mods);
    }

    @AfterEach
    void printsNoError() {
        assertTrue(this.out.stream().noneMatch(line -> line.startsWith("error")), String.join("\n", this.out));
    }

    /**
     * Returns a copy of only the lines this call added, e.g. out[3..5) when 3 lines were there and
     * 2 came. A subList view would fail once later runs add to out.
     */
    private List<String> run(String... lines) {
        int from = this.out.size();
        for (String line : lines) {
            this.server.run(line);
        }
        return List.copyOf(this.out.subList(from, this.out.size()));
    }

    /**
     * The last matching line is the newest report, and its fifth space-separated field is read as
     * x. The trailing space in the prefix stops an id from matching a longer one, and a missing
     * line fails through orElseThrow.
     */
    private static double itemX(List<String> lines, String itemId) {
        String line = lines.stream().filter(l -> l.startsWith("item " + itemId + " ")).reduce((a, b) -> b).orElseThrow();
        return Double.parseDouble(line.split(" ")[4]);
    }

    private Path data(String file) {
        return this.mods.resolve("ixvebex_HyperPickup").resolve(file);
    }

    private JsonObject json(String file) throws IOException {
        return JsonParser.parseString(Files.readString(this.data(file))).getAsJsonObject();
    }

    /**
     * The second start loads a file where Range is 3 and MaxSimultaneousItems is the decimal 7.0,
     * which must be read as the int 7. Speed is absent there, so it must keep 1.0.
     */
    @Test
    void loadsConfigFromDataFolderWithDefaultsForAbsentKeys() throws Exception {
        assertEquals(5.0f, HyperPickup.rangeMultiplier);
        Files.writeString(this.data("HyperPickup.json"), "{\"Range\": 3.0, \"MaxSimultaneousItems\": 7.0}");
        this.start();
        assertEquals(3.0f, HyperPickup.rangeMultiplier);
        assertEquals(7, HyperPickup.maxSimultaneousItems);
        assertEquals(1.0f, HyperPickup.speed);
    }

    /**
     * Alice stands at the origin with drops at x 6, 1 and 20: the first two move in, while Fiber
     * stays outside the default range. Log must close more of its 1 block than Stone of its 6,
     * e.g. Log at 0.5 (half) beats Stone at 5 (a sixth).
     */
    @Test
    void magnetPullsItemsInRangeFasterAsTheyNear() {
        List<String> lines = this.run("join alice 0 0 0", "drop Stone 1 6 0.8 0", "drop Log 1 1 0.8 0", "drop Fiber 1 20 0.8 0", "tick");
        double far = itemX(lines, "Stone");
        double near = itemX(lines, "Log");
        assertTrue(far < 6 && near < 1, String.join("\n", lines));
        assertTrue(1 - near > (6 - far) / 6);
        assertEquals(20, itemX(lines, "Fiber"));
    }

    @Test
    void commandOpensSettingsPage() {
        List<String> lines = this.run("join alice 0 0 0", "alice: /hp");
        assertTrue(lines.contains("alice opens Pages/HyperPickupUI.ui"));
        assertTrue(lines.contains("alice set #RangeSlider.Value = 5.0"));
    }

    /**
     * A Stone at x 2, near enough to be pulled when enabled, stays put while the magnet is toggled
     * off.
     */
    @Test
    void toggleTurnsPersonalMagnetOff() {
        List<String> lines = this.run("join alice 0 0 0", "alice: /hp toggle", "drop Stone 1 2 0.8 0", "tick");
        assertTrue(lines.contains("-> alice: HyperPickup disabled"));
        assertEquals(2, itemX(lines, "Stone"));
        assertEquals(List.of("-> alice: HyperPickup enabled"), this.run("alice: /hp toggle"));
    }

    /**
     * Out-of-range values are clamped, not refused: 30 gives 25.0 and 0 gives 1.0.
     */
    @Test
    void rangeIsKeptWithinBounds() {
        this.run("join alice 0 0 0");
        assertEquals(List.of("-> alice: Range multiplier set to 25.0x", "-> alice: Range multiplier set to 1.0x", "-> alice: Current range: 1.0x"),
            this.run("alice: /hp range 30", "alice: /hp range 0", "alice: /hp range"));
    }

    @Test
    void speedIsKeptWithinBounds() {
        this.run("join alice 0 0 0");
        assertEquals(List.of("-> alice: Pickup speed set to 1.5", "-> alice: Pickup speed set to 0.25", "-> alice: Current speed: 0.25"),
            this.run("alice: /hp speed 9", "alice: /hp speed 0", "alice: /hp speed"));
    }

    /**
     * After op, 500 is clamped to 200 and 0 means unlimited. That 0 is saved in the server config
     * rather than in alice's own file.
     */
    @Test
    void maxItemsIsServerWideAndNeedsPermission() throws IOException {
        this.run("join alice 0 0 0");
        assertEquals(List.of("-> alice: You do not have permission to use /maxitems."), this.run("alice: /hp maxitems 5"));
        this.run("op alice");
        assertEquals(List.of("-> alice: Max items per tick set to 200", "-> alice: Max items per tick set to unlimited"),
            this.run("alice: /hp maxitems 500", "alice: /hp maxitems 0"));
        assertEquals(0, this.json("HyperPickup.json").get("MaxSimultaneousItems").getAsInt());
    }

    @Test
    void checkInventoryIsServerWide() throws IOException {
        assertEquals(List.of("-> console: Inventory full check enabled"), this.run("/hp checkinventory"));
        assertTrue(this.json("HyperPickup.json").get("CheckInventoryFull").getAsBoolean());
    }

    /**
     * Reset also deletes the file that alice's range change had written.
     */
    @Test
    void resetRestoresServerDefaults() {
        this.run("join alice 0 0 0", "alice: /hp range 10", "alice: /hp toggle");
        assertTrue(this.run("alice: /hp reset").containsAll(List.of("-> alice:   Enabled: true", "-> alice:   Range: 5.0x")));
        assertFalse(Files.exists(this.data("player-data/" + ALICE + ".json")));
    }

    /**
     * Page events come as "ui <player> <element> [value]", and each step checks the element
     * updated in reply. The commands' clamping applies here too: slider 30 shows x25.00, and max
     * items 0 shows Unlimited.
     */
    @Test
    void settingsPageChangesSettings() {
        this.run("join alice 0 0 0", "alice: /hp");
        assertTrue(this.run("ui alice #EnabledToggle false").contains("alice set #EnabledToggleLabel.Text = Disabled"));
        assertTrue(this.run("ui alice #RangeSlider 30").contains("alice set #RangeValue.Text = x25.00"));
        assertTrue(this.run("ui alice #SpeedSlider 0.75").contains("alice set #SpeedValue.Text = 0.75"));
        assertTrue(this.run("ui alice #MaxItemsSlider 0").contains("alice set #MaxItemsValue.Text = Unlimited"));
        assertTrue(this.run("ui alice #InventoryCheckToggle true").contains("alice set #InventoryCheckToggleLabel.Text = Enabled"));
        assertTrue(this.run("ui alice #NavBlacklistBtn").contains("alice set #BlacklistSection.Visible = true"));
        assertTrue(this.run("ui alice #ResetBtn").contains("alice set #RangeValue.Text = x5.00"));
        assertEquals(List.of("alice's page closed"), this.run("ui alice #CloseBtn"));
    }

    @Test
    void blacklistRulesAreResolvedAndRefused() {
        HyperPickup plugin = HyperPickup.getInstance();
        this.run("join alice 0 0 0", "alice: /hp", "ui alice #NavBlacklistBtn", "ui alice #BlacklistAddBtn Stone");
        List<String> lines = this.run("ui alice #BlacklistAddBtn Sword");
        assertTrue(lines.containsAll(List.of("alice set #BlacklistRule1.Text = Stone", "alice set #BlacklistRule2.Text = Sword")));
        assertEquals(List.of("Stone", ".*Sword.*"), plugin.getPlayerBlacklistRules(ALICE));
        assertTrue(plugin.getPlayerSettings(ALICE).isBlacklisted("Iron_Sword"));
        assertFalse(plugin.getPlayerSettings(ALICE).isBlacklisted("Stones"));
        for (String refused : new String[] {"Sword", "["}) {
            assertTrue(this.run("ui alice #BlacklistAddBtn " + refused)
                .contains("alice set #StatusLabel.Text = Could not add rule. It may already exist or be invalid."));
        }
        assertFalse(plugin.addPlayerBlacklistRule(ALICE, "  "));
        assertTrue(this.run("ui alice #BlacklistRemoveBtn Sword").contains("alice set #StatusLabel.Text = Rule removed: Sword"));
        assertTrue(this.run("ui alice #BlacklistDeleteBtn1").contains("alice set #BlacklistSummary.Text = Active rules: 0"));
    }

    /**
     * Clearing alice's rules leaves the server rule Log as the only entry in the server config.
     */
    @Test
    void clearEmptiesOnlyThePlayersRules() throws IOException {
        HyperPickup.getInstance().addBlacklistRule("Log");
        this.run("join alice 0 0 0", "alice: /hp", "ui alice #BlacklistAddBtn Stone", "ui alice #BlacklistAddBtn Sword");
        List<String> lines = this.run("ui alice #BlacklistClearBtn");
        assertTrue(lines.containsAll(List.of("alice set #BlacklistSummary.Text = Active rules: 0", "alice set #BlacklistRow1.Visible = false")));
        assertEquals("[\"Log\"]", this.json("HyperPickup.json").get("BlacklistRules").toString());
    }

    /**
     * The range is saved at once. After the restart and join the file is deleted, yet 10.0 still
     * reads back, so it was loaded when alice joined.
     */
    @Test
    void playerSettingsAreReadBackAfterRestart() throws Exception {
        this.run("join alice 0 0 0", "alice: /hp range 10");
        assertEquals(10.0, this.json("player-data/" + ALICE + ".json").get("range").getAsDouble());
        this.run("leave alice");
        this.server.stop();
        this.start();
        this.run("join alice 0 0 0");
        Files.delete(this.data("player-data/" + ALICE + ".json"));
        assertEquals(List.of("-> alice: Current range: 10.0x"), this.run("alice: /hp range"));
    }

    /**
     * setSpeed skips the commands' saving, so leaving must write alice's file and stopping must
     * write bob's.
     */
    @Test
    void unsavedChangesAreWrittenOnDisconnectAndAtShutdown() throws IOException {
        this.run("join alice 0 0 0", "join bob 0 0 0");
        HyperPickup.getInstance().getPlayerSettings(ALICE).setSpeed(1.25f);
        HyperPickup.getInstance().getPlayerSettings(UUID.nameUUIDFromBytes("bob".getBytes(StandardCharsets.UTF_8))).setSpeed(0.5f);
        this.run("leave alice");
        assertEquals(1.25, this.json("player-data/" + ALICE + ".json").get("speed").getAsDouble());
        this.server.stop();
        try (var files = Files.list(this.data("player-data"))) {
            assertEquals(2, files.count());
        }
    }

    /**
     * The broken file gives the default range without printing an error line.
     */
    @Test
    void unreadableSettingsFileFallsBackToDefaults() throws IOException {
        Files.writeString(this.data("player-data/" + ALICE + ".json"), "{not json");
        assertTrue(this.run("join alice 0 0 0", "alice: /hp range").contains("-> alice: Current range: 5.0x"));
    }

    /**
     * Each setter saves the server config at once, and -4 max items becomes 0.0, unlimited. New
     * player bob gets these values when he resets.
     */
    @Test
    void serverDefaultsAreSavedAndGivenToNewPlayers() throws IOException {
        HyperPickup plugin = HyperPickup.getInstance();
        plugin.setRange(3);
        plugin.setSpeed(0.75);
        plugin.setEnabled(false);
        plugin.setCheckInventoryFull(true);
        plugin.setMaxSimultaneousItems(-4);
        assertEquals("{\"Range\":3.0,\"Speed\":0.75,\"Enabled\":false,\"CheckInventoryFull\":true,\"MaxSimultaneousItems\":0.0,\"BlacklistRules\":[]}",
            this.json("HyperPickup.json").toString());
        assertTrue(this.run("join bob 0 0 0", "bob: /hp reset")
            .containsAll(List.of("-> bob:   Enabled: false", "-> bob:   Range: 3.0x", "-> bob:   Speed: 0.75")));
        plugin.resetToDefaults();
        assertEquals(2.0, this.json("HyperPickup.json").get("Range").getAsDouble());
    }

    /**
     * Server rules are stored like players' ones, with Fib kept as .*Fib.* so it matches Fiber. In
     * the world, the blacklisted Stone at x 2 stays while Log is pulled. A rule can be removed by
     * its typed text or by its stored value.
     */
    @Test
    void serverBlacklistIsSavedAndGivenToNewPlayers() throws IOException {
        HyperPickup plugin = HyperPickup.getInstance();
        assertTrue(plugin.addBlacklistRule("Stone"));
        assertTrue(plugin.addBlacklistRule("Fib"));
        assertFalse(plugin.addBlacklistRule("Stone"));
        assertEquals(List.of("Stone", "Fib"), plugin.getBlacklistDisplayRules());
        assertEquals("[\"Stone\",\".*Fib.*\"]", this.json("HyperPickup.json").get("BlacklistRules").toString());
        assertTrue(HyperPickup.isItemBlacklisted("Fiber"));
        List<String> lines = this.run("join alice 0 0 0", "drop Stone 1 2 0.8 0", "drop Log 1 3 0.8 0", "tick");
        assertEquals(2, itemX(lines, "Stone"));
        assertTrue(itemX(lines, "Log") < 3);
        assertTrue(plugin.removeBlacklistRule("Fib"));
        assertTrue(plugin.removeBlacklistRuleByStoredValue("Stone"));
        assertFalse(plugin.removeBlacklistRuleByStoredValue("Stone"));
        plugin.addBlacklistRule("Log");
        plugin.clearBlacklistRules();
        assertEquals(List.of(), plugin.getBlacklistRules());
        assertFalse(HyperPickup.isItemBlacklisted("Log"));
    }

    @Test
    void skipsCrouchingPlayersAndItemsThatCannotFit() {
        List<String> lines = this.run("join alice 0 0 0", "crouch alice on", "drop Stone 1 2 0.8 0", "drop Log 1 3 0.8 0", "tick");
        assertEquals(2, itemX(lines, "Stone"));
        lines = this.run("crouch alice off", "/hp checkinventory", "give alice Stone 590", "tick");
        assertTrue(itemX(lines, "Stone") < 2);
        assertEquals(3, itemX(lines, "Log"));
    }

    /**
     * With the limit at 1, only the nearer Log at x 2 moves.
     */
    @Test
    void maxItemsPullsTheNearestFirst() {
        List<String> lines = this.run("join alice 0 0 0", "op alice", "alice: /hp maxitems 1", "drop Stone 1 4 0.8 0", "drop Log 1 2 0.8 0", "tick");
        assertEquals(4, itemX(lines, "Stone"));
        assertTrue(itemX(lines, "Log") < 2);
    }

    /**
     * The bare /hyperpickup opens a page, so the console is refused it as well.
     */
    @Test
    void consoleIsRefusedCommandsThatNeedAPlayer() {
        assertEquals(List.of("-> console: This setting can only be changed by a player.", "-> console: This command can only be run by a player."),
            this.run("/hp toggle", "/hyperpickup"));
    }
}
