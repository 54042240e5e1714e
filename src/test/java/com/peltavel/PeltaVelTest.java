/*
 * Runs the PeltaVel plug-in end to end on the stubs' Server: each test writes config.yml and icon
 * images into a temporary server folder, loads the plug-in from the test class path's plugin.yml
 * and enables it. It then fires server-list pings with two online players and sends motdreload
 * through a sender that records its replies. The tests check the MOTD text, counts, version,
 * sample and icon. A handler on the shared PeltaVel logger is added before each test and removed
 * after it, so log lines can be asserted; replies and log lines are compared as exact text.
 */
package com.peltavel;

import static org.junit.jupiter.api.Assertions.*;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.server.ServerListPingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads PeltaVel through the stand-in server's plug-in loading and drives it as the console does. */
class PeltaVelTest {

    /**
     * Every ping reports these two as online, which is why the expected counts start from 2.
     */
    private static final List<String> ALICE_BOB = List.of("Alice", "Bob");

    @TempDir File dir;
    private Server server;
    /**
     * Logger.getLogger keeps one logger per name, so this is the one JavaPlugin.init hands a
     * plug-in named PeltaVel, the name the dataFile paths assume.
     */
    private final Logger logger = Logger.getLogger("PeltaVel");
    private final List<String> log = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();
    private final Handler capture = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach
    void captureLog() { logger.addHandler(capture); }

    @AfterEach
    void releaseLog() { logger.removeHandler(capture); }

    // =====================================================================
    // Helpers
    // =====================================================================

    private File dataFile(String name) { return new File(dir, "plugins/PeltaVel/" + name); }

    /**
     * Making icons also makes plugins/PeltaVel, so the file can be written before start;
     * saveDefaultConfig then keeps it instead of copying the default.
     */
    private void writeConfig(String yaml) throws Exception {
        dataFile("icons").mkdirs();
        Files.writeString(dataFile("config.yml").toPath(), yaml);
    }

    private void icon(String file, int size) throws Exception {
        dataFile("icons").mkdirs();
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // The format is the text after the first dot, so a.png is written as PNG and j.jpg as
        // JPEG; the new image is all black.
        ImageIO.write(img, file.substring(file.indexOf('.') + 1), dataFile("icons/" + file));
    }

    /** One MOTD entry showing the counts, under the given player-count-settings. */
    private static String counts(int max, String settings) {
        // settings is pasted raw into a YAML flow map, so counts(50, "hide-player-count: true")
        // gives {max-players: 50, hide-player-count: true} plus one entry showing online/max with
        // icon a.
        return "player-count-settings: {max-players: " + max + ", " + settings + "}\n"
                + "motds: [{line1: '<online_players>/<max_players>', line2: '', icon: a}]\n";
    }

    private void start(String... extraPluginYml) throws Exception {
        // Builds a new Server over the same folder on each call, so a second start in one test
        // loads and enables the plug-in again without disabling the first server.
        server = new Server(dir);
        ClassLoader loader = getClass().getClassLoader();
        server.load(loader, loader.getResourceAsStream("plugin.yml"));
        // Every load finishes before enable, so PeltaVel's onEnable can already see the extra
        // plug-ins through the plug-in manager.
        for (String yml : extraPluginYml) server.load(loader, new ByteArrayInputStream(yml.getBytes()));
        server.enable();
    }

    private CommandSender sender(String name, boolean op) {
        return new CommandSender(name, op) {
            @Override public void sendMessage(Component message) { replies.add(plain(message)); }
        };
    }

    private String reload(String yaml) throws Exception {
        writeConfig(yaml);
        server.dispatch(sender("CONSOLE", true), "motdreload");
        return replies.get(replies.size() - 1);
    }

    private PaperServerListPingEvent ping() { return (PaperServerListPingEvent) server.ping(true, ALICE_BOB); }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    // =====================================================================
    // Jobs
    // =====================================================================

    @Test
    void enableWritesDefaultConfigLoadsMotdsAndRegistersListener() throws Exception {
        start();
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("icons").isDirectory());
        // No config was written, so these counts come from the default config.yml copied out of
        // the plug-in's resources.
        assertTrue(log.contains("PeltaVel (Paper) enabled — 1 MOTD(s), 0 icon(s)."));
        // The server's maximum is 20, so the 100 shown is expected to come from the default
        // config.
        assertEquals("Welcome to the server!\n2/100 players online", plain(ping().motd()));
        assertTrue(log.stream().noneMatch(m -> m.startsWith("Geyser detected")));

        // Loads a second plug-in under a chosen name; its main is the bare JavaPlugin, so only its
        // presence by name can be detected.
        start("name: Geyser-Spigot\nmain: org.bukkit.plugin.java.JavaPlugin\n");
        assertTrue(log.stream().anyMatch(m -> m.startsWith("Geyser detected")));
    }

    @Test
    void motdReloadNeedsPermissionAndReportsFailure() throws Exception {
        start();
        assertEquals("[PeltaVel] Config reloaded! (1 MOTD(s), 0 icon(s))",
                reload("motds: [{line1: New, line2: MOTD}]"));
        assertEquals("New\nMOTD", plain(ping().motd()));

        writeConfig("motds: [{line1: Other, line2: MOTD}]");
        // This sender lacks permissions, so it gets the refusal, and the config just written stays
        // unloaded.
        server.dispatch(sender("Steve", false), "motdreload");
        assertEquals("[PeltaVel] You don't have permission to do that.", replies.get(replies.size() - 1));
        assertEquals("New\nMOTD", plain(ping().motd()));

        // Unclosed YAML makes loading the config throw, and the plug-in must report that as this
        // reply.
        assertEquals("[PeltaVel] Reload failed — check the console.", reload("motds: [unclosed"));

        // Pings come from network threads: one during a reload still gets a whole entry and its icon.
        icon("a.png", 64);
        reload(counts(50, "max-players-enabled: true"));
        AtomicReference<Object> missed = new AtomicReference<>();
        // Keeps pinging until a ping lacks the icon or throws, or until it is interrupted, while
        // the main thread reloads.
        Thread pinger = new Thread(() -> {
            while (missed.get() == null && !Thread.interrupted()) {
                try {
                    if (ping().getServerIcon() == null) missed.set("a ping without the icon");
                } catch (RuntimeException ex) {
                    missed.set(ex);
                }
            }
        });
        pinger.start();
        for (int i = 0; i < 200 && missed.get() == null; i++) server.dispatch(sender("CONSOLE", true), "motdreload");
        pinger.interrupt();
        // join waits for the pinger to stop, so no ping is still running when missed is checked.
        pinger.join();
        assertNull(missed.get());
    }

    @Test
    void paperPingSetsMotdMaxAndIconOfOneEntry() throws Exception {
        icon("a.png", 64);
        writeConfig(counts(50, "max-players-enabled: true"));
        start();
        PaperServerListPingEvent event = ping();
        assertEquals("2/50\n", plain(event.motd()));
        assertEquals(50, event.getMaxPlayers());
        assertTrue(event.getServerIcon().getData().startsWith("data:image/png;base64,"));

        reload("motd-enabled: false\n" + counts(50, "max-players-enabled: true"));
        assertEquals("A Minecraft Server", plain(ping().motd()));
    }

    @Test
    void fakePlayersJustXMoreAndClamping() throws Exception {
        start();
        // Each pair is an expression and the count expected with 2 online and a maximum of 1000:
        // '3' adds to the 2 to give 5, '=50' gives 50, '10+' gives 10, '25%' gives 3, and the
        // invalid 'x' leaves 2.
        String[][] cases = {{"'=50'", "50"}, {"'25%'", "3"}, {"'10+'", "10"}, {"'3'", "5"}, {"'x'", "2"}};
        for (String[] c : cases) {
            reload(counts(1000, "fake-players: {fake-players-enabled: true, fake-players: " + c[0] + "}"));
            assertEquals(Integer.parseInt(c[1]), ping().getNumPlayers(), c[0]);
        }
        assertTrue(log.contains("Invalid fake-players expression: 'x'"));
        reload(counts(1000, "fake-players: {fake-players-enabled: true, fake-players: '10:20'}"));
        int online = ping().getNumPlayers();
        // A range is random, so only its bounds are checked: 10 to 20 added to the 2 online gives
        // 12 to 22.
        assertTrue(online >= 12 && online <= 22, "10:20 gave " + online);

        String fake = "fake-players: {fake-players-enabled: true, fake-players: '=8'}";
        reload(counts(5, fake));
        // '=8' is over the maximum of 5, so the count is held at 5 unless exceeding the maximum is
        // allowed.
        assertEquals(5, ping().getNumPlayers());
        reload(counts(5, fake + ", allow-exceeding-maximum: true"));
        assertEquals(8, ping().getNumPlayers());

        reload(counts(1000, fake + ", just-x-more-settings: {just-x-more-enabled: true, x-value: 3}"));
        PaperServerListPingEvent event = ping();
        // With x-value 3 the maximum becomes the 8 shown plus 3, which is 11, in place of 1000.
        assertEquals(List.of(8, 11), List.of(event.getNumPlayers(), event.getMaxPlayers()));
    }

    @Test
    void hiddenCountAndTopLine() throws Exception {
        writeConfig(counts(50, "hide-player-count: true"));
        start();
        PaperServerListPingEvent event = ping();
        assertTrue(event.shouldHidePlayers());
        assertEquals(List.of(Server.VERSION, 2), List.of(event.getVersion(), event.getNumPlayers()));

        reload(counts(50, "hide-player-count: true, enable-top-line: true, version-string: '<red>Event'"));
        event = ping();
        // The top line turns <red>Event into the legacy §c text, sets the count to 0 and sets the
        // protocol to 769 + 1 = 770.
        assertEquals(List.of("§cEvent", 0, Server.PROTOCOL + 1),
                List.of(event.getVersion(), event.getNumPlayers(), event.getProtocolVersion()));
        assertEquals("2/50\n", plain(event.motd()));
    }

    @Test
    void hoverLinesReplaceSampleOrHoverIsDisabled() throws Exception {
        writeConfig(counts(50, "disable-player-list-hover: true")
                + "hover-motd: {enabled: true, lines: ['<gold>On <online_players>/<max_players>', Hi]}\n");
        start();
        assertEquals(List.of("§6On 2/50", "Hi"),
                ping().getListedPlayers().stream().map(PaperServerListPingEvent.ListedPlayerInfo::name).toList());

        reload(counts(50, "disable-player-list-hover: true"));
        assertTrue(ping().getPlayerSample().isEmpty());
    }

    @Test
    void bukkitPingSetsMotdMaxAndIconUnlessMotdDisabled() throws Exception {
        icon("a.png", 64);
        writeConfig(counts(50, "max-players-enabled: true"));
        start();
        ServerListPingEvent event = server.ping(false, ALICE_BOB);
        assertEquals("2/50\n", plain(event.motd()));
        assertEquals(50, event.getMaxPlayers());
        assertNotNull(event.getServerIcon());

        reload("motd-enabled: false\n" + counts(50, "max-players-enabled: true"));
        event = server.ping(false, ALICE_BOB);
        assertEquals("A Minecraft Server", plain(event.motd()));
        // With the MOTD off, max-players-enabled is ignored too, so the maximum stays at the
        // server's 20 and no icon is set.
        assertEquals(List.of(Server.MAX_PLAYERS), List.of(event.getMaxPlayers()));
        assertNull(event.getServerIcon());
    }

    @Test
    void iconsByBareNameAndBadOnesWarned() throws Exception {
        icon("j.jpg", 64);
        icon("big.png", 128);
        // Icons are named without an extension: j matches j.jpg, big.png is 128 pixels wide, and
        // nope has no file.
        writeConfig("motds: [{line1: a, icon: j}, {line1: b, icon: big}, {line1: c, icon: nope}]\n");
        start();
        assertTrue(log.contains("PeltaVel (Paper) enabled — 3 MOTD(s), 1 icon(s)."));
        assertTrue(log.contains("Cached icon 'j' (j.jpg)"));
        assertTrue(log.contains("Icon 'big' not found — expected icons/big.png (64×64)"));
        assertTrue(log.contains("Icon 'nope' not found — expected icons/nope.png (64×64)"));
    }
}
