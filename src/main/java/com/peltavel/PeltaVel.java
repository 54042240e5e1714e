/*
 * Customizes the server-list ping response of a Paper server from config.yml. loadAll reads the
 * settings, the MOTD entries and the icon images into fields, and onEnable and the /motdreload
 * command both call it. Each ping picks a random MOTD entry, works out the online and max counts
 * (real, fixed, faked or "just X more") and fills in the MOTD, icon, hover list and version line.
 * loadAll and both ping handlers are synchronized on the plugin instance, so a reload cannot
 * interleave with a ping while the shared lists and cache are being rebuilt.
 */
package com.peltavel;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.CachedServerIcon;

public final class PeltaVel extends JavaPlugin implements Listener {

    /**
     * Shared MiniMessage parser. Every user-facing string and config text is written in
     * MiniMessage tags.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Converts components into section-sign strings for the ping fields that take plain strings
     * (version and sample names).
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final String PERMISSION = "peltavel.reload";
    private static final String PREFIX =
            "<dark_gray>[<gradient:gold:yellow>PeltaVel</gradient>]</dark_gray> ";

    /**
     * Rebuilt from the "motds" list on every load. The ping handlers choose from it at random, and
     * an empty list makes them return without changing the ping.
     */
    private final List<MotdEntry>           motdEntries = new ArrayList<>();
    /**
     * Keyed by the icon base name as written in a MOTD entry, without the file extension. It holds
     * only icons that loaded successfully.
     */
    private final Map<String, CachedServerIcon> iconCache  = new HashMap<>();
    private final Random                    rng         = new Random();

    // ── Config fields ────────────────────────────────────────────────────
    private boolean motdEnabled;
    private boolean iconEnabled;

    private boolean maxPlayersEnabled;
    private int     configMaxPlayers;
    private boolean disablePlayerListHover;
    private boolean hidePlayerCount;
    private boolean allowExceedingMaximum;

    private boolean fakePlayersEnabled;
    private String  fakePlayersExpr;

    private boolean justXMoreEnabled;
    private int     xMoreValue;

    private boolean         hoverMotdEnabled;
    private List<String>    hoverMotdLines;

    private String  versionString;

    // Paper-only: show the version string as the top line when the count is hidden
    private boolean enableTopLine;

    // =====================================================================
    // Lifecycle
    // =====================================================================

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadAll();
        getServer().getPluginManager().registerEvents(this, this);

        // Tell the admin that Bedrock pings through Geyser don't pass through Bukkit events.
        boolean geyserPresent = getServer().getPluginManager().getPlugin("Geyser-Spigot") != null
                             || getServer().getPluginManager().getPlugin("Geyser-Paper")  != null;
        if (geyserPresent) {
            getLogger().info("Geyser detected — Bedrock pings bypass Bukkit events.");
            getLogger().info("Configure Bedrock MOTD in Geyser's own config.yml (motd1/motd2).");
        }

        getLogger().info("PeltaVel (Paper) enabled — "
                + motdEntries.size() + " MOTD(s), "
                + iconCache.size()   + " icon(s).");
    }

    @Override
    public void onDisable() {
        getLogger().info("PeltaVel (Paper) disabled.");
    }

    // =====================================================================
    // /motdreload
    // =====================================================================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only /motdreload is handled here. Returning false for any other command tells Bukkit it
        // was not handled.
        if (!command.getName().equalsIgnoreCase("motdreload")) return false;

        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage(MM.deserialize(PREFIX + "<red>You don't have permission to do that."));
            return true;
        }

        // Any exception from reloading is reported to the sender and logged instead of reaching
        // the command dispatcher.
        try {
            loadAll();
            sender.sendMessage(MM.deserialize(PREFIX
                    + "<green>Config reloaded! <gray>("
                    + motdEntries.size() + " MOTD(s), "
                    + iconCache.size()   + " icon(s))"));
            getLogger().info(sender.getName() + " reloaded PeltaVel.");
        } catch (Exception ex) {
            sender.sendMessage(MM.deserialize(PREFIX + "<red>Reload failed — check the console."));
            getLogger().log(Level.SEVERE, "Reload failed:", ex);
        }
        return true;
    }

    // =====================================================================
    // Config loading
    // =====================================================================

    private synchronized void loadAll() {
        // Rereads config.yml from disk so edits made since startup take effect, and the section
        // lookups below see the new values.
        reloadConfig();
        FileConfiguration cfg = getConfig();

        // ── Toggles ──────────────────────────────────────────────────────
        motdEnabled = cfg.getBoolean("motd-enabled", true);
        iconEnabled = cfg.getBoolean("icon-enabled", true);

        // ── player-count-settings ────────────────────────────────────────
        ConfigurationSection pcs = cfg.getConfigurationSection("player-count-settings");
        // When a section is missing, its fields keep the values from the previous load. On the
        // first load those are the Java defaults (false, 0, null).
        if (pcs != null) {
            maxPlayersEnabled       = pcs.getBoolean("max-players-enabled", true);
            configMaxPlayers        = pcs.getInt("max-players", 100);
            disablePlayerListHover  = pcs.getBoolean("disable-player-list-hover", false);
            hidePlayerCount         = pcs.getBoolean("hide-player-count", false);
            allowExceedingMaximum   = pcs.getBoolean("allow-exceeding-maximum", false);
            versionString           = pcs.getString("version-string", "1.21.x");
            enableTopLine           = pcs.getBoolean("enable-top-line", false);

            ConfigurationSection fp = pcs.getConfigurationSection("fake-players");
            if (fp != null) {
                fakePlayersEnabled = fp.getBoolean("fake-players-enabled", false);
                fakePlayersExpr    = fp.getString("fake-players", "25%");
            }

            ConfigurationSection jxm = pcs.getConfigurationSection("just-x-more-settings");
            if (jxm != null) {
                justXMoreEnabled = jxm.getBoolean("just-x-more-enabled", false);
                xMoreValue       = jxm.getInt("x-value", 3);
            }
        }

        // ── hover-motd ───────────────────────────────────────────────────
        ConfigurationSection hover = cfg.getConfigurationSection("hover-motd");
        // A missing hover-motd section disables the hover list and leaves an empty line list. This
        // keeps later isEmpty checks from seeing null.
        hoverMotdEnabled = hover != null && hover.getBoolean("enabled", false);
        hoverMotdLines   = hover != null ? hover.getStringList("lines") : Collections.emptyList();

        // ── motds ────────────────────────────────────────────────────────
        motdEntries.clear();
        // Keys missing from a MOTD entry default to an empty string, so an entry with only line1
        // gets a blank second line and no icon.
        for (Map<?, ?> raw : cfg.getMapList("motds")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) raw;
            String line1 = String.valueOf(map.getOrDefault("line1", ""));
            String line2 = String.valueOf(map.getOrDefault("line2", ""));
            String icon  = String.valueOf(map.getOrDefault("icon",  ""));
            motdEntries.add(new MotdEntry(line1, line2, icon));
        }

        // ── Icon cache ───────────────────────────────────────────────────
        iconCache.clear();
        // With icons disabled the cache stays empty after the clear above, so neither ping handler
        // sets an icon.
        if (iconEnabled) {
            File iconsDir = new File(getDataFolder(), "icons");
            if (!iconsDir.exists()) iconsDir.mkdirs();
            // distinct() loads each icon name once even when several MOTD entries share it.
            motdEntries.stream()
                    .map(MotdEntry::icon)
                    .filter(s -> !s.isBlank())
                    .distinct()
                    .forEach(name -> cacheIcon(name, iconsDir));
        }
    }

    private void cacheIcon(String name, File dir) {
        // Extensions are tried in this order, and the first file that decodes wins. If "logo.png"
        // and "logo.jpg" both exist and the PNG loads, the JPG is never read.
        for (String ext : new String[]{".png", ".jpg", ".jpeg"}) {
            File f = new File(dir, name + ext);
            if (!f.exists()) continue;
            try {
                BufferedImage img = ImageIO.read(f);
                // ImageIO.read returns null when no installed reader understands the file. In that
                // case the loop goes on to the next extension.
                if (img != null) {
                    iconCache.put(name, getServer().loadServerIcon(img));
                    getLogger().info("Cached icon '" + name + "' (" + f.getName() + ")");
                    return;
                }
            } catch (Exception ex) {
                getLogger().log(Level.WARNING, "Failed to load icon '" + name + "': " + ex.getMessage());
            }
        }
        // Reached when no extension gave a usable image, including when files existed but all
        // failed.
        getLogger().warning("Icon '" + name + "' not found — expected icons/" + name + ".png (64×64)");
    }

    // =====================================================================
    // Server list ping — Paper
    // =====================================================================

    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onPaperPing(PaperServerListPingEvent event) {
        if (motdEntries.isEmpty()) return;

        // One entry is picked uniformly at random per ping, so both lines and the icon come from
        // the same entry.
        MotdEntry entry  = motdEntries.get(rng.nextInt(motdEntries.size()));
        int online       = event.getNumPlayers();
        // The configured maximum replaces the server's real slot count when max-players-enabled is
        // set.
        int max          = maxPlayersEnabled ? configMaxPlayers : event.getMaxPlayers();

        if (fakePlayersEnabled) online = applyFakePlayers(online, max);
        // This runs after fake players, so it builds on the faked count. For example, 12 shown
        // online with x-value 3 advertises a maximum of 15.
        if (justXMoreEnabled)   max    = online + xMoreValue;

        // Clamp online to max unless exceeding the maximum is allowed.
        if (!allowExceedingMaximum && online > max) online = max;

        // The counts are written to the event before the top-line branch, which may then overwrite
        // the player count with 0.
        event.setMaxPlayers(max);
        event.setNumPlayers(online);

        // Built from the clamped counts, before any zeroing below. The MOTD placeholders therefore
        // show the computed numbers even when the top line hides them.
        TagResolver resolver = buildResolver(online, max);

        // ── Hide player count / show custom top line ──────────────────────
        // Setting hidePlayers(true) hides the real count. enableTopLine
        // additionally replaces it with the version string.
        if (hidePlayerCount) {
            event.setHidePlayers(true);
            
            if (enableTopLine) {
                // Convert the MiniMessage version-string to legacy section format.
                String legacyVersion = LEGACY.serialize(MM.deserialize(versionString));
                event.setVersion(legacyVersion); 
                
                event.setNumPlayers(0);
                
                // Advertise a different protocol so the client shows the version string.
                int currentProtocol = getServer().getUnsafe().getProtocolVersion();
                event.setProtocolVersion(currentProtocol + 1);
            }
        }

        // ── Hover list ────────────────────────────────────────────────────
        // When hover-motd is enabled, completely replace the sample list.
        if (hoverMotdEnabled && !hoverMotdLines.isEmpty()) {
            // The listed players are cleared first, so real player names never mix with the
            // configured lines.
            event.getListedPlayers().clear();
            for (String line : hoverMotdLines) {
                // Carries the same placeholders as buildResolver, so each hover line can show
                // <online_players> and <max_players>.
                TagResolver res = TagResolver.builder()
                        .resolver(Placeholder.parsed("online_players", String.valueOf(online)))
                        .resolver(Placeholder.parsed("max_players",    String.valueOf(max)))
                        .build();
                
                // Sample entries are plain names, so serialize to legacy section format
                String legacyName = LEGACY.serialize(MM.deserialize(line, res));
                // Each line gets a fresh random UUID, because sample entries need one but these
                // lines are not real players.
                event.getListedPlayers().add(new PaperServerListPingEvent.ListedPlayerInfo(legacyName, UUID.randomUUID()));
            }
        } else if (disablePlayerListHover) {
            // Applies only when no hover-motd lines replaced the sample. An enabled hover list
            // takes precedence over this toggle.
            event.getPlayerSample().clear();
        }

        // ── MOTD ─────────────────────────────────────────────────────────
        if (motdEnabled) event.motd(buildMotd(entry, resolver));

        // ── Icon ─────────────────────────────────────────────────────────
        if (iconEnabled && !entry.icon().isBlank()) {
            // Icons that failed to load are absent from the cache, so the server's default icon
            // stays in place.
            CachedServerIcon icon = iconCache.get(entry.icon());
            if (icon != null) event.setServerIcon(icon);
        }
    }

    // =====================================================================
    // Server list ping — plain Bukkit fallback
    // =====================================================================

    /**
     * Handles plain {@code ServerListPingEvent}s. Paper ping events are
     * skipped here because {@link #onPaperPing} already handles them.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onBukkitPing(ServerListPingEvent event) {
        // Paper's ping event is a subclass of ServerListPingEvent, so this handler also receives
        // Paper pings. Returning early keeps them from being processed twice.
        if (event instanceof PaperServerListPingEvent) return; // Paper already handled it
        // On this path, turning off the MOTD skips every change, including the max players and the
        // icon.
        if (!motdEnabled || motdEntries.isEmpty()) return;

        MotdEntry entry = motdEntries.get(rng.nextInt(motdEntries.size()));
        int online      = event.getNumPlayers();
        int max         = maxPlayersEnabled ? configMaxPlayers : event.getMaxPlayers();

        // This path has no clamp and no hidden-count or hover handling. Only the max players, the
        // MOTD and the icon are set.
        if (fakePlayersEnabled) online = applyFakePlayers(online, max);
        if (justXMoreEnabled)   max    = online + xMoreValue;

        event.setMaxPlayers(max);
        event.motd(buildMotd(entry, buildResolver(online, max)));

        if (iconEnabled && !entry.icon().isBlank()) {
            CachedServerIcon icon = iconCache.get(entry.icon());
            if (icon != null) event.setServerIcon(icon);
        }
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    private Component buildMotd(MotdEntry entry, TagResolver resolver) {
        // The two configured lines are parsed separately and joined with a newline, so a tag left
        // open in line1 does not carry into line2.
        return MM.deserialize(entry.line1(), resolver)
                .append(Component.newline())
                .append(MM.deserialize(entry.line2(), resolver));
    }

    private TagResolver buildResolver(int online, int max) {
        // Placeholder.parsed inserts the number as MiniMessage input. A line such as
        // "<online_players>/<max_players>" renders as "15/100".
        return TagResolver.builder()
                .resolver(Placeholder.parsed("online_players", String.valueOf(online)))
                .resolver(Placeholder.parsed("max_players",    String.valueOf(max)))
                .build();
    }

    /**
     * Evaluates the {@code fake-players} expression and returns a synthetic
     * online count to display.
     *
     * <pre>
     * "25%"      → Math.ceil(online × 1.25)
     * "5"        → online + 5
     * "10:100"   → online + [10..100]  (random, fresh roll per ping)
     * "17+"      → max(online, 17)
     * "=50"      → exactly 50
     * </pre>
     */
    private int applyFakePlayers(int online, int max) {
        // A null expression becomes an empty string. The empty string fails every parse below, so
        // the real online count is returned.
        String expr = (fakePlayersExpr == null ? "" : fakePlayersExpr).trim();
        try {
            // The prefix and suffix checks run in this order. "=50" is matched before any other
            // form, and a string with both "%" and ":" is treated as a percentage.
            if (expr.startsWith("=")) {
                return Integer.parseInt(expr.substring(1));

            } else if (expr.endsWith("%")) {
                double pct = Double.parseDouble(expr.substring(0, expr.length() - 1)) / 100.0;
                // The result is rounded up. With 25% and 8 online, 8 × 1.25 = 10.0 gives 10, and 9
                // online gives 11.25, which rounds to 12.
                return (int) Math.ceil(online * (1.0 + pct));

            } else if (expr.endsWith("+")) {
                // This is a floor, not an addition. With "17+", 4 online shows 17, and 30 online
                // stays 30.
                return Math.max(online, Integer.parseInt(expr.substring(0, expr.length() - 1)));

            } else if (expr.contains(":")) {
                String[] parts = expr.split(":", 2);
                int lo = Integer.parseInt(parts[0]);
                int hi = Integer.parseInt(parts[1]);
                // nextInt(hi - lo + 1) adds 0 through hi - lo. With "10:100" and 5 online, the
                // result ranges from 15 to 105. When hi is not above lo, exactly lo is added.
                return online + lo + (hi > lo ? rng.nextInt(hi - lo + 1) : 0);

            } else {
                // A plain number is added as is. A negative number such as "-5" lowers the shown
                // count by 5.
                return online + Integer.parseInt(expr);
            }
        } catch (NumberFormatException ex) {
            // Any malformed number in any branch falls back to the unchanged real count, and a
            // warning is logged on every ping that uses the bad expression.
            getLogger().warning("Invalid fake-players expression: '" + expr + "'");
            return online;
        }
    }

    // =====================================================================
    // Data record
    // =====================================================================

    private record MotdEntry(String line1, String line2, String icon) {}
}
