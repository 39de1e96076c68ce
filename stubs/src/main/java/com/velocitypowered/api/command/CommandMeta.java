// Stand-in for Velocity's CommandMeta, not the real API: the aliases a command is found by.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.List;

public final class CommandMeta {

    private final List<String> aliases;

    private CommandMeta(List<String> aliases) { this.aliases = aliases; }

    public List<String> getAliases() { return aliases; }

    public static final class Builder {

        private final List<String> aliases = new ArrayList<>();

        Builder(String alias) { aliases.add(alias); }

        public Builder aliases(String... more) {
            aliases.addAll(List.of(more));
            return this;
        }

        public CommandMeta build() { return new CommandMeta(List.copyOf(aliases)); }
    }
}
