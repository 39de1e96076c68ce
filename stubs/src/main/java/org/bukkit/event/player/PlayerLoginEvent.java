// Stand-in for Bukkit's PlayerLoginEvent, not the real API.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerLoginEvent extends Event {

    /**
     * Only two of Bukkit's results; KICK_FULL, KICK_BANNED and KICK_WHITELIST are absent.
     */
    public enum Result { ALLOWED, KICK_OTHER }

    private final Player player;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public PlayerLoginEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    public Result getResult() { return result; }

    public Component kickMessage() { return kickMessage; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }
}
