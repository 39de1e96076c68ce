// Stand-in for Bukkit's PluginCommand, not the real API: a command of plugin.yml, run through the
// executor and tab completer that the plug-in set.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) { super(name); }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public void execute(CommandSender sender, String label, String[] args) {
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(Component.text("/" + getName()));
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, label, args);
        return result == null ? new ArrayList<>() : result;
    }
}
