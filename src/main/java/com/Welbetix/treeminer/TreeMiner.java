/*
 * Fells a whole tree when an enabled player breaks one log, under configurable conditions. On
 * enable, the config file is migrated to the current version, the settings are loaded into fields,
 * the optional Floodgate and GriefPrevention hooks are detected, and the listener is registered. A
 * qualifying break is cancelled and handed to a next-tick task. In that task collectTree gathers
 * the connected logs by breadth-first search, and breakTree removes them, drops their items,
 * charges tool durability and can schedule removal of nearby leaves. The axe-saver keeps
 * per-player deadlines in pendingConfirmations, so a tree that would use up the held tool needs a
 * second break within the timeout. enabledPlayers is shared with the command executor through
 * getEnabledPlayers.
 */
package com.Welbetix.treeminer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Serves as both the plugin main class and the event listener, and onEnable registers it against
 * itself.
 */
public class TreeMiner extends JavaPlugin implements Listener {

    /**
     * A config whose config-version is below this is migrated and then stamped with this number; a
     * missing key counts as version 1.
     */
    private static final int CURRENT_CONFIG_VERSION = 2;
    // Minecraft keeps no leaf more than 6 blocks from a log
    private static final int LEAF_RANGE = 6;

    /**
     * Each call to loadConfig overwrites these setting fields, so later breaks use the newly read
     * values.
     */
    private boolean requirePermission;
    private boolean requireSneaking;
    private boolean requireAxe;
    private boolean durabilityLoss;
    /**
     * collectTree stops once its set reaches this size, so a tree never yields more than maxLogs
     * blocks; zero or a negative value collects nothing.
     */
    private int maxLogs;
    private boolean enabledByDefault;
    private boolean leafDecay;
    /**
     * Given in server ticks to runTaskLater; the default 100 is five seconds at the nominal 20
     * ticks per second.
     */
    private int leafDecayDelay;
    private boolean axeSaver;
    /**
     * Given in seconds and turned into a millisecond deadline; 10 becomes now + 10000 ms.
     */
    private int axeSaverTimeout;

    /**
     * The built-in log and wood types plus any extras from valid-materials; isLog consults only
     * this set.
     */
    private Set<Material> validMaterials;
    private Set<Material> validLeafMaterials;
    /**
     * Held in memory only and recreated in onEnable, so enabled players are not kept across
     * restarts.
     */
    private Set<UUID> enabledPlayers;
    /**
     * Raw message templates with '&' colour codes; getMessage translates them on each lookup.
     */
    private Map<String, String> messages;

    /**
     * Maps a player UUID to the epoch-millisecond deadline for confirming a risky felling. An
     * entry is removed when its expiry is reported, when the player confirms, or when a later
     * break needs no warning.
     */
    private final Map<UUID, Long> pendingConfirmations = new HashMap<>();

    private boolean floodgateEnabled = false;

    private boolean griefPreventionEnabled = false;
    /**
     * The GriefPrevention singleton and its allowBuild method, both found by reflection;
     * gpCanBreak consults claims only when these and the flag are all set.
     */
    private Object gpInstance = null;
    private Method gpAllowBuild = null;

    /**
     * Built by name matching against the running server's Material enum, so it holds only the
     * constants that exist there. For example, OAK_LOG and STRIPPED_OAK_LOG both end in _LOG.
     */
    private static final Set<Material> DEFAULT_LOG_MATERIALS = new HashSet<>();

    static {
        for (Material m : Material.values()) {
            String name = m.name();
            if (name.endsWith("_LOG") || name.endsWith("_WOOD")
                    || name.equals("LOG") || name.equals("WOOD")) {
                DEFAULT_LOG_MATERIALS.add(m);
            }
        }
    }

    /**
     * Leaf types are matched the same way; OAK_LEAVES matches by its _LEAVES suffix.
     */
    private static final Set<Material> DEFAULT_LEAF_MATERIALS = new HashSet<>();

    static {
        for (Material m : Material.values()) {
            String name = m.name();
            if (name.endsWith("_LEAVES") || name.equals("LEAVES")) {
                DEFAULT_LEAF_MATERIALS.add(m);
            }
        }
    }

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled file only when none exists. Migration runs before
        // loadConfig so that any keys it adds are read in the same startup.
        saveDefaultConfig();
        migrateConfig();
        loadConfig();
        // The set must exist before registerEvents, because onPlayerJoin adds to it.
        enabledPlayers = new HashSet<>();

        if (getServer().getPluginManager().getPlugin("floodgate") != null) {
            floodgateEnabled = true;
            getLogger().info("Floodgate detected! GeyserMC (Bedrock) support enabled.");
        } else {
            getLogger().info("Floodgate not found. GeyserMC support disabled.");
        }

        initGriefPrevention();

        getServer().getPluginManager().registerEvents(this, this);
        getCommand("treeminer").setExecutor(new TreeMinerCommand(this));

        // Players already online fire no join event, so they are enabled here under the same
        // permission rule that onPlayerJoin applies.
        if (enabledByDefault) {
            for (Player p : getServer().getOnlinePlayers()) {
                if (requirePermission && !p.hasPermission("treeminer.use")) continue;
                enabledPlayers.add(p.getUniqueId());
            }
        }

        getLogger().info("TreeMiner has been enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("TreeMiner has been disabled!");
    }

    /**
     * Detects GriefPrevention via reflection so we avoid a compile-time hard dependency.
     * If found, we can call allowBuild() to check whether a player may break a claimed block.
     */
    private void initGriefPrevention() {
        if (getServer().getPluginManager().getPlugin("GriefPrevention") == null) {
            getLogger().info("GriefPrevention not found. Claim protection disabled.");
            return;
        }
        try {
            // If any reflective step throws, the flag stays false and gpCanBreak allows every
            // block.
            Class<?> gpClass = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention");
            Field instanceField = gpClass.getField("instance");
            // A static field is read by passing null as the target.
            gpInstance = instanceField.get(null);
            // allowBuild(Player, Location) -> String: returns null if allowed, error msg if denied
            gpAllowBuild = gpClass.getMethod("allowBuild", Player.class, Location.class);
            griefPreventionEnabled = true;
            getLogger().info("GriefPrevention detected! Claim protection enabled.");
        } catch (Exception e) {
            getLogger().warning("GriefPrevention found but integration failed: " + e.getMessage() + ". Claim protection disabled.");
        }
    }

    /**
     * Returns true if GriefPrevention allows the player to build at the block's location.
     * Returns true if GriefPrevention is not installed; returns false if the check fails.
     */
    private boolean gpCanBreak(Player player, Block block) {
        if (!griefPreventionEnabled || gpInstance == null || gpAllowBuild == null) return true;
        try {
            Object result = gpAllowBuild.invoke(gpInstance, player, block.getLocation());
            // null means allowed; any string means a denial message
            return result == null;
        } catch (Exception e) {
            // A failed invocation denies the block, so breakTree skips it rather than breaking
            // inside a claim it could not check.
            return false;
        }
    }

    /**
     * Edits config.yml as text instead of re-saving it through YAML. The user's existing lines and
     * comments stay in place; only missing leaf keys are inserted and the config-version line is
     * rewritten.
     */
    private void migrateConfig() {
        // Reloads so that getConfig reflects the file on disk, including one just written by
        // saveDefaultConfig.
        reloadConfig();
        int version = getConfig().getInt("config-version", 1);
        if (version >= CURRENT_CONFIG_VERSION) return;

        getLogger().info("Migrating config from version " + version + " to " + CURRENT_CONFIG_VERSION + "...");
        try {
            File configFile = new File(getDataFolder(), "config.yml");
            String existing = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);

            InputStream jarStream = getResource("config.yml");
            if (jarStream == null) {
                getLogger().warning("Could not find default config.yml in jar — skipping migration.");
                return;
            }
            String jarConfig = new String(jarStream.readAllBytes(), StandardCharsets.UTF_8);

            YamlConfiguration existingYaml = YamlConfiguration.loadConfiguration(new StringReader(existing));
            YamlConfiguration defaultYaml  = YamlConfiguration.loadConfiguration(new StringReader(jarConfig));

            List<String[]> missing = new ArrayList<>();
            // getKeys(true) returns dotted paths at every depth, such as "messages" and
            // "messages.enabled". Sections are skipped, so only leaf values are compared with the
            // user's file.
            for (String key : defaultYaml.getKeys(true)) {
                if (defaultYaml.isConfigurationSection(key)) continue;
                if (existingYaml.contains(key)) continue;
                Object val = defaultYaml.get(key);
                // Strings are wrapped in double quotes so YAML reads them back as strings; other
                // values such as true or 100 are written through String.valueOf.
                String strVal = (val instanceof String) ? "\"" + val + "\"" : String.valueOf(val);
                missing.add(new String[]{key, strVal});
                getLogger().info("Adding missing key: " + key + " = " + strVal);
            }

            if (!missing.isEmpty()) {
                String working = existing;
                // A trailing newline guarantees that injected or appended text starts on its own
                // line.
                if (!working.endsWith("\n")) working += "\n";

                Map<String, List<String[]>> bySection = new LinkedHashMap<>();
                List<String[]> topLevel = new ArrayList<>();

                for (String[] entry : missing) {
                    String key = entry[0];
                    // Groups each key by its first path segment, so "messages.axe-saver-expired"
                    // goes under "messages" and a plain key like "leaf-decay" stays top-level.
                    String[] parts = key.split("\\.");
                    if (parts.length == 1) {
                        topLevel.add(entry);
                    } else {
                        String section = parts[0];
                        bySection.computeIfAbsent(section, k -> new ArrayList<>()).add(entry);
                    }
                }

                for (Map.Entry<String, List<String[]>> e : bySection.entrySet()) {
                    String section = e.getKey();
                    List<String[]> entries = e.getValue();

                    // If the section already exists in the user's file, its missing keys are
                    // injected inside it. Otherwise the section header and its entries are queued
                    // for the appended tail.
                    if (existingYaml.isConfigurationSection(section)) {
                        // (?m) lets ^ match at every line start, and Pattern.quote makes the
                        // section name match literally.
                        Pattern sectionPat = Pattern.compile("(?m)^" + Pattern.quote(section) + ":");
                        Matcher m = sectionPat.matcher(working);
                        if (m.find()) {
                            int sectionStart = m.end();
                            // The section ends at the next unindented key, meaning a line starting
                            // with a letter; if there is none, insertion goes at the end of the
                            // text.
                            Pattern nextTopLevel = Pattern.compile("(?m)^[a-zA-Z][a-zA-Z0-9_-]*:");
                            Matcher m2 = nextTopLevel.matcher(working);
                            int insertAt = working.length();
                            while (m2.find()) {
                                // Skipping matches at or before sectionStart skips the section's
                                // own header line.
                                if (m2.start() > sectionStart) {
                                    insertAt = m2.start();
                                    break;
                                }
                            }
                            StringBuilder inject = new StringBuilder();
                            for (String[] entry : entries) {
                                String leafKey = entry[0].substring(section.length() + 1);
                                // Writes one level of two-space indent, so "messages.enabled"
                                // becomes the line `  enabled: "..."`.
                                inject.append("  ").append(leafKey).append(": ").append(entry[1]).append("\n");
                            }
                            working = working.substring(0, insertAt) + inject + working.substring(insertAt);
                        }
                    } else {
                        // A null value marks a section header line, and the section's dotted
                        // entries follow so the tail writes the header and then its indented
                        // children.
                        topLevel.add(new String[]{section, null});
                        for (String[] entry : entries) topLevel.add(entry);
                    }
                }

                StringBuilder tail = new StringBuilder();
                tail.append("\n# Added by config migration v").append(CURRENT_CONFIG_VERSION).append("\n");
                for (String[] entry : topLevel) {
                    String key = entry[0];
                    String val = entry[1];
                    String[] parts = key.split("\\.");
                    // Three shapes: a bare header ("messages:"), an indented child of the header
                    // just written, or a plain top-level key with its value.
                    if (parts.length == 1 && val == null) {
                        tail.append(key).append(":\n");
                    } else if (parts.length > 1) {
                        String leafKey = key.substring(parts[0].length() + 1);
                        tail.append("  ").append(leafKey).append(": ").append(val).append("\n");
                    } else {
                        tail.append(key).append(": ").append(val).append("\n");
                    }
                }
                // The marker comment and tail are appended only when something actually goes to
                // the end of the file.
                if (!topLevel.isEmpty()) working += tail.toString();

                // Rewrites every config-version line to the current number, and appends the key
                // when the file had none.
                String updated = working.replaceAll("(?m)^config-version:.*$", "config-version: " + CURRENT_CONFIG_VERSION);
                if (!updated.contains("config-version:")) updated += "config-version: " + CURRENT_CONFIG_VERSION + "\n";
                Files.write(configFile.toPath(), updated.getBytes(StandardCharsets.UTF_8));

            } else {
                String updated = existing.replaceAll("(?m)^config-version:.*$", "config-version: " + CURRENT_CONFIG_VERSION);
                if (!updated.contains("config-version:")) updated += "config-version: " + CURRENT_CONFIG_VERSION + "\n";
                Files.write(configFile.toPath(), updated.getBytes(StandardCharsets.UTF_8));
            }

            // Refreshes the in-memory config so loadConfig reads the migrated file.
            reloadConfig();
            getLogger().info("Config migration complete.");

        } catch (IOException e) {
            // On an I/O failure only a message is logged, and loadConfig continues with whatever
            // is on disk.
            getLogger().severe("Failed to migrate config: " + e.getMessage());
        }
    }

    /**
     * Defaults in these getters apply when a key is absent. valid-materials entries are uppercased
     * ("oak_log" becomes OAK_LOG); unknown names are logged and skipped. Entries can only add to
     * the built-in log set, never remove from it.
     */
    public void loadConfig() {
        reloadConfig();
        FileConfiguration config = getConfig();

        requirePermission = config.getBoolean("require-permission", true);
        requireSneaking   = config.getBoolean("require-sneaking", true);
        requireAxe        = config.getBoolean("require-axe", true);
        durabilityLoss    = config.getBoolean("durability-loss", true);
        maxLogs           = config.getInt("max-logs", 100);
        enabledByDefault  = config.getBoolean("enabled-by-default", false);
        leafDecay         = config.getBoolean("leaf-decay", false);
        leafDecayDelay    = config.getInt("leaf-decay-delay", 100);
        axeSaver          = config.getBoolean("axe-saver", true);
        axeSaverTimeout   = config.getInt("axe-saver-timeout", 10);

        validMaterials = new HashSet<>(DEFAULT_LOG_MATERIALS);
        for (String mat : config.getStringList("valid-materials")) {
            try { validMaterials.add(Material.valueOf(mat.toUpperCase())); }
            catch (IllegalArgumentException e) {
                getLogger().warning("Invalid material in config: " + mat);
            }
        }

        // The leaf set is built only from the built-in list; no config key changes it.
        validLeafMaterials = new HashSet<>(DEFAULT_LEAF_MATERIALS);

        messages = new HashMap<>();
        // The {count} and {timeout} placeholders in the axe-saver warning are filled in by
        // onBlockBreak.
        messages.put("enabled",          config.getString("messages.enabled",          "&aTreeMiner enabled!"));
        messages.put("disabled",         config.getString("messages.disabled",         "&cTreeMiner disabled!"));
        messages.put("no-permission",    config.getString("messages.no-permission",    "&cYou don't have permission to use this command."));
        messages.put("player-only",      config.getString("messages.player-only",      "&cThis command can only be used by players."));
        messages.put("axe-saver-warning", config.getString("messages.axe-saver-warning",
                "&eWarning! This tree has &f{count}&e logs. Break again within &f{timeout}s&e to confirm."));
        messages.put("axe-saver-expired", config.getString("messages.axe-saver-expired",
                "&cConfirmation expired. Break the log again to start over."));
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabledByDefault) return;
        Player player = event.getPlayer();
        if (requirePermission && !player.hasPermission("treeminer.use")) return;
        enabledPlayers.add(player.getUniqueId());
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block   = event.getBlock();

        // Permission is checked again on every break, so losing treeminer.use stops felling even
        // if the player is still in enabledPlayers.
        if (!enabledPlayers.contains(player.getUniqueId())) return;
        if (!isLog(block.getType())) return;
        if (requirePermission && !player.hasPermission("treeminer.use")) return;

        boolean bedrock = isBedrockPlayer(player);

        if (requireSneaking) {
            // require-sneaking: true  → must be sneaking
            // require-sneaking: false → must NOT be sneaking
            if (!player.isSneaking()) return;
        } else {
            if (player.isSneaking()) return;
        }

        // Only the main hand is checked. With requireAxe off, any item or an empty hand passes;
        // air has no durability, so the durability steps are skipped.
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (requireAxe && !isAxe(tool.getType())) return;

        // ── Axe-saver ───────────────────────────────────────────────────────
        if (axeSaver && durabilityLoss && tool.getType().getMaxDurability() > 0) {
            final UUID uid = player.getUniqueId();

            Long expiry = pendingConfirmations.get(uid);

            // An expired deadline only consumes this break: the block stays, the player is told,
            // and the next break starts a fresh check.
            if (expiry != null && System.currentTimeMillis() > expiry) {
                pendingConfirmations.remove(uid);
                event.setCancelled(true);
                // Re-sends the unchanged block to Bedrock clients so their view matches the server
                // after the cancel.
                if (bedrock) player.sendBlockChange(block.getLocation(), block.getBlockData());
                player.sendMessage(getMessage("axe-saver-expired"));
                return;
            }

            // Expired entries already returned above, so in practice this branch runs when no
            // confirmation is pending.
            if (expiry == null || System.currentTimeMillis() > expiry) {
                // no pending confirmation → cancel, then break or warn depending on tree size
                event.setCancelled(true);
                if (bedrock) player.sendBlockChange(block.getLocation(), block.getBlockData());

                // The tree is measured in a next-tick task, after the cancelled break has settled.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        int    count  = estimateTreeSize(block);
                        // Tool survives only if durability left is greater than the tree size.
                        // getDurability() = damage taken, so remaining = maxDurability - getDurability().
                        // If tree needs exactly all remaining uses, warn so player knows next break ends it.
                        if (count <= 1) {
                            pendingConfirmations.remove(uid);
                            breakTree(player, block, tool, bedrock);
                            return;
                        }
                        short damage    = tool.getDurability();
                        int   remaining = tool.getType().getMaxDurability() - damage;
                        // Example: an axe with max durability 1561 and 1500 damage has 61 uses
                        // left. A 40-log tree is felled at once, while a tree of 61 or more logs
                        // triggers the warning. Because count is capped at maxLogs, a maxLogs
                        // below the remaining uses never warns.
                        if (count < remaining) {
                            // tool will survive with room to spare — no warning needed
                            pendingConfirmations.remove(uid);
                            breakTree(player, block, tool, bedrock);
                            return;
                        }
                        // The next break within the window skips this block and goes straight to
                        // the ordinary felling path below.
                        pendingConfirmations.put(uid, System.currentTimeMillis() + axeSaverTimeout * 1000L);
                        String msg = getMessage("axe-saver-warning")
                                .replace("{count}",   String.valueOf(count))
                                .replace("{timeout}", String.valueOf(axeSaverTimeout));
                        player.sendMessage(msg);
                    }
                }.runTask(this);
                return;
            }
            // second break within window → proceed
            pendingConfirmations.remove(uid);
        }
        // ── End axe-saver ───────────────────────────────────────────────────

        event.setCancelled(true);
        // The vanilla break is cancelled so the starting log is removed by breakTree with the
        // others and counted once in its damage total.
        if (bedrock) player.sendBlockChange(block.getLocation(), block.getBlockData());

        new BukkitRunnable() {
            @Override
            public void run() {
                breakTree(player, block, tool, bedrock);
            }
        }.runTask(this);
    }

    /**
     * Breadth-first search over all 26 neighbours, so logs touching only at edges or corners are
     * joined. A block can be queued more than once, but the contains check on poll skips repeats.
     * If the start block is not a valid log, the result is empty.
     */
    private Set<Block> collectTree(Block startBlock) {
        Set<Block>      logs  = new HashSet<>();
        Queue<Block>    queue = new LinkedList<>();
        queue.add(startBlock);

        while (!queue.isEmpty() && logs.size() < maxLogs) {
            Block current = queue.poll();
            if (logs.contains(current) || !isLog(current.getType())) continue;
            logs.add(current);
            for (int x = -1; x <= 1; x++)
                for (int y = -1; y <= 1; y++)
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) continue;
                        Block adj = current.getRelative(x, y, z);
                        if (isLog(adj.getType()) && !logs.contains(adj)) queue.add(adj);
                    }
        }
        return logs;
    }

    /**
     * Runs the same search breakTree uses, so the warning count matches what would be felled if
     * the world does not change in between.
     */
    private int estimateTreeSize(Block startBlock) {
        return collectTree(startBlock).size();
    }

    private void breakTree(Player player, Block startBlock, ItemStack tool, boolean bedrock) {
        Set<Block> blocksToBreak = collectTree(startBlock);

        // Sends Bedrock clients the current state of every collected log before the blocks change.
        if (bedrock) {
            for (Block block : blocksToBreak) {
                player.sendBlockChange(block.getLocation(), block.getBlockData());
            }
        }

        Set<Block> nearbyLeaves = new HashSet<>();
        if (leafDecay) {
            Queue<Block> leafQueue = new LinkedList<>();
            // Seeds are leaves touching any felled log but no other log; a leaf that also touches
            // another log is treated as part of that other tree.
            for (Block log : blocksToBreak) {
                for (int x = -1; x <= 1; x++)
                    for (int y = -1; y <= 1; y++)
                        for (int z = -1; z <= 1; z++) {
                            if (x == 0 && y == 0 && z == 0) continue;
                            Block adj = log.getRelative(x, y, z);
                            if (validLeafMaterials.contains(adj.getType()) && !nearbyLeaves.contains(adj) && !besideOtherLog(adj, blocksToBreak)) {
                                nearbyLeaves.add(adj);
                                leafQueue.add(adj);
                            }
                        }
            }
            // layerLeft counts the unprocessed nodes of the current layer, and depth rises when it
            // reaches zero. Seeds are depth 1, and the loop expands layers until depth reaches
            // LEAF_RANGE, so leaves up to six steps out are gathered. For example, 4 seeds give
            // layerLeft 4; after 4 polls depth becomes 2 and layerLeft becomes the number of newly
            // queued leaves.
            int depth = 1, layerLeft = leafQueue.size();
            while (!leafQueue.isEmpty() && depth < LEAF_RANGE) {
                Block current = leafQueue.poll();
                for (int x = -1; x <= 1; x++)
                    for (int y = -1; y <= 1; y++)
                        for (int z = -1; z <= 1; z++) {
                            if (x == 0 && y == 0 && z == 0) continue;
                            Block adj = current.getRelative(x, y, z);
                            if (validLeafMaterials.contains(adj.getType()) && !nearbyLeaves.contains(adj) && !besideOtherLog(adj, blocksToBreak)) {
                                nearbyLeaves.add(adj);
                                leafQueue.add(adj);
                            }
                        }
                if (--layerLeft == 0) { depth++; layerLeft = leafQueue.size(); }
            }
        }

        // Counts only blocks actually broken, so logs skipped for claims cost no durability.
        int damage = 0;
        for (Block block : blocksToBreak) {
            // Respect GriefPrevention claims
            if (!gpCanBreak(player, block)) continue;

            // Drops are read before the block becomes air, because air yields no drops.
            Collection<ItemStack> drops = block.getDrops(tool);
            block.setType(Material.AIR);
            for (ItemStack drop : drops)
                player.getWorld().dropItemNaturally(block.getLocation(), drop);
            damage++;
        }

        if (durabilityLoss && tool.getType().getMaxDurability() > 0) {
            // Clamps the damage to the uses left. With max 250, damage taken 240 and 30 logs, only
            // 10 is applied, which reaches 250.
            short damageToApply = (short) Math.min(damage, tool.getType().getMaxDurability() - tool.getDurability());
            short newDurability = (short) (tool.getDurability() + damageToApply);
            // Reaching the maximum means the tool breaks, so the main hand is emptied.
            if (newDurability >= tool.getType().getMaxDurability())
                player.getInventory().setItemInMainHand(null);
            else
                tool.setDurability(newDurability);
        }

        if (leafDecay && !nearbyLeaves.isEmpty()) {
            // Runs after leafDecayDelay ticks and re-checks each block's type, so leaves broken or
            // replaced in the meantime are left alone.
            new BukkitRunnable() {
                @Override
                public void run() {
                    for (Block leaf : nearbyLeaves) {
                        // Respect GriefPrevention claims for leaf decay too
                        if (validLeafMaterials.contains(leaf.getType()) && gpCanBreak(player, leaf)) {
                            Collection<ItemStack> leafDrops = leaf.getDrops(tool);
                            leaf.setType(Material.AIR);
                            for (ItemStack drop : leafDrops)
                                player.getWorld().dropItemNaturally(leaf.getLocation(), drop);
                        }
                    }
                }
            }.runTaskLater(this, leafDecayDelay);
        }
    }

    public boolean isBedrockPlayer(Player player) {
        if (!floodgateEnabled) return false;
        try {
            // Any exception from the Floodgate API makes the player count as a Java player.
            return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
        } catch (Exception e) { return false; }
    }

    private boolean isLog(Material material) {
        return validMaterials.contains(material);
    }

    // a leaf beside a log that is not felled belongs to another tree
    private boolean besideOtherLog(Block leaf, Set<Block> felled) {
        // All 26 neighbours are checked; the leaf's own position is never a log.
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    Block adj = leaf.getRelative(x, y, z);
                    if (isLog(adj.getType()) && !felled.contains(adj)) return true;
                }
        return false;
    }

    private boolean isAxe(Material material) {
        // The suffix match accepts WOODEN_AXE and DIAMOND_AXE but not DIAMOND_PICKAXE, whose name
        // ends in KAXE.
        return material.name().endsWith("_AXE");
    }

    /**
     * Returns the live set, so changes made by callers take effect in onBlockBreak at once.
     */
    public Set<UUID> getEnabledPlayers() { return enabledPlayers; }

    public String getMessage(String key) {
        // An unknown key gives an empty string; '&' codes are converted to chat colour codes.
        return ChatColor.translateAlternateColorCodes('&', messages.getOrDefault(key, ""));
    }
}
