// Stand-in for the server console as a command sender, not the real API: it holds every
// permission, and what it is sent is printed.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import standin.Console;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(Component message) { Console.print("[console] " + Console.plain(message)); }

    @Override
    public boolean hasPermission(String permission) { return true; }
}
