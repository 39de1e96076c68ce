/*
 * Runs the plugin's startup and shutdown. On enable it makes sure the API secret is not the
 * shipped placeholder, then loads the link storage. It then starts the HTTP API server, registers
 * the listeners and commands against that same storage, and schedules a repeating cleanup of
 * expired tokens. The order matters: the secret must be settled before the server reads it, and
 * storage must be loaded before anything is given it. On disable it stops the API server first and
 * then saves the storage.
 */
package net.bradeno.discordgate;

import java.util.UUID;

import net.bradeno.discordgate.api.LinkApiServer;
import net.bradeno.discordgate.command.DgLinkCommand;
import net.bradeno.discordgate.command.DgUnlinkCommand;
import net.bradeno.discordgate.listener.ChatListener;
import net.bradeno.discordgate.listener.EventListener;
import net.bradeno.discordgate.listener.LoginListener;
import net.bradeno.discordgate.storage.LinkStorage;

import org.bukkit.plugin.java.JavaPlugin;

public class DiscordGate extends JavaPlugin {

    private LinkStorage storage;
    private LinkApiServer apiServer;

    @Override
    public void onEnable() {
        // Config
        saveDefaultConfig();
        // The shipped placeholder secret is replaced with a random one and saved, so the API never
        // answers to a publicly known secret.
        if ("CHANGE-ME".equals(getConfig().getString("secret", "CHANGE-ME"))) {
            getConfig().set("secret", UUID.randomUUID().toString());
            saveConfig();
        }

        // Storage
        storage = new LinkStorage(this);
        storage.load();

        // API Server
        int port = getConfig().getInt("port", 4321);
        // This is read after the placeholder check, so the server gets the random secret when one
        // was just generated.
        String secret = getConfig().getString("secret", "CHANGE-ME");
        apiServer = new LinkApiServer(this, storage, port, secret);
        apiServer.start();

        // Listeners
        getServer().getPluginManager().registerEvents(new LoginListener(this, storage), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this, storage), this);
        getServer().getPluginManager().registerEvents(new EventListener(this, storage), this);

        // Commands
        DgLinkCommand dgLink = new DgLinkCommand(this, storage);
        // The same object serves as both executor and tab completer for "dg", so both share one
        // storage reference.
        getCommand("dg").setExecutor(dgLink);
        getCommand("dg").setTabCompleter(dgLink);
        getCommand("dgunlink").setExecutor(new DgUnlinkCommand(this, storage));

        // Periodic cleanup every 10 minutes
        getServer().getScheduler().runTaskTimerAsynchronously(this, storage::cleanupExpiredTokens, 12000L, 12000L);

        getLogger().info("DiscordGate enabled on port " + port);
    }

    @Override
    public void onDisable() {
        // Both fields may still be null if onEnable threw before assigning them, hence the guards.
        if (apiServer != null) apiServer.stop();
        // Saving happens after the server is stopped, so links written by API requests that
        // already finished are included.
        if (storage != null) storage.save();
        getLogger().info("DiscordGate disabled.");
    }
}
