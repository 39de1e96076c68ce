// Stand-in for Velocity's CommandManager, not the real API: commands found by name or alias, run
// through hasPermission, execute and suggest.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

public class CommandManager {

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {}

    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public CommandMeta.Builder metaBuilder(String alias) { return new CommandMeta.Builder(alias); }

    public void register(CommandMeta meta, Command command) {
        meta.getAliases().forEach(a -> commands.put(a.toLowerCase(), (SimpleCommand) command));
    }

    public void execute(CommandSource source, String line) {
        String[] words = line.trim().split(" +");
        SimpleCommand command = commands.get(words[0].toLowerCase());
        Call call = new Call(source, Arrays.copyOfRange(words, 1, words.length));
        if (command == null || !command.hasPermission(call)) {
            source.sendMessage(Component.text("Unknown command."));
            return;
        }
        command.execute(call);
    }

    /** The suggestions for the last word; a line ending in a space suggests for an empty word. */
    public List<String> suggest(CommandSource source, String line) {
        String[] words = line.split(" ", -1);
        SimpleCommand command = commands.get(words[0].toLowerCase());
        Call call = new Call(source, Arrays.copyOfRange(words, 1, words.length));
        return command == null || !command.hasPermission(call) ? List.of() : command.suggest(call);
    }
}
