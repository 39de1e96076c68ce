// Stand-in for Velocity's CommandSource, not the real API: only what DiscordGate calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

public interface CommandSource {

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
