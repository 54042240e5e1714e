// Stand-in for the Paper API: a server-list ping as a server without Paper fires it.
package org.bukkit.event.server;

import net.kyori.adventure.text.Component;
import org.bukkit.util.CachedServerIcon;

public class ServerListPingEvent {
    protected int numPlayers;
    private int maxPlayers;
    /**
     * Starts with this fixed text, whereas a server's event carries its configured MOTD.
     */
    private Component motd = Component.text("A Minecraft Server");
    private CachedServerIcon icon;

    public ServerListPingEvent(int numPlayers, int maxPlayers) {
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public int getNumPlayers() { return numPlayers; }

    public int getMaxPlayers() { return maxPlayers; }

    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }

    public Component motd() { return motd; }

    public void motd(Component motd) { this.motd = motd; }

    public CachedServerIcon getServerIcon() { return icon; }

    public void setServerIcon(CachedServerIcon icon) { this.icon = icon; }
}
