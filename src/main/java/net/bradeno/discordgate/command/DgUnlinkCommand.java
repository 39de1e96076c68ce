/*
 * Handles a player's request to drop their own Discord link. It turns away console senders,
 * players with no link, and servers where allow-self-unlink is false. Otherwise it removes the
 * stored link, takes the player off the whitelist, tells the bot through BotNotifier, and kicks
 * the player with re-link instructions. Every branch returns true, so Bukkit never prints the
 * command's usage text.
 */
package net.bradeno.discordgate.command;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.bradeno.discordgate.DiscordGate;
import net.bradeno.discordgate.api.BotNotifier;
import net.bradeno.discordgate.storage.LinkStorage;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DgUnlinkCommand implements CommandExecutor {

    private final DiscordGate plugin;
    private final LinkStorage storage;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public DgUnlinkCommand(DiscordGate plugin, LinkStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(mm.deserialize("<red>Player only.</red>"));
            return true;
        }

        UUID uuid = player.getUniqueId();

        // The link check runs before the config check, so an unlinked player is told they are not
        // linked even when self-unlinking is disabled.
        if (!storage.isLinked(uuid)) {
            player.sendMessage(mm.deserialize("<yellow>Your account is not linked.</yellow>"));
            return true;
        }

        if (!plugin.getConfig().getBoolean("allow-self-unlink", true)) {
            player.sendMessage(mm.deserialize("<red>Self-unlinking is disabled. Contact an admin.</red>"));
            return true;
        }

        JsonObject link = storage.getLink(uuid);
        // The Discord id must be read before the record is removed below, because getLink returns
        // null afterwards. It stays null when the record lacks discord_id, and that null is passed
        // on to the bot.
        String discordId = link != null && link.has("discord_id") ? link.get("discord_id").getAsString() : null;

        // Remove from storage and whitelist
        storage.unlinkPlayer(uuid.toString());
        player.setWhitelisted(false);

        // Notify bot
        BotNotifier.notifyUnlink(plugin, uuid.toString(), discordId);

        player.sendMessage(mm.deserialize("<green>Your Discord account has been unlinked. You will need to re-link to rejoin.</green>"));
        player.kick(mm.deserialize(
                "<yellow>You have unlinked your Discord account.\n"
                        + "Rejoin and use <gold>/mc link <code></gold> in Discord to re-link.</yellow>"
        ));
        return true;
    }
}
