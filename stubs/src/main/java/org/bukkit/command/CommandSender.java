// Stand-in for Bukkit's CommandSender, not the real API: only what DiscordGate calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
