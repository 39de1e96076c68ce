// Stand-in for a Velocity proxy, not the real one: its command and event managers, its players,
// and the logins, chat and quits that its console plays.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import standin.Console;

public class ProxyServer {

    private final CommandManager commandManager = new CommandManager();
    private final EventManager eventManager = new EventManager();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    /** Every player seen, by lower-case name, so that granted permissions outlive a quit. */
    private final Map<String, Player> known = new ConcurrentHashMap<>();

    public CommandManager getCommandManager() { return commandManager; }

    public EventManager getEventManager() { return eventManager; }

    public Collection<Player> getAllPlayers() { return List.copyOf(online.values()); }

    public Optional<Player> getPlayer(UUID uuid) { return Optional.ofNullable(online.get(uuid)); }

    // --- What the stand-in console plays ---

    public Player player(String name) {
        return known.computeIfAbsent(name.toLowerCase(), n -> new Player(this, Console.offlineUuid(name), name));
    }

    public void login(String name) {
        Player p = player(name);
        LoginEvent login = eventManager.fire(new LoginEvent(p));
        if (!login.getResult().isAllowed()) {
            Console.print("[kick " + name + "] " + Console.plain(login.getResult().getReasonComponent()));
            eventManager.fire(new DisconnectEvent(p, DisconnectEvent.LoginStatus.CANCELLED_BY_PROXY));
            return;
        }
        online.put(p.getUniqueId(), p);
        Console.print("[join] " + name);
        eventManager.fire(new PostLoginEvent(p));
    }

    /** Takes the player off the proxy and fires the disconnect event. */
    void disconnect(Player p) {
        if (online.remove(p.getUniqueId()) == null) return;
        Console.print("[quit] " + p.getUsername());
        eventManager.fire(new DisconnectEvent(p, DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN));
    }

    public void quit(String name) { disconnect(player(name)); }

    public void chat(String name, String text) {
        PlayerChatEvent chat = eventManager.fire(new PlayerChatEvent(player(name), text));
        if (chat.getResult().isAllowed()) Console.print("[chat] <" + name + "> " + text);
    }
}
