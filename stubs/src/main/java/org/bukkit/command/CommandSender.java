// Stand-in for the Paper API: the console (every permission) or a player (none); messages print as text.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandSender {
    private final String name;
    private final boolean allPermissions;

    public CommandSender(String name, boolean allPermissions) {
        this.name = name;
        this.allPermissions = allPermissions;
    }

    public String getName() { return name; }

    /**
     * Ignores the permission name, unlike Bukkit, which checks each one.
     */
    public boolean hasPermission(String permission) { return allPermissions; }

    public void sendMessage(Component message) {
        System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
