// Stand-in for Bukkit's Player, not the real API: messages and kicks are printed as plain text.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

import standin.Console;

public class Player extends OfflinePlayer implements CommandSender {

    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    public Player(UUID uuid, String name) {
        super(uuid, name);
    }

    /** What a permissions plug-in would grant. */
    public void grant(String permission) { permissions.add(permission); }

    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(Component message) {
        Console.print("[to " + getName() + "] " + Console.plain(message));
    }

    public void kick(Component message) {
        Console.print("[kick " + getName() + "] " + Console.plain(message));
        Bukkit.getServer().disconnect(this);
    }
}
