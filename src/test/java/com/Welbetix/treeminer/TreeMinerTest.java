/*
 * Runs TreeMiner end to end on the stub server: each test loads the compiled plugin from
 * target/classes over an optional config.yml, joins sneaking players holding iron axes, builds a
 * trunk up x=0, z=0, breaks its bottom block and ticks, then checks standing blocks, drops, axe
 * wear, messages and the lines caught from the TreeMiner logger.
 */
package com.Welbetix.treeminer;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.ryanhamshire.GriefPrevention.GriefPrevention;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.geysermc.floodgate.api.FloodgateApi;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreeMinerTest {

    private static final String NO_PERMISSION = "§cYou don't have permission to use this command.";

    /**
     * A fresh directory per test, so each test starts with no config.yml.
     */
    @TempDir
    File plugins;

    private Server server;
    private World world;
    private final List<String> log = new ArrayList<>();

    @BeforeEach
    void newServer() {
        server = new Server(plugins);
        world  = server.world;
        // The logger is JVM-wide, so every newServer call adds another handler; after repeated
        // calls one record lands in log several times, and the checks use only contains.
        Logger.getLogger("TreeMiner").addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /**
     * Holds only while plugin.yml names the plugin TreeMiner, since the server names each data
     * folder after that name.
     */
    private Path configFile() {
        return plugins.toPath().resolve("TreeMiner/config.yml");
    }

    // Loads TreeMiner from target/classes as the server loads a jar, over this config.yml (null: the default).
    private TreeMiner load(String config) throws Exception {
        // With null nothing is written, so the tests read whatever the plugin saves on enable.
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        return (TreeMiner) server.load(new File("target/classes"));
    }

    private Player join(UUID id, String... permissions) throws Exception {
        Player player = new Player(world, "Steve", id, permissions);
        // The default config fells only for a sneaking player with an axe; see
        // rulesDecideWhetherTheTreeFalls.
        player.getInventory().setItemInMainHand(new ItemStack(IRON_AXE));
        player.setSneaking(true);
        // Join events reach only listeners registered by then.
        server.join(player);
        return player;
    }

    private Player enabledPlayer(UUID id) throws Exception {
        Player player = join(id, "treeminer.use");
        // Under the default config a new player starts disabled, so one toggle enables.
        server.dispatchCommand(player, "treeminer");
        return player;
    }

    private void trunk(int height, Material type) {
        for (int y = 0; y < height; y++) world.getBlockAt(0, y, 0).setType(type);
    }

    private void chop(Player player) throws Exception {
        // A cancelled break leaves the block standing; tick(1) then runs tasks due by the next
        // tick.
        server.breakBlock(player, world.getBlockAt(0, 0, 0));
        server.tick(1);
    }

    private long standing(Material type) {
        return world.blocks.values().stream().filter(m -> m == type).count();
    }

    private String lastMessage(Player player) {
        return player.messages.get(player.messages.size() - 1);
    }

    @Test
    void enableWritesDefaultConfigAndLogsWhatItFinds() throws Exception {
        // Neither Floodgate nor GriefPrevention is registered, so both absence lines are expected.
        load(null);
        assertTrue(Files.readString(configFile()).contains("config-version: 2"));
        assertTrue(log.contains("Floodgate not found. GeyserMC support disabled."));
        assertTrue(log.contains("GriefPrevention not found. Claim protection disabled."));
        server.stop();
        assertTrue(log.contains("TreeMiner has been disabled!"));
    }

    @Test
    void oldConfigIsMigratedKeepingItsValues() throws Exception {
        // Lacking config-version, this file is expected back at version 2 with its values kept and
        // the axe-saver keys added at their defaults.
        load("max-logs: 7\nmessages:\n  enabled: \"&bOn\"\nleaf-decay: true\n");
        // Read from disk, so this checks the saved file.
        FileConfiguration config = YamlConfiguration.loadConfiguration(new FileReader(configFile().toFile()));
        assertEquals(2, config.getInt("config-version", 0));
        assertEquals(7, config.getInt("max-logs", 0));
        assertTrue(config.getBoolean("leaf-decay", false));
        assertEquals("&bOn", config.getString("messages.enabled", null));
        assertEquals(10, config.getInt("axe-saver-timeout", 0));
        assertTrue(config.getBoolean("axe-saver", false));
        assertEquals("&cConfirmation expired. Break the log again to start over.",
                config.getString("messages.axe-saver-expired", null));
    }

    @Test
    void commandTogglesFellingForThePlayer() throws Exception {
        load(null);
        Player player = enabledPlayer(UUID.randomUUID());
        trunk(3, OAK_LOG);
        chop(player);
        assertEquals(0, standing(OAK_LOG));

        // Toggled off, the new trunk loses only the broken log.
        server.dispatchCommand(player, "treeminer");
        trunk(3, OAK_LOG);
        chop(player);
        assertEquals(2, standing(OAK_LOG));
        assertEquals(List.of("§aTreeMiner enabled!", "§cTreeMiner disabled!"), player.messages);

        Player withoutPermission = join(UUID.randomUUID());
        server.dispatchCommand(withoutPermission, "treeminer");
        // The stub console holds every permission but is no Player.
        server.dispatchCommand(server.console, "treeminer");
        assertEquals(List.of(NO_PERMISSION), withoutPermission.messages);
        assertEquals(List.of("§cThis command can only be used by players."), server.console.messages);
    }

    @Test
    void reloadRereadsConfig() throws Exception {
        load(null);
        Player player = join(UUID.randomUUID(), "treeminer.use");
        server.dispatchCommand(player, "treeminer reload");
        assertEquals(List.of(NO_PERMISSION), player.messages);

        Files.writeString(configFile(), "config-version: 2\nmessages:\n  enabled: \"&bOn\"\n");
        // The console passes the reload check; the toggle then enables the player with the reread
        // message, &bOn sent as §bOn.
        server.dispatchCommand(server.console, "treeminer reload");
        server.dispatchCommand(player, "treeminer");
        assertEquals("§bOn", lastMessage(player));
    }

    @Test
    void enabledByDefaultTurnsOnPlayersHoldingThePermission() throws Exception {
        // Joined before load, so enabling must pick up players already online, and only those
        // holding treeminer.use.
        Player online = join(UUID.randomUUID(), "treeminer.use");
        join(UUID.randomUUID());
        TreeMiner plugin = load("config-version: 2\nenabled-by-default: true\n");
        Player joining = join(UUID.randomUUID(), "treeminer.use");
        join(UUID.randomUUID());
        assertEquals(Set.of(online.getUniqueId(), joining.getUniqueId()), plugin.getEnabledPlayers());
    }

    @Test
    void fellsEveryConnectedLogWithItsDropsAndDurability() throws Exception {
        load(null);
        Player player = enabledPlayer(UUID.randomUUID());
        trunk(4, OAK_LOG);
        // (1,4,1) is diagonal to the top log, so it is felled; (2,0,0) is two blocks away and
        // stays: five logs, five drops, five points of wear.
        world.getBlockAt(1, 4, 1).setType(OAK_LOG);
        world.getBlockAt(2, 0, 0).setType(OAK_LOG);
        chop(player);
        assertEquals(1, standing(OAK_LOG));
        assertEquals(OAK_LOG, world.getBlockAt(2, 0, 0).getType());
        assertEquals(5, world.drops.size());
        assertEquals(5, player.getInventory().getItemInMainHand().getDurability());
    }

    private long leftAfterChop(String config, Material tool, boolean sneaking, Material type) throws Exception {
        // @BeforeEach ran once for the test, so each case makes its own Server and World; load
        // overwrites the shared config.yml.
        newServer();
        load("config-version: 2\n" + config);
        Player player = enabledPlayer(UUID.randomUUID());
        player.getInventory().setItemInMainHand(new ItemStack(tool));
        player.setSneaking(sneaking);
        trunk(3, type);
        chop(player);
        return standing(type);
    }

    @Test
    void rulesDecideWhetherTheTreeFalls() throws Exception {
        // Of three logs, 2 left means only the broken one went, 0 a felling, 1 that max-logs 2
        // stopped it.
        assertEquals(2, leftAfterChop("", IRON_AXE, false, OAK_LOG));
        assertEquals(0, leftAfterChop("require-sneaking: false\n", IRON_AXE, false, OAK_LOG));
        // With require-sneaking off, sneaking stops the felling.
        assertEquals(2, leftAfterChop("require-sneaking: false\n", IRON_AXE, true, OAK_LOG));
        assertEquals(2, leftAfterChop("", IRON_SHOVEL, true, OAK_LOG));
        assertEquals(0, leftAfterChop("require-axe: false\n", IRON_SHOVEL, true, OAK_LOG));
        assertEquals(1, leftAfterChop("max-logs: 2\n", IRON_AXE, true, OAK_LOG));
        assertEquals(2, leftAfterChop("", IRON_AXE, true, CRIMSON_STEM));
        // Names match regardless of case; the unknown one is only logged.
        assertEquals(0, leftAfterChop("valid-materials: [crimson_stem, NOPE]\n", IRON_AXE, true, CRIMSON_STEM));
        assertTrue(log.contains("Invalid material in config: NOPE"));
    }

    @Test
    void axeSaverWarnsThenFellsOnASecondBreakAndTheAxeBreaks() throws Exception {
        load(null);
        Player player = enabledPlayer(UUID.randomUUID());
        // 247 damage on an iron axe, whose maximum is 250, so three logs would wear it out.
        player.getInventory().getItemInMainHand().setDurability((short) 247);
        trunk(3, OAK_LOG);
        chop(player);
        // All three stand, so the first break was cancelled with a warning.
        assertEquals(3, standing(OAK_LOG));
        assertEquals("§eWarning! This tree has §f3§e logs. Break again within §f10s§e to confirm.", lastMessage(player));

        chop(player);
        assertEquals(0, standing(OAK_LOG));
        assertEquals(AIR, player.getInventory().getItemInMainHand().getType());
    }

    @Test
    void breakAfterTheWindowIsToldItExpired() throws Exception {
        load("config-version: 2\naxe-saver-timeout: 0\n");
        Player player = enabledPlayer(UUID.randomUUID());
        player.getInventory().getItemInMainHand().setDurability((short) 247);
        trunk(3, OAK_LOG);
        chop(player);
        // The sleep, not a tick, puts this break past the 0 s window.
        Thread.sleep(5);
        chop(player);
        assertEquals(3, standing(OAK_LOG));
        assertEquals("§cConfirmation expired. Break the log again to start over.", lastMessage(player));

        // The late break cleared the pending confirmation, so this one warns afresh.
        chop(player);
        assertTrue(lastMessage(player).startsWith("§eWarning!"));
    }

    @Test
    void leavesDecayAfterTheDelay() throws Exception {
        load("config-version: 2\nleaf-decay: true\nleaf-decay-delay: 20\n");
        Player player = enabledPlayer(UUID.randomUUID());
        trunk(3, OAK_LOG);
        for (int y = 3; y < 12; y++) world.getBlockAt(0, y, 0).setType(OAK_LEAVES);
        world.getBlockAt(1, 4, 0).setType(OAK_LEAVES);
        // a leaf beside another tree's log stays, and so do leaves more than 6 from the felled logs
        world.getBlockAt(2, 4, 0).setType(OAK_LEAVES);
        world.getBlockAt(3, 4, 0).setType(OAK_LOG);
        chop(player);
        assertEquals(1, standing(OAK_LOG));
        server.tick(19);
        // 20 ticks after the break (chop's 1 plus 19), all eleven leaves still stand.
        assertEquals(11, standing(OAK_LEAVES));
        server.tick(1);
        // At tick 21 seven leaves go: y 3 to 8 and (1,4,0), leaving y 9 to 11 and (2,4,0).
        assertEquals(4, standing(OAK_LEAVES));
        assertEquals(OAK_LEAVES, world.getBlockAt(2, 4, 0).getType());
        // Three logs plus seven leaves, one drop each.
        assertEquals(10, world.drops.size());
    }

    @Test
    void bedrockPlayerIsSentEveryBlockOfTheTree() throws Exception {
        // Registered before load so the plugin finds it while enabling.
        server.getPluginManager().register("floodgate", FloodgateApi.getInstance());
        load(null);
        Player player = enabledPlayer(new UUID(0, 1));
        trunk(3, OAK_LOG);
        chop(player);
        assertEquals(4, player.blockChanges.size());
        assertTrue(player.blockChanges.contains(new Location(world, 0, 2, 0)));
    }

    @Test
    void claimedPartOfTheTreeStands() throws Exception {
        GriefPrevention griefPrevention = GriefPrevention.install(server);
        load("config-version: 2\nleaf-decay: true\n");
        Player player = enabledPlayer(UUID.randomUUID());
        Player owner  = new Player(world, "Alex", UUID.randomUUID());
        // The claim covers x -5 to 5, z 1 to 5 at every height: the trunk at z=0 is outside,
        // (0,3,1) and (0,4,1) inside.
        griefPrevention.createClaim(owner, new Location(world, -5, 0, 1), new Location(world, 5, 0, 5));
        trunk(3, OAK_LOG);
        world.getBlockAt(0, 3, 1).setType(OAK_LOG);
        world.getBlockAt(0, 3, 0).setType(OAK_LEAVES);
        world.getBlockAt(0, 4, 1).setType(OAK_LEAVES);
        chop(player);
        server.tick(100);
        assertEquals(OAK_LOG, world.getBlockAt(0, 3, 1).getType());
        assertEquals(OAK_LEAVES, world.getBlockAt(0, 4, 1).getType());
        // The unclaimed trunk and its leaf at (0,3,0) are gone; only the claimed log and leaf
        // stand.
        assertEquals(1, standing(OAK_LOG));
        assertEquals(1, standing(OAK_LEAVES));
    }
}
