/*
 * Handles the /dg proxy command by dispatching on the argument array to reload, lock/unlock,
 * self-unlink, announce, admin link or admin unlink, and otherwise shows the caller's link status
 * or issues a pending link token. Link state is read and written through the shared link storage.
 * Announcements go out through the API server's broadcast and, when asked, as an HTTP POST to the
 * bot. The bot URL, secret, self-unlink flag and token lifetime are cached by applyConfig, which
 * the constructor calls once. suggest offers tab completions for the same subcommands, filtered by
 * permission.
 */
package net.bradeno.discordgate.velocity;

import com.google.gson.JsonObject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

public class VelocityDgCommand implements SimpleCommand {

    private final DiscordGateVelocity plugin;
    private final ProxyServer         proxy;
    private final VelocityLinkStorage storage;
    private final VelocityApiServer   apiServer;
    private final Logger              logger;
    private final MiniMessage         mm   = MiniMessage.miniMessage();
    /**
     * One client serves both bot notifications; requests go out with sendAsync, so execute does
     * not wait for the bot's reply.
     */
    private final HttpClient          http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Turns the stored linked_at epoch seconds into day.month.year hour:minute in the proxy's
     * default time zone.
     */
    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    // Cached config values (set by applyConfig)
    private String  botApiUrl;
    /**
     * Sent as the Bearer token in the Authorization header of every bot request from this class.
     */
    private String  secret;
    private boolean allowSelfUnlink;
    /**
     * Used here only in the expiry text shown next to a newly issued token.
     */
    private long    ttlMinutes;

    public VelocityDgCommand(DiscordGateVelocity plugin, ProxyServer proxy,
                              VelocityLinkStorage storage, VelocityApiServer apiServer, Logger logger) {
        this.plugin     = plugin;
        this.proxy      = proxy;
        this.storage    = storage;
        this.apiServer  = apiServer;
        this.logger     = logger;
        applyConfig(plugin);
    }

    /**
     * Copies four values from the plugin into fields; they are snapshots, so plugin config changes
     * reach this command only after applyConfig runs again.
     */
    void applyConfig(DiscordGateVelocity plugin) {
        this.botApiUrl       = plugin.getBotApiUrl();
        this.secret          = plugin.getSecret();
        this.allowSelfUnlink = plugin.allowSelfUnlink();
        this.ttlMinutes      = plugin.getTtlMinutes();
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        CommandSource src = invocation.source();
        return src.hasPermission("dg.use") || src.hasPermission("dg.admin");
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // /dg reload
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // Each single-word branch tests args.length exactly, so for example "/dg reload now"
            // matches no subcommand and ends in the default status output for players.
            if (!source.hasPermission("dg.admin")) {
                source.sendMessage(mm.deserialize("<red>No permission.</red>"));
                return;
            }
            plugin.reload();
            source.sendMessage(mm.deserialize("<green>DiscordGate config reloaded.</green>"));
            return;
        }

        // /dg lock | unlock
        if (args.length == 1 && (args[0].equalsIgnoreCase("lock") || args[0].equalsIgnoreCase("unlock"))) {
            if (!source.hasPermission("dg.admin")) {
                source.sendMessage(mm.deserialize("<red>No permission.</red>"));
                return;
            }
            // True for "lock", false for "unlock", compared without case.
            boolean lock = args[0].equalsIgnoreCase("lock");
            // The stored flag is what the default branch below checks before it hands out a new
            // link token.
            storage.setLinkingLocked(lock);
            if (lock) {
                source.sendMessage(mm.deserialize(
                        "<red><bold>Linking locked.</bold></red> <gray>Unlinked players can no longer join.</gray>"));
                logger.info("Linking locked by {}", name(source));
            } else {
                source.sendMessage(mm.deserialize(
                        "<green><bold>Linking unlocked.</bold></green> <gray>Players can link and join again.</gray>"));
                logger.info("Linking unlocked by {}", name(source));
            }
            return;
        }

        // /dg unlink (self-unlink)
        if (args.length == 1 && args[0].equalsIgnoreCase("unlink")) {
            // The linked check runs before the allowSelfUnlink check, so an unlinked player is
            // told "not linked" even when self-unlinking is disabled.
            if (source instanceof Player player) {
                UUID uuid = player.getUniqueId();
                if (!storage.isLinked(uuid)) {
                    player.sendMessage(mm.deserialize("<yellow>Your account is not linked.</yellow>"));
                    return;
                }
                if (!allowSelfUnlink) {
                    player.sendMessage(mm.deserialize("<red>Self-unlinking is disabled. Contact an admin.</red>"));
                    return;
                }
                // Save dc_id before unlink so we can notify the bot
                JsonObject existing = storage.getLink(uuid);
                // dcId stays null when there is no link record or no discord_id field;
                // notifyBotUnlink then leaves that field out of its body.
                String dcId = (existing != null && existing.has("discord_id"))
                        ? existing.get("discord_id").getAsString() : null;

                // Storage is updated first, then the bot is told without waiting for its reply,
                // then the player is kicked.
                storage.unlinkPlayer(uuid.toString());
                notifyBotUnlink(uuid.toString(), dcId);
                player.disconnect(mm.deserialize(
                        "<yellow>You have unlinked your Discord account.\n" +
                        "Rejoin and use <gold>/mc link <code></gold> in Discord to re-link.</yellow>"
                ));
            } else {
                source.sendMessage(mm.deserialize("<red>Player only.</red>"));
            }
            return;
        }

        // /dg announce [--discord] <message>
        if (args.length >= 2 && args[0].equalsIgnoreCase("announce")) {
            if (!source.hasPermission("dg.admin")) {
                source.sendMessage(mm.deserialize("<red>No permission.</red>"));
                return;
            }
            // The flag is recognised only as the first word after announce; "/dg announce hi
            // --discord" broadcasts "hi --discord" in-game only.
            boolean sendToDiscord = args[1].equalsIgnoreCase("--discord");
            int msgStart = sendToDiscord ? 2 : 1;
            // Example: "/dg announce --discord" gives args of length 2 and msgStart 2, so only the
            // usage text is sent.
            if (msgStart >= args.length) {
                source.sendMessage(mm.deserialize("<yellow>Usage: /dg announce [--discord] <message></yellow>"));
                return;
            }
            // Example: args [announce, --discord, Server, restart] with msgStart 2 joins to
            // "Server restart".
            String rawMsg = String.join(" ", Arrays.copyOfRange(args, msgStart, args.length));

            // Always send in-game
            apiServer.broadcastAnnouncement(rawMsg);

            // Relay to Discord only when --discord flag used
            if (sendToDiscord) notifyBot(rawMsg, source);
            return;
        }
        // A bare "/dg announce" has one argument and so misses the length-2 branch above; without
        // this it would fall through to the default status output.
        if (args.length == 1 && args[0].equalsIgnoreCase("announce")) {
            source.sendMessage(mm.deserialize("<yellow>Usage: /dg announce [--discord] <message></yellow>"));
            return;
        }

        // /dg admin link <player> <discord_id>
        if (args.length >= 2 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("link")) {
            if (!source.hasPermission("dg.admin")) {
                source.sendMessage(mm.deserialize("<red>No permission.</red>"));
                return;
            }
            // Exactly four words are needed: admin, link, player name, Discord ID.
            if (args.length != 4) {
                source.sendMessage(mm.deserialize("<red>Usage: /dg admin link <player> <discord_id></red>"));
                return;
            }
            String targetName  = args[2];
            String discordId   = args[3];

            // String.matches must cover the whole string, so an 18-digit ID passes, while 16
            // digits or any letter fails.
            if (!discordId.matches("\\d{17,19}")) {
                source.sendMessage(mm.deserialize("<red>Invalid Discord ID. Must be a 17-19 digit number.</red>"));
                return;
            }

            // Try to resolve online player UUID; fallback to Mojang API for offline players
            String uuidStr = proxy.getAllPlayers().stream()
                    .filter(p -> p.getUsername().equalsIgnoreCase(targetName))
                    .map(p -> p.getUniqueId().toString())
                    .findFirst()
                    .orElse(null);
            // The Mojang lookup runs only when no online player matched; a null result from it
            // means the name could not be resolved.
            if (uuidStr == null) {
                uuidStr = apiServer.mojangUuidLookup(targetName);
            }
            if (uuidStr == null) {
                source.sendMessage(mm.deserialize("<red>Player not found. They must have joined at least once or be online.</red>"));
                return;
            }

            // The Discord name is stored as "Unknown" because only the ID is given here, and
            // unlike the unlink paths no bot request is sent.
            storage.linkPlayer(uuidStr, targetName, discordId, "Unknown");
            source.sendMessage(mm.deserialize(
                    "<green>Linked <white>" + targetName + "</white> → Discord ID <aqua>" + discordId + "</aqua>.</green>"
            ));
            logger.info("[Admin] {} manually linked {} → Discord {}", name(source), targetName, discordId);
            return;
        }

        // /dg admin unlink <player>
        if (args.length >= 2 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("unlink")) {
            if (!source.hasPermission("dg.admin")) {
                source.sendMessage(mm.deserialize("<red>No permission.</red>"));
                return;
            }
            // Exactly three words are needed: admin, unlink, player name.
            if (args.length != 3) {
                source.sendMessage(mm.deserialize("<red>Usage: /dg admin unlink <player></red>"));
                return;
            }
            String targetName = args[2];

            // Try online player first
            String uuidStr = proxy.getAllPlayers().stream()
                    .filter(p -> p.getUsername().equalsIgnoreCase(targetName))
                    .map(p -> p.getUniqueId().toString())
                    .findFirst()
                    .orElse(null);

            // Fallback: look up the name in storage
            if (uuidStr == null) uuidStr = storage.findUuidByName(targetName);

            // A name that resolves to no UUID and a UUID with no link both get the same "not
            // linked" reply.
            if (uuidStr == null || !storage.isLinked(UUID.fromString(uuidStr))) {
                source.sendMessage(mm.deserialize("<yellow>" + targetName + " is not linked.</yellow>"));
                return;
            }

            // Get discord_id before unlinking
            JsonObject targetLink = storage.getLink(UUID.fromString(uuidStr));
            String targetDcId = (targetLink != null && targetLink.has("discord_id"))
                    ? targetLink.get("discord_id").getAsString() : null;

            // The link is removed and the bot notified before any kick, so an online target is
            // disconnected only after storage no longer holds their link.
            storage.unlinkPlayer(uuidStr);
            notifyBotUnlink(uuidStr, targetDcId);

            // Kick if online
            proxy.getPlayer(UUID.fromString(uuidStr)).ifPresent(p ->
                    p.disconnect(mm.deserialize("<red>Your Discord account has been unlinked by an admin.</red>")));

            source.sendMessage(mm.deserialize("<green>Unlinked <white>" + targetName + "</white>.</green>"));
            logger.info("[Admin] {} unlinked {}", name(source), targetName);
            return;
        }

        // /dg  (default — link status / generate code)
        if (source instanceof Player player) {
            // Three outcomes: linked players see their link details, unlinked players see a
            // refusal while linking is locked, and otherwise a new token is created.
            UUID uuid = player.getUniqueId();

            if (storage.isLinked(uuid)) {
                JsonObject link = storage.getLink(uuid);
                String discordName = (link != null && link.has("discord_name"))
                        ? link.get("discord_name").getAsString() : "Unknown";
                // linked_at is read as epoch seconds; a missing field gives 0, which the next step
                // shows as a placeholder instead of a date.
                long linkedAt = (link != null && link.has("linked_at"))
                        ? link.get("linked_at").getAsLong() : 0L;

                String dateStr = linkedAt > 0
                        ? FMT.format(Instant.ofEpochSecond(linkedAt))
                        : "\u2014";

                player.sendMessage(mm.deserialize(
                    "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>\n" +
                    "<gold><bold>Discord Account Link</bold></gold>\n" +
                    "<gray>Status: </gray><green>Linked</green>\n" +
                    "<gray>Discord: </gray><aqua>" + discordName + "</aqua>\n" +
                    "<gray>Linked at: </gray><white>" + dateStr + "</white>\n" +
                    "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>"
                ));
            } else if (storage.isLinkingLocked()) {
                player.sendMessage(mm.deserialize(
                    "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>\n" +
                    "<gold><bold>Discord Account Link</bold></gold>\n" +
                    "<gray>Status: </gray><red>Not linked</red>\n" +
                    "<red>Linking is currently disabled by an admin.</red>\n" +
                    "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>"
                ));
            } else {
                // A token is requested from storage on each such call, tied to this UUID and
                // username, and is shown in the "/mc link" line below.
                String token = storage.createPendingToken(uuid, player.getUsername());
                player.sendMessage(mm.deserialize(
                    "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>\n" +
                    "<gold><bold>Discord Account Link</bold></gold>\n" +
                    "<gray>Status: </gray><red>Not linked</red>\n" +
                    "<gray>Go to Discord and type:</gray>\n" +
                    "<yellow><bold>/mc link " + token + "</bold></yellow>\n" +
                    "<dark_gray>Expires in " + ttlMinutes + " minutes.</dark_gray>\n" +
                    "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501</dark_gray>"
                ));
            }
        } else {
            source.sendMessage(mm.deserialize("<red>Player only.</red>"));
        }
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        String[] args   = invocation.arguments();
        CommandSource source = invocation.source();
        // The prefix is the last argument in lower case; with no arguments it is empty and every
        // candidate matches.
        String prefix   = args.length > 0 ? args[args.length - 1].toLowerCase() : "";

        // Covers both "/dg" and a partly typed first word; sources without dg.admin are offered
        // only "unlink".
        if (args.length <= 1) {
            List<String> subs = source.hasPermission("dg.admin")
                    ? List.of("unlink", "announce", "reload", "lock", "unlock", "admin")
                    : List.of("unlink");
            return subs.stream().filter(s -> s.startsWith(prefix)).toList();
        }
        // Second-word completion; announce offers only its flag.
        if (args.length == 2 && args[0].equalsIgnoreCase("announce")) {
            return List.of("--discord").stream().filter(s -> s.startsWith(prefix)).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return List.of("link", "unlink").stream().filter(s -> s.startsWith(prefix)).toList();
        }
        // The third word after admin is completed with online player names only, for both link and
        // unlink, and names are compared without case.
        if (args.length == 3 && args[0].equalsIgnoreCase("admin")) {
            // Suggest online player names
            return proxy.getAllPlayers().stream()
                    .map(Player::getUsername)
                    .filter(n -> n.toLowerCase().startsWith(prefix))
                    .toList();
        }
        // Any other position, such as the Discord ID, gets no suggestions.
        return List.of();
    }

    /**
     * Posts a JSON body with uuid and discord_id (each only when non-null) to the bot's
     * /dg/unlink-notify path; a null or empty URL skips the call with an info log.
     */
    private void notifyBotUnlink(String uuidStr, String discordId) {
        if (botApiUrl == null || botApiUrl.isEmpty()) {
            logger.info("[dg unlink-notify] bot-api-url not configured \u2014 skipped.");
            return;
        }
        JsonObject body = new JsonObject();
        if (uuidStr   != null) body.addProperty("uuid", uuidStr);
        if (discordId != null) body.addProperty("discord_id", discordId);

        // One trailing slash is dropped so the path joins cleanly, e.g. a base ending in "/" still
        // gives ".../dg/unlink-notify".
        String url = (botApiUrl.endsWith("/") ? botApiUrl.substring(0, botApiUrl.length() - 1) : botApiUrl)
                + "/dg/unlink-notify";

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + secret)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(8))
                .build();

        // Only the response status is logged; a failure is logged as a warning and swallowed by
        // returning null, so nothing reaches the caller.
        http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(r -> logger.info("[dg unlink-notify] Bot responded: {}", r.statusCode()))
                .exceptionally(e -> { logger.warn("[dg unlink-notify] Failed to reach bot: {}", e.getMessage()); return null; });
    }

    /**
     * Same request pattern as notifyBotUnlink, but to /dg/announce, with the message, the sender
     * name and, for players, the sender UUID.
     */
    private void notifyBot(String rawMsg, CommandSource source) {
        if (botApiUrl.isEmpty()) {
            logger.warn("[dg announce] bot-api-url not configured \u2014 Discord notification skipped.");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("message", rawMsg);
        body.addProperty("sender_name", name(source));
        // Console and other non-player sources have no UUID, so sender_uuid is left out.
        if (source instanceof Player p) {
            body.addProperty("sender_uuid", p.getUniqueId().toString());
        }

        String url = (botApiUrl.endsWith("/") ? botApiUrl.substring(0, botApiUrl.length() - 1) : botApiUrl)
                + "/dg/announce";

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + secret)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(8))
                .build();

        http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenAccept(r -> logger.info("[dg announce] Bot responded: {}", r.statusCode()))
                .exceptionally(e -> { logger.warn("[dg announce] Failed to reach bot: {}", e.getMessage()); return null; });
    }

    private String name(CommandSource source) {
        // Every non-player source is reported by the same "Console" label in logs and bot bodies.
        return source instanceof Player p ? p.getUsername() : "Console";
    }
}
