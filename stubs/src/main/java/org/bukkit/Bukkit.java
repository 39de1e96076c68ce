// Stand-in for Bukkit's static entry point, not the real API: only what DiscordGate calls, passed
// on to the one stand-in Server.
package org.bukkit;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static void setServer(Server newServer) { server = newServer; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) { return server.getOfflinePlayer(uuid); }

    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }

    public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }

    public static int broadcast(Component message) { return server.broadcast(message); }
}
