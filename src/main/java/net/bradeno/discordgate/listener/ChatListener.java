/*
 * Forwards chat from linked players to the bot as plain text. It does so only while
 * chat-bridge-enabled is true and chat-relay-source equals "paper" ignoring case, which are both
 * the defaults.
 */
package net.bradeno.discordgate.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.bradeno.discordgate.DiscordGate;
import net.bradeno.discordgate.api.ChatRelay;
import net.bradeno.discordgate.storage.LinkStorage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatListener implements Listener {

    private final DiscordGate plugin;
    private final LinkStorage storage;
    private final PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();

    public ChatListener(DiscordGate plugin, LinkStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }
    /**
     * MONITOR with ignoreCancelled means only messages that other handlers let through are
     * relayed, and nothing in the event is changed. The event is asynchronous, so isLinked is
     * called off the main thread.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (!plugin.getConfig().getBoolean("chat-bridge-enabled", true)) return;

        if (!"paper".equalsIgnoreCase(plugin.getConfig().getString("chat-relay-source", "paper"))) return;

        Player p = event.getPlayer();
        if (!storage.isLinked(p.getUniqueId())) return;

        // Serializing to plain text drops colours and formatting; a message that is empty or only
        // whitespace afterwards is not sent.
        String message = plain.serialize(event.message());
        if (message.isBlank()) return;

        // Relay the message to the bot
        ChatRelay.sendChatToBot(
                plugin,
                p.getUniqueId().toString(),
                p.getName(),
                message
        );
    }
}
