// Stand-in for the Paper API: Paper's ping, with a player sample, hidden count, version and protocol.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent {
    private final List<ListedPlayerInfo> sample = new ArrayList<>();
    private boolean hidePlayers;
    private String version;
    private int protocolVersion;

    public PaperServerListPingEvent(List<String> online, int maxPlayers, String version, int protocolVersion) {
        super(online.size(), maxPlayers);
        online.forEach(name -> sample.add(new ListedPlayerInfo(name, UUID.randomUUID())));
        this.version = version;
        this.protocolVersion = protocolVersion;
    }

    public void setNumPlayers(int numPlayers) { this.numPlayers = numPlayers; }

    public boolean shouldHidePlayers() { return hidePlayers; }

    public void setHidePlayers(boolean hidePlayers) { this.hidePlayers = hidePlayers; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public int getProtocolVersion() { return protocolVersion; }

    public void setProtocolVersion(int protocolVersion) { this.protocolVersion = protocolVersion; }

    public List<ListedPlayerInfo> getListedPlayers() { return sample; }

    /**
     * Returns the same list of ListedPlayerInfo as getListedPlayers, whereas Paper's method gives
     * the sample as player profiles.
     */
    public List<ListedPlayerInfo> getPlayerSample() { return sample; }

    public record ListedPlayerInfo(String name, UUID id) {}
}
