/*
 * Relays joins and quits of linked players to the bot through VelocityEventsRelay. This happens
 * only while the plugin's events bridge is enabled and its chat relay source is "velocity". Both
 * handlers run at PostOrder.LATE, read the bot URL, secret and message format from the plugin on
 * each event, and replace {mc_name} with the username.
 */
package net.bradeno.discordgate.velocity;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;

import org.slf4j.Logger;

public class VelocityEventListener {

    private final DiscordGateVelocity plugin;
    private final VelocityLinkStorage storage;
    private final Logger              logger;

    public VelocityEventListener(DiscordGateVelocity plugin,
                                  VelocityLinkStorage storage, Logger logger) {
        this.plugin  = plugin;
        this.storage = storage;
        this.logger  = logger;
    }

    /**
     * Read on every event rather than cached, so the plugin's current setting applies.
     */
    private boolean enabled() { return plugin.isEventsBridgeEnabled(); }

    private boolean isJoinQuitSource() {
        // Comparing from the literal keeps a null setting from throwing; null simply gives false.
        return "velocity".equalsIgnoreCase(plugin.getChatRelaySource());
    }

    /* ── Join ── */
    @Subscribe(order = PostOrder.LATE)
    public void onPostLogin(PostLoginEvent event) {
        if (!enabled() || !isJoinQuitSource()) return;
        Player p = event.getPlayer();
        // Players without a link produce no join event.
        if (!storage.isLinked(p.getUniqueId())) return;
        String text = plugin.getEventsFormatJoin().replace("{mc_name}", p.getUsername());
        VelocityEventsRelay.sendEvent(
                plugin.getBotApiUrl(), plugin.getSecret(),
                "join", p.getUsername(), p.getUniqueId().toString(), text, logger);
    }

    /* ── Quit ── */
    @Subscribe(order = PostOrder.LATE)
    public void onDisconnect(DisconnectEvent event) {
        if (!enabled() || !isJoinQuitSource()) return;

        // Skip failed login attempts; fire for every login that got its join event, also when the
        // player left before joining a backend server.
        if (event.getLoginStatus() != DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN
                && event.getLoginStatus() != DisconnectEvent.LoginStatus.PRE_SERVER_JOIN) return;

        Player p = event.getPlayer();
        // The link is checked at disconnect time, so a player who is unlinked and then kicked by
        // /dg unlink gets no quit event if storage already reports them unlinked.
        if (!storage.isLinked(p.getUniqueId())) return;
        String text = plugin.getEventsFormatQuit().replace("{mc_name}", p.getUsername());
        VelocityEventsRelay.sendEvent(
                plugin.getBotApiUrl(), plugin.getSecret(),
                "quit", p.getUsername(), p.getUniqueId().toString(), text, logger);
    }
}
