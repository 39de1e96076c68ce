package net.bradeno.discordgate.command;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.bradeno.discordgate.DiscordGate;
import net.bradeno.discordgate.storage.LinkStorage;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /dg: link status or a fresh code for players, and lock, unlock and reload for admins.
 * Branches are tested in order, as in the proxy's /dg, and every path returns true.
 */
public class DgLinkCommand implements CommandExecutor, TabCompleter {

    private static final String RULE = "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"
            + "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>";

    /**
     * Uses the server host's default time zone, so the "Linked at" value depends on where the
     * server runs.
     */
    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    private final DiscordGate plugin;
    private final LinkStorage storage;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public DgLinkCommand(DiscordGate plugin, LinkStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /dg reload
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("dg.admin")) {
                sender.sendMessage(mm.deserialize("<red>No permission.</red>"));
                return true;
            }
            // Every config read goes through getConfig(), so the edited file applies from the
            // next read on. Port, bind address and secret of the running API stay as started.
            plugin.reloadConfig();
            sender.sendMessage(mm.deserialize("<green>DiscordGate config reloaded.</green>"));
            return true;
        }

        // /dg lock | unlock
        if (args.length == 1 && (args[0].equalsIgnoreCase("lock") || args[0].equalsIgnoreCase("unlock"))) {
            if (!sender.hasPermission("dg.admin")) {
                sender.sendMessage(mm.deserialize("<red>No permission.</red>"));
                return true;
            }
            boolean lock = args[0].equalsIgnoreCase("lock");
            storage.setLinkingLocked(lock);
            if (lock) {
                sender.sendMessage(mm.deserialize(
                        "<red><bold>Linking locked.</bold></red> <gray>Unlinked players can no longer join.</gray>"));
                plugin.getLogger().info("Linking locked by " + name(sender));
            } else {
                sender.sendMessage(mm.deserialize(
                        "<green><bold>Linking unlocked.</bold></green> <gray>Players can link and join again.</gray>"));
                plugin.getLogger().info("Linking unlocked by " + name(sender));
            }
            return true;
        }

        // /dg  (default — link status / generate code)
        if (!(sender instanceof Player player)) {
            sender.sendMessage(mm.deserialize("<red>Player only.</red>"));
            return true;
        }

        UUID uuid = player.getUniqueId();
        // The link check comes before the lock check, so linked players still see their status
        // while linking is locked.
        if (storage.isLinked(uuid)) {
            JsonObject link = storage.getLink(uuid);
            String discordName = link != null && link.has("discord_name")
                    ? link.get("discord_name").getAsString() : "Unknown";
            long linkedAt = link != null && link.has("linked_at") ? link.get("linked_at").getAsLong() : 0L;
            // A missing or zero linked_at shows an em dash instead of a date.
            String dateStr = linkedAt > 0 ? FMT.format(Instant.ofEpochSecond(linkedAt)) : "\u2014";

            player.sendMessage(mm.deserialize(RULE + "\n"
                    + "<gold><bold>Discord Account Link</bold></gold>\n"
                    + "<gray>Status: </gray><green>Linked</green>\n"
                    + "<gray>Discord: </gray><aqua>" + discordName + "</aqua>\n"
                    + "<gray>Linked at: </gray><white>" + dateStr + "</white>\n"
                    + RULE));
        } else if (storage.isLinkingLocked()) {
            player.sendMessage(mm.deserialize(RULE + "\n"
                    + "<gold><bold>Discord Account Link</bold></gold>\n"
                    + "<gray>Status: </gray><red>Not linked</red>\n"
                    + "<red>Linking is currently disabled by an admin.</red>\n"
                    + RULE));
        } else {
            // A pending token is created each time an unlinked player runs /dg, replacing the
            // previous one.
            String token = storage.createPendingToken(uuid, player.getName());
            long ttlMinutes = plugin.getConfig().getLong("token-ttl-minutes", 10);
            player.sendMessage(mm.deserialize(RULE + "\n"
                    + "<gold><bold>Discord Account Link</bold></gold>\n"
                    + "<gray>Status: </gray><red>Not linked</red>\n"
                    + "<gray>Go to Discord and type:</gray>\n"
                    + "<yellow><bold>/mc link " + token + "</bold></yellow>\n"
                    + "<dark_gray>Expires in " + ttlMinutes + " minutes.</dark_gray>\n"
                    + RULE));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first word is completed, and only for admins.
        if (args.length != 1 || !sender.hasPermission("dg.admin")) return List.of();
        String prefix = args[0].toLowerCase();
        return List.of("reload", "lock", "unlock").stream().filter(s -> s.startsWith(prefix)).toList();
    }

    /**
     * Any sender that is not a player is reported as "Console".
     */
    private String name(CommandSender sender) {
        return sender instanceof Player p ? p.getName() : "Console";
    }
}
