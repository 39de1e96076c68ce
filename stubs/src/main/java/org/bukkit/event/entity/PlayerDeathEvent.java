// Stand-in for Bukkit's PlayerDeathEvent, not the real API.
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {

    private final Player player;
    /**
     * This stub has no setter, unlike Paper, so a handler cannot change the message.
     */
    private final Component deathMessage;

    public PlayerDeathEvent(Player player, Component deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() { return player; }

    public Component deathMessage() { return deathMessage; }
}
