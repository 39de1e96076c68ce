// Stand-in for the proxy console as a command source, not the real API: it holds every
// permission, and what it is sent is printed.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import net.kyori.adventure.text.Component;

import standin.Console;

public class ConsoleCommandSource implements CommandSource {

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(Component message) { Console.print("[console] " + Console.plain(message)); }
}
