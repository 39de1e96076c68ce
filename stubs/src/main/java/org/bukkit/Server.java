// Stand-in for a Paper server, not the real one: its players, plugin manager, scheduler and
// commands, and the logins, chat, quits and deaths that its console plays.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Console;

public class Server {

    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        // Unlike Bukkit, this stub creates and keeps a nameless Player for any unknown UUID, and a
        // later player(name) lookup can give it a name.
        return players.computeIfAbsent(uuid, id -> new Player(id, null));
    }

    /** As an offline-mode server: a known name, else the name's offline UUID. */
    public OfflinePlayer getOfflinePlayer(String name) {
        return player(name);
    }

    /** The player when online, else null. */
    public Player getPlayer(UUID uuid) {
        Player p = players.get(uuid);
        return p != null && p.isOnline() ? p : null;
    }

    public int broadcast(Component message) {
        Console.print("[broadcast] " + Console.plain(message));
        return (int) players.values().stream().filter(Player::isOnline).count();
    }

    /** A command that plugin.yml declares. */
    public void addCommand(PluginCommand command) { commands.put(command.getName(), command); }

    public PluginCommand getCommand(String name) { return commands.get(name); }

    // --- What the stand-in console plays ---

    public Player player(String name) {
        for (Player p : players.values()) {
            if (name.equalsIgnoreCase(p.getName())) return p;
        }
        OfflinePlayer p = getOfflinePlayer(Console.offlineUuid(name));
        if (p.name == null) p.name = name;
        return (Player) p;
    }

    public void login(String name) {
        Player p = player(name);
        OfflinePlayer state = p;
        PlayerLoginEvent login = new PlayerLoginEvent(p);
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            Console.print("[kick " + name + "] " + Console.plain(login.kickMessage()));
            return;
        }
        state.online = true;
        Console.print("[join] " + name);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        state.playedBefore = true;
    }

    /** Fires the quit event and takes the player offline. */
    public void disconnect(Player p) {
        if (!p.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        ((OfflinePlayer) p).online = false;
        Console.print("[quit] " + p.getName());
    }

    public void chat(String name, String text) {
        Player p = player(name);
        // The event fires on the calling thread, which is the server thread under PaperHost, while
        // Paper fires AsyncChatEvent for player chat off the main thread.
        AsyncChatEvent event = new AsyncChatEvent(p, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) Console.print("[chat] <" + p.getName() + "> " + text);
    }

    public void die(String name, String text) {
        pluginManager.callEvent(new PlayerDeathEvent(player(name), Component.text(text)));
        Console.print("[death] " + text);
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" +");
        // Only the exact declared name matches here, while Bukkit also accepts aliases and the
        // plugin:command form.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command."));
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions of the last word; a line ending in a space completes an empty word. */
    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length < 2) return new ArrayList<>();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
