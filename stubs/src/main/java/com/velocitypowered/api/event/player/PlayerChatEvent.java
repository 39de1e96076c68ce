// Stand-in for Velocity's PlayerChatEvent, not the real API.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

public class PlayerChatEvent implements ResultedEvent<PlayerChatEvent.ChatResult> {

    private final Player player;
    private final String message;
    private ChatResult result = new ChatResult(true);

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public String getMessage() { return message; }

    @Override
    public ChatResult getResult() { return result; }

    @Override
    public void setResult(ChatResult result) { this.result = result; }

    /**
     * Only a flag; Velocity's ChatResult can also carry a replacement message.
     */
    public record ChatResult(boolean isAllowed) implements ResultedEvent.Result {}
}
