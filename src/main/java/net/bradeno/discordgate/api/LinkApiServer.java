/*
 * Serves an HTTP API for the Discord bot on a configurable address and port, using the JDK's
 * built-in server and a two-thread pool. Each endpoint first checks the bearer secret and the HTTP
 * method, then parses a path segment or JSON body. It then reads or changes the shared link
 * storage. Anything that touches Bukkit players or the whitelist, or broadcasts chat, is handed to
 * the main thread with runTask. The JSON reply is sent without waiting for that task. start must
 * be called before requests are served, and stop is safe to call even if start failed.
 */
package net.bradeno.discordgate.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.bradeno.discordgate.DiscordGate;
import net.bradeno.discordgate.storage.LinkStorage;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class LinkApiServer {

    private final DiscordGate plugin;
    private final LinkStorage storage;
    private final int port;
    /**
     * Fixed at construction; changing the secret in config has no effect on a running server until
     * it is rebuilt.
     */
    private final String secret;
    /**
     * Both stay null if start fails or was never called, and stop checks for that.
     */
    private HttpServer server;
    private ExecutorService executor;
    private final Gson gson = new Gson();
    private final MiniMessage mm = MiniMessage.miniMessage();

    public LinkApiServer(DiscordGate plugin, LinkStorage storage, int port, String secret) {
        this.plugin = plugin;
        this.storage = storage;
        this.port = port;
        this.secret = secret;
    }

    public void start() {
        try {
            // The default binds to every interface; setting a loopback address limits the API to
            // local callers.
            String bindAddr = plugin.getConfig().getString("bind-address", "0.0.0.0");
            // A backlog of 0 lets the system choose its default queue length.
            server = HttpServer.create(new InetSocketAddress(bindAddr, port), 0);

            // Contexts match by path prefix, so the trailing slash makes this handle
            // "/dg/token/<token>". Paths without a slash, such as "/dg/unlink", also catch any
            // longer path starting with that text.
            server.createContext("/dg/token/", this::handleTokenLookup);
            server.createContext("/dg/whitelist", this::handleWhitelist);
            server.createContext("/dg/unlink", this::handleUnlink);
            server.createContext("/dg/admin-link", this::handleAdminLink);
            server.createContext("/dg/linked/", this::handleLinkedCheck);
            server.createContext("/dg/create-token", this::handleCreateToken);
            server.createContext("/dg/chat-in", this::handleChatIn);

            // At most two requests are processed at once; further ones wait for a free thread.
            executor = Executors.newFixedThreadPool(2);
            server.setExecutor(executor);
            server.start();
            plugin.getLogger().info("API server listening on " + bindAddr + ":" + port);
        } catch (IOException e) {
            // Startup failure is only logged; the plugin keeps running without the API.
            plugin.getLogger().severe("Failed to start API server on port " + port + ": " + e.getMessage());
        }
    }

    public void stop() {
        // A delay of 0 means exchanges still in progress are not waited for. The worker pool is
        // shut down too, as stopping the server leaves its threads running.
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdown();
    }

    // --- Helpers ---

    private boolean isAuthorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Compares against the exact header text. A missing header gives null, which never equals
        // the expected string, so it is refused.
        return ("Bearer " + secret).equals(auth);
    }

    /**
     * A string field, or the default when it is missing or not a primitive (null, object, array).
     */
    private static String field(JsonObject data, String key, String def) {
        // Primitives are converted to text, so {"uuid":5} yields "5". A JSON null, an object or an
        // array yields the default.
        return data.has(key) && data.get(key).isJsonPrimitive() ? data.get(key).getAsString() : def;
    }

    private void sendJson(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the character count, so non-ASCII replies get
        // the right Content-Length.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String readBody(HttpExchange ex) throws IOException {
        try (InputStream is = ex.getRequestBody();
             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }

    // --- Endpoints ---

    /**
     * GET /dg/token/<token>
     * Returns the pending link data for a token.
     */
    private void handleTokenLookup(HttpExchange ex) throws IOException {
        if (!isAuthorized(ex)) { sendJson(ex, 401, "{\"error\":\"Unauthorized\"}"); return; }
        if (!"GET".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }

        String path = ex.getRequestURI().getPath();
        // Everything after the prefix is the token; for "/dg/token/abc123" the token is "abc123".
        // A nested path such as "/dg/token/a/b" gives "a/b".
        String token = path.substring("/dg/token/".length()).trim();
        if (token.isEmpty()) { sendJson(ex, 400, "{\"error\":\"Missing token\"}"); return; }

        // A null result covers both an unknown token and an expired one; the reply cannot tell
        // them apart.
        JsonObject obj = storage.resolvePendingToken(token);
        if (obj == null) {
            sendJson(ex, 404, "{\"error\":\"Token not found or expired\"}");
        } else {
            sendJson(ex, 200, gson.toJson(obj));
        }
    }

    /**
     * POST /dg/whitelist
     * Body: { "uuid": "...", "discord_id": "...", "name": "...", "discord_name": "..." }
     */
    private void handleWhitelist(HttpExchange ex) throws IOException {
        if (!isAuthorized(ex)) { sendJson(ex, 401, "{\"error\":\"Unauthorized\"}"); return; }
        if (!"POST".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }

        JsonObject data;
        try {
            data = JsonParser.parseString(readBody(ex)).getAsJsonObject();
        } catch (Exception e) {
            sendJson(ex, 400, "{\"error\":\"Invalid JSON\"}");
            return;
        }

        String uuidStr = field(data, "uuid", null);
        String discordId = field(data, "discord_id", null);
        String name = field(data, "name", "Unknown");
        String discordName = field(data, "discord_name", "Unknown");

        // name and discord_name fall back to "Unknown", but the two identifiers have no fallback
        // and are required.
        if (uuidStr == null || discordId == null) {
            sendJson(ex, 400, "{\"error\":\"Missing uuid or discord_id\"}");
            return;
        }

        UUID uuid;
        try {
            uuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, "{\"error\":\"Invalid UUID\"}");
            return;
        }

        // Link, then whitelist on main thread
        storage.linkPlayer(uuidStr, name, discordId, discordName);
        Bukkit.getScheduler().runTask(plugin, () -> {
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            op.setWhitelisted(true);
            plugin.getLogger().info("Whitelisted " + name + " (" + uuid + ") → Discord " + discordId);
        });

        // Success is sent as soon as the whitelist task is queued, before it has run.
        sendJson(ex, 200, "{\"success\":true}");
    }

    /**
     * POST /dg/unlink
     * Body: { "uuid": "..." }
     */
    private void handleUnlink(HttpExchange ex) throws IOException {
        if (!isAuthorized(ex)) { sendJson(ex, 401, "{\"error\":\"Unauthorized\"}"); return; }
        if (!"POST".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }

        JsonObject data;
        try {
            data = JsonParser.parseString(readBody(ex)).getAsJsonObject();
        } catch (Exception e) {
            sendJson(ex, 400, "{\"error\":\"Invalid JSON\"}");
            return;
        }

        String uuidStr = field(data, "uuid", null);
        if (uuidStr == null) { sendJson(ex, 400, "{\"error\":\"Missing uuid\"}"); return; }

        UUID uuid;
        try {
            uuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, "{\"error\":\"Invalid UUID\"}");
            return;
        }

        // Unknown players get 404 before anything is changed, so no whitelist or kick task is
        // scheduled for them.
        if (!storage.isLinked(uuid)) {
            sendJson(ex, 404, "{\"error\":\"Player not linked\"}");
            return;
        }

        storage.unlinkPlayer(uuidStr);
        // Removing the player from the whitelist alone would not remove someone already online, so
        // an online player is also kicked.
        Bukkit.getScheduler().runTask(plugin, () -> {
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            op.setWhitelisted(false);
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) {
                // The kick text is fixed MiniMessage markup; "<code>" inside gold is not a known
                // tag here, so it is shown as literal text in the message.
                online.kick(mm.deserialize(
                        "<red><bold>Your Discord account has been unlinked.</bold></red>\n"
                        + "<gray>Re-link via <gold>/mc link <code></gold> in Discord.</gray>"));
            }
            plugin.getLogger().info("Unlinked + de-whitelisted " + uuid);
        });

        sendJson(ex, 200, "{\"success\":true}");
    }

    /**
     * POST /dg/admin-link
     * Body: { "mc_name": "Notch", "discord_id": "...", "discord_name": "..." }
     * Direct admin override — resolves MC name to UUID server-side and links without a token.
     */
    private void handleAdminLink(HttpExchange ex) throws IOException {
        if (!isAuthorized(ex)) { sendJson(ex, 401, "{\"error\":\"Unauthorized\"}"); return; }
        if (!"POST".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }

        JsonObject data;
        try {
            data = JsonParser.parseString(readBody(ex)).getAsJsonObject();
        } catch (Exception e) {
            sendJson(ex, 400, "{\"error\":\"Invalid JSON\"}");
            return;
        }

        // Unlike the other fields, the name is trimmed, so " Notch " resolves the same as "Notch".
        String mcName = data.has("mc_name") && data.get("mc_name").isJsonPrimitive()
                ? data.get("mc_name").getAsString().trim() : null;
        String discordId = field(data, "discord_id", null);
        String discordName = field(data, "discord_name", "Unknown");

        if (mcName == null || discordId == null) {
            sendJson(ex, 400, "{\"error\":\"Missing mc_name or discord_id\"}");
            return;
        }

        @SuppressWarnings("deprecation")
        OfflinePlayer target = Bukkit.getOfflinePlayer(mcName);
        // A player counts as known if they have joined before or are online now; otherwise 404,
        // and nothing is linked.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sendJson(ex, 404, "{\"error\":\"Player has never joined this server\"}");
            return;
        }

        // The stored name is the one the admin sent, not the player's recorded name, so its
        // spelling depends on the request.
        String uuidStr = target.getUniqueId().toString();
        storage.linkPlayer(uuidStr, mcName, discordId, discordName);

        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.getOfflinePlayer(target.getUniqueId()).setWhitelisted(true);
            plugin.getLogger().info("[Admin] Linked " + mcName + " (" + target.getUniqueId() + ") → Discord " + discordId);
        });

        // Concatenation is fine here because a UUID string contains only hex digits and hyphens.
        sendJson(ex, 200, "{\"success\":true,\"uuid\":\"" + uuidStr + "\"}");
    }

    /**
     * GET /dg/linked/<uuid>
     * Returns { "linked": true/false }
     */
    private void handleLinkedCheck(HttpExchange ex) throws IOException {
        if (!isAuthorized(ex)) { sendJson(ex, 401, "{\"error\":\"Unauthorized\"}"); return; }
        if (!"GET".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }

        String path = ex.getRequestURI().getPath();
        // The segment after the prefix must parse as a UUID; for "/dg/linked/abc" parsing fails
        // and 400 is returned.
        String uuidStr = path.substring("/dg/linked/".length()).trim();
        if (uuidStr.isEmpty()) { sendJson(ex, 400, "{\"error\":\"Missing uuid\"}"); return; }

        UUID uuid;
        try {
            uuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, "{\"error\":\"Invalid UUID\"}");
            return;
        }

        boolean linked = storage.isLinked(uuid);
        // Unknown and unlinked UUIDs both reply 200 with false; only a malformed path is an error.
        sendJson(ex, 200, "{\"linked\":" + linked + "}");
    }

    /**
     * POST /dg/chat-in
     * Body: { "mc_name": "...", "discord_name": "...", "message": "..." }
     * Broadcasts a Discord→MC chat message to all online players.
     * Respects chat-bridge-enabled in config.
     */
    private void handleChatIn(HttpExchange ex) throws IOException {
        if (!isAuthorized(ex)) { sendJson(ex, 401, "{\"error\":\"Unauthorized\"}"); return; }
        if (!"POST".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }

        // The switch is checked before the body is read, so a disabled bridge replies success with
        // a "skipped" marker whatever the body holds.
        if (!plugin.getConfig().getBoolean("chat-bridge-enabled", true)) {
            sendJson(ex, 200, "{\"success\":true,\"skipped\":\"disabled\"}");
            return;
        }

        JsonObject data;
        try {
            data = JsonParser.parseString(readBody(ex)).getAsJsonObject();
        } catch (Exception e) {
            sendJson(ex, 400, "{\"error\":\"Invalid JSON\"}");
            return;
        }

        String mcName = field(data, "mc_name", "Unknown");
        String discordName = field(data, "discord_name", "Unknown");
        String message = field(data, "message", "");
        // A missing message defaults to an empty string, so absent, empty and whitespace-only
        // messages all get 400.
        if (message.isBlank()) { sendJson(ex, 400, "{\"error\":\"Empty message\"}"); return; }

        String template = plugin.getConfig().getString("chat-format-dc-to-mc",
                "<gray>[DC]</gray> <white>{mc_name}</white> <dark_gray>({discord_name})</dark_gray><gray>:</gray> <white>{message}</white>");
        // Only the user-supplied values are escaped, so the template's own tags still render while
        // any tags typed in Discord show as plain text.
        String rendered = template
                .replace("{mc_name}", mm.escapeTags(mcName))
                .replace("{discord_name}", mm.escapeTags(discordName))
                .replace("{message}", mm.escapeTags(message));

        // The broadcast runs on the main thread; the API thread only queues it and replies at
        // once.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcast(mm.deserialize(rendered)));
        sendJson(ex, 200, "{\"success\":true}");
    }

    /**
     * POST /dg/create-token
     * Body: { "uuid": "...", "name": "..." }
     * Creates a pending link token for the given player.
     */
    private void handleCreateToken(HttpExchange ex) throws IOException {
        if (!isAuthorized(ex)) { sendJson(ex, 401, "{\"error\":\"Unauthorized\"}"); return; }
        if (!"POST".equals(ex.getRequestMethod())) { sendJson(ex, 405, "{\"error\":\"Method not allowed\"}"); return; }

        JsonObject data;
        try {
            data = JsonParser.parseString(readBody(ex)).getAsJsonObject();
        } catch (Exception e) {
            sendJson(ex, 400, "{\"error\":\"Invalid JSON\"}");
            return;
        }

        String uuidStr = field(data, "uuid", null);
        String name = field(data, "name", "Unknown");
        if (uuidStr == null) { sendJson(ex, 400, "{\"error\":\"Missing uuid\"}"); return; }

        UUID uuid;
        try {
            uuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, "{\"error\":\"Invalid UUID\"}");
            return;
        }

        // Only the UUID is checked; nothing confirms that the name matches the player or that the
        // player has joined.
        String token = storage.createPendingToken(uuid, name);
        // The reported lifetime comes from the config in minutes; with the default of 10 it is 10
        // × 60 = 600 seconds.
        long ttlSeconds = plugin.getConfig().getLong("token-ttl-minutes", 10) * 60L;
        sendJson(ex, 200, "{\"token\":\"" + token + "\",\"expires_in\":" + ttlSeconds + "}");
    }
}
