// Stand-in for Bukkit's OfflinePlayer, not the real API: a player the stand-in server knows, with
// the whitelist flag, hasPlayedBefore and the online state.
package org.bukkit;

import java.util.UUID;

import standin.Console;

public class OfflinePlayer {

    private final UUID uuid;
    volatile String name;
    volatile boolean online;
    volatile boolean playedBefore;
    private volatile boolean whitelisted;

    protected OfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUniqueId() { return uuid; }

    public String getName() { return name; }

    public boolean isOnline() { return online; }

    public boolean hasPlayedBefore() { return playedBefore; }

    public boolean isWhitelisted() { return whitelisted; }

    public void setWhitelisted(boolean value) {
        whitelisted = value;
        Console.print("[whitelist] " + (value ? "added " : "removed ") + (name != null ? name : uuid));
    }
}
