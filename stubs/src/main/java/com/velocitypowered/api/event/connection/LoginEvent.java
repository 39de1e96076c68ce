// Stand-in for Velocity's LoginEvent, not the real API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

public class LoginEvent implements ResultedEvent<ResultedEvent.ComponentResult> {

    private final Player player;
    private volatile ComponentResult result = ComponentResult.allowed();

    public LoginEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    @Override
    public ComponentResult getResult() { return result; }

    /**
     * Accepts null unchecked, whereas Velocity rejects a null result.
     */
    @Override
    public void setResult(ComponentResult result) { this.result = result; }
}
