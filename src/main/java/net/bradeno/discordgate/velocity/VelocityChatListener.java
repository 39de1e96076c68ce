/*
 * Forwards proxy chat from linked players to the bot through VelocityChatRelay, but only when the
 * plugin's settings pick this proxy as the relay source. onChat runs each message through its
 * checks in order and sends it only if all of them pass.
 */
package net.bradeno.discordgate.velocity;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

import org.slf4j.Logger;

/**
 * Relays chat of linked players at the proxy level to the bot, only when
 * the chat bridge is enabled and chat-relay-source is "velocity".
 */
public class VelocityChatListener {

    private final DiscordGateVelocity plugin;
    private final VelocityLinkStorage storage;
    private final Logger              logger;

    public VelocityChatListener(DiscordGateVelocity plugin,
                                VelocityLinkStorage storage,
                                Logger logger) {
        this.plugin  = plugin;
        this.storage = storage;
        this.logger  = logger;
    }

    /**
     * LATE order lets earlier listeners deny the message first, and the allowed-result check below
     * skips those.
     */
    @Subscribe(order = PostOrder.LATE)
    public void onChat(PlayerChatEvent event) {
        // Settings are read from the plugin on each event, so a reload takes effect without
        // re-registering.
        if (!plugin.isChatBridgeEnabled()) return;
        if (!"velocity".equalsIgnoreCase(plugin.getChatRelaySource())) return;
        if (!event.getResult().isAllowed()) return;

        Player p = event.getPlayer();
        if (!storage.isLinked(p.getUniqueId())) return;
        String message = event.getMessage();
        // Null or whitespace-only messages such as "   " are dropped.
        if (message == null || message.isBlank()) return;

        VelocityChatRelay.sendChatToBot(
                plugin.getBotApiUrl(),
                plugin.getSecret(),
                p.getUniqueId().toString(),
                p.getUsername(),
                message,
                logger);
    }
}
