// Stand-in for Velocity's Player, not the real API: messages and disconnects are printed as plain
// text.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import standin.Console;

/**
 * Velocity's Player is an interface; here it is a class whose permissions come only from grant.
 */
public class Player implements CommandSource {

    private final ProxyServer proxy;
    private final UUID uuid;
    private final String username;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    Player(ProxyServer proxy, UUID uuid, String username) {
        this.proxy = proxy;
        this.uuid = uuid;
        this.username = username;
    }

    public UUID getUniqueId() { return uuid; }

    public String getUsername() { return username; }

    /** What a permissions plug-in would grant. */
    public void grant(String permission) { permissions.add(permission); }

    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(Component message) {
        Console.print("[to " + username + "] " + Console.plain(message));
    }

    public void disconnect(Component reason) {
        Console.print("[disconnect " + username + "] " + Console.plain(reason));
        proxy.disconnect(this);
    }
}
