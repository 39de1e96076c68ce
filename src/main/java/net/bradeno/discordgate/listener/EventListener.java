/*
 * Posts join, quit and death notices for linked players to the bot through EventsRelay.sendEvent.
 * Each notice is tagged with an event type and built from a configurable template. All three
 * handlers require events-bridge-enabled. Join and quit also require chat-relay-source to be
 * "paper", while death does not. Unlinked players produce no notice.
 */
package net.bradeno.discordgate.listener;

import net.bradeno.discordgate.DiscordGate;
import net.bradeno.discordgate.api.EventsRelay;
import net.bradeno.discordgate.storage.LinkStorage;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class EventListener implements Listener {

    private final DiscordGate plugin;
    private final LinkStorage storage;
    private final PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();

    public EventListener(DiscordGate plugin, LinkStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("events-bridge-enabled", true);
    }

    /**
     * Reads the same chat-relay-source key as the chat bridge; the comparison ignores case, so
     * "PAPER" also matches.
     */
    private boolean isJoinQuitSource() {
        return "paper".equalsIgnoreCase(plugin.getConfig().getString("chat-relay-source", "paper"));
    }

    /* Player Join */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled() || !isJoinQuitSource()) return;
        Player p = event.getPlayer();
        if (!storage.isLinked(p.getUniqueId())) return;

        String tmpl = plugin.getConfig().getString("events-format-join",
                ":inbox_tray: **{mc_name}** joined the server");
        // Only {mc_name} is filled in. For example, player Steve with the default template gives
        // ":inbox_tray: **Steve** joined the server".
        String text = tmpl.replace("{mc_name}", p.getName());

        EventsRelay.sendEvent(plugin, "join",
                p.getName(), p.getUniqueId().toString(), text);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (!enabled() || !isJoinQuitSource()) return;
        Player p = event.getPlayer();
        if (!storage.isLinked(p.getUniqueId())) return;

        String tmpl = plugin.getConfig().getString("events-format-quit",
                ":outbox_tray: **{mc_name}** left the server");
        String text = tmpl.replace("{mc_name}", p.getName());

        EventsRelay.sendEvent(plugin, "quit",
                p.getName(), p.getUniqueId().toString(), text);
    }

    /* Player Death */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        if (!enabled()) return;

        Player p = event.getEntity();
        if (!storage.isLinked(p.getUniqueId())) return;

        Component dm = event.deathMessage();
        // No notice is sent when the death message is null or serializes to blank text.
        if (dm == null) return;

        String deathMsg = plain.serialize(dm);
        if (deathMsg.isBlank()) return;

        String tmpl = plugin.getConfig().getString("events-format-death",
                ":skull: {death_message}");
        // {death_message} is replaced first. So a literal {mc_name} inside the death text is also
        // turned into the player name by the second replace.
        String text = tmpl
                .replace("{death_message}", deathMsg)
                .replace("{mc_name}", p.getName());

        EventsRelay.sendEvent(plugin, "death",
                p.getName(), p.getUniqueId().toString(), text);
    }
}
