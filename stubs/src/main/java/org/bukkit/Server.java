// Stand-in for the Paper server: loads plug-ins from plugins/*.jar, enables them and reads console lines
// ("ping NAME…", "bukkit-ping NAME…", "as NAME COMMAND…", a command, "stop"). Not a real server.
package org.bukkit;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import javax.imageio.ImageIO;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.CachedServerIcon;
import org.yaml.snakeyaml.Yaml;

/**
 * A concrete class that also loads plug-ins and reads the console, whereas Bukkit's Server is an
 * interface that the running server implements.
 */
public class Server {
    /**
     * Each ping starts from this fixed maximum and version, whereas a real server takes them from
     * its settings and build.
     */
    public static final int MAX_PLAYERS = 20;
    public static final int PROTOCOL = 769;
    public static final String VERSION = "Paper 1.21.4";

    public interface UnsafeValues { int getProtocolVersion(); }

    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, JavaPlugin> commands = new HashMap<>();

    public Server(File folder) { this.folder = folder; }

    public PluginManager getPluginManager() { return pluginManager; }

    /**
     * Gives only the protocol number, whereas Bukkit's UnsafeValues is a far larger interface of
     * which getProtocolVersion is one method.
     */
    public UnsafeValues getUnsafe() { return () -> PROTOCOL; }

    public CachedServerIcon loadServerIcon(BufferedImage image) throws Exception {
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            throw new IllegalArgumentException("Server icon must be 64x64 pixels");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        return () -> data;
    }

    // =====================================================================
    // Plug-in loading
    // =====================================================================

    /** Reads a plugin.yml, creates its main class through the loader and hands it this server. */
    public JavaPlugin load(ClassLoader loader, InputStream pluginYml) throws Exception {
        Map<String, Object> desc = new Yaml().load(pluginYml);
        String name = String.valueOf(desc.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        pluginManager.plugins.put(name, plugin);
        // Only command names are read from plugin.yml, without aliases or permissions, and a later
        // plug-in naming the same command replaces the earlier one.
        if (desc.get("commands") instanceof Map<?, ?> cmds) cmds.keySet().forEach(c -> commands.put(c.toString(), plugin));
        return plugin;
    }

    public void enable() {
        for (JavaPlugin plugin : new ArrayList<>(pluginManager.plugins.values())) {
            try {
                plugin.onEnable();
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "Error enabling, disabled:", ex);
                pluginManager.remove(plugin);
                commands.values().remove(plugin);
            }
        }
    }

    public void disable() { pluginManager.plugins.values().forEach(JavaPlugin::onDisable); }

    // =====================================================================
    // Console
    // =====================================================================

    public ServerListPingEvent ping(boolean paper, List<String> online) {
        ServerListPingEvent event = paper
                ? new PaperServerListPingEvent(online, MAX_PLAYERS, VERSION, PROTOCOL)
                : new ServerListPingEvent(online.size(), MAX_PLAYERS);
        pluginManager.callEvent(event);
        return event;
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        // The command is looked up by the lower-cased first word alone, and unlike Paper the
        // permission that plugin.yml gives a command is never checked, so the plug-in must call
        // hasPermission itself.
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        if (plugin == null) {
            System.out.println("Unknown command: " + words[0]);
            return;
        }
        plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private static void print(ServerListPingEvent event) {
        if (event instanceof PaperServerListPingEvent paper) {
            System.out.println("version: " + paper.getVersion() + " (protocol " + paper.getProtocolVersion() + ")");
        }
        boolean hidden = event instanceof PaperServerListPingEvent paper && paper.shouldHidePlayers();
        System.out.println("players: " + (hidden ? "hidden" : event.getNumPlayers() + "/" + event.getMaxPlayers()));
        if (event instanceof PaperServerListPingEvent paper) {
            paper.getListedPlayers().forEach(p -> System.out.println("sample: " + p.name()));
        }
        System.out.println("motd:\n" + PlainTextComponentSerializer.plainText().serialize(event.motd()));
        System.out.println("icon: " + (event.getServerIcon() == null ? "none" : event.getServerIcon().getData()));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader());
            server.load(loader, loader.findResource("plugin.yml").openStream());
        }
        server.enable();
        CommandSender console = new CommandSender("CONSOLE", true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            List<String> words = Arrays.asList(line.trim().split("\\s+"));
            if (line.isBlank()) continue;
            if (words.get(0).equals("ping") || words.get(0).equals("bukkit-ping")) {
                print(server.ping(words.get(0).equals("ping"), words.subList(1, words.size())));
            } else if (words.get(0).equals("as") && words.size() > 2) {
                server.dispatch(new CommandSender(words.get(1), false), String.join(" ", words.subList(2, words.size())));
            } else {
                server.dispatch(console, line);
            }
        }
        server.disable();
    }
}
