// Stand-in for Velocity's PostLoginEvent, not the real API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public class PostLoginEvent {

    private final Player player;

    public PostLoginEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
