/*
 * Gates logins on Discord linking and greets newly linked players once. A linked player logs in
 * normally. Anyone else is refused, with the locked message while linking is locked, or otherwise
 * with a kick message carrying a fresh pending token to enter in Discord with /mc link. On join, a
 * linked player whose welcomed flag is false gets one welcome message, and the flag is then stored
 * so later joins stay silent.
 */
package net.bradeno.discordgate.listener;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.bradeno.discordgate.DiscordGate;
import net.bradeno.discordgate.storage.LinkStorage;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;

public class LoginListener implements Listener {

    private final DiscordGate plugin;
    private final LinkStorage storage;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public LoginListener(DiscordGate plugin, LinkStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Disallowing at HIGH refuses the login with KICK_OTHER, using the MiniMessage component as
     * the shown reason.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onLogin(PlayerLoginEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        String name = event.getPlayer().getName();

        if (storage.isLinked(uuid)) return;

        // Check if global linking lock is active
        if (storage.isLinkingLocked()) {
            // While linking is locked no token is issued, so an unlinked player cannot start
            // linking until the lock is lifted.
            String lockedMsg = plugin.getConfig().getString("locked-message",
                    "<red><bold>Linking is currently disabled.</bold></red>\n<gray>Contact an admin to get access.</gray>");
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, mm.deserialize(lockedMsg));
            return;
        }

        // Issue a fresh token, replacing any previous one for this player
        String token = storage.createPendingToken(uuid, name);
        String template = plugin.getConfig().getString("kick-message",
                "<red><bold>Discord account not linked!</bold></red>\n"
                        + "<gray>Join our Discord and type:</gray>\n"
                        + "<gold><bold>/mc link {code}</bold></gold>");
        // Every {code} is replaced before MiniMessage parsing, so "/mc link {code}" becomes, for
        // example, "/mc link PRETZEL7".
        Component kickMsg = mm.deserialize(template.replace("{code}", token));
        event.disallow(PlayerLoginEvent.Result.KICK_OTHER, kickMsg);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("welcome-message-enabled", true)) return;

        UUID uuid = event.getPlayer().getUniqueId();
        if (!storage.isLinked(uuid) || storage.isWelcomed(uuid)) return;

        JsonObject link = storage.getLink(uuid);
        // Falls back to the text "Discord" when the record or its discord_name is missing.
        String discordName = link != null && link.has("discord_name")
                ? link.get("discord_name").getAsString() : "Discord";

        String template = plugin.getConfig().getString("welcome-message",
                "<green>Welcome, <white><bold>{player}</bold></white>! Linked to Discord: <aqua>{discord_name}</aqua>.");
        Component msg = mm.deserialize(template
                .replace("{player}", event.getPlayer().getName())
                .replace("{discord_name}", discordName));

        event.getPlayer().sendMessage(msg);
        storage.setWelcomed(uuid);
    }
}
