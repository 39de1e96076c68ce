// Stand-in for Velocity's DisconnectEvent, not the real API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public class DisconnectEvent {

    /**
     * Velocity has more statuses, such as CONFLICTING_LOGIN.
     */
    public enum LoginStatus { SUCCESSFUL_LOGIN, PRE_SERVER_JOIN, CANCELLED_BY_PROXY }

    private final Player player;
    private final LoginStatus loginStatus;

    public DisconnectEvent(Player player, LoginStatus loginStatus) {
        this.player = player;
        this.loginStatus = loginStatus;
    }

    public Player getPlayer() { return player; }

    public LoginStatus getLoginStatus() { return loginStatus; }
}
