/*
 * Runs the proxy's HTTP API for the Discord bot: looking up and creating link codes, linking and
 * unlinking players, and showing Discord chat to players. start registers one handler per path
 * prefix on a two-thread pool. Each handler passes accept, then reads its path tail or a JSON body
 * through readJson, checks fields with field and parseUuid, and answers through sendJson. Link
 * state lives in the shared VelocityLinkStorage. The chat-in and create-token handlers read
 * settings from the plug-in object, so setPlugin has to run before requests reach them.
 */
package net.bradeno.discordgate.velocity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

/**
 * Embedded HTTP API for the bot on the proxy, with the same routes, bodies, statuses and error JSON
 * as the Paper side's LinkApiServer. Every endpoint checks the Bearer secret first. A proxy has no
 * whitelist, so linking is all that /dg/whitelist does, and a kick is a disconnect.
 */
public class VelocityApiServer {

    /**
     * Mojang's public profile API. The system property points lookups elsewhere, e.g. at a
     * stand-in on this machine.
     */
    private static final String MOJANG_API = "https://api.mojang.com";

    /**
     * Used to find online players by UUID or name and to reach every connected player.
     */
    private final ProxyServer server;
    private final VelocityLinkStorage storage;
    /**
     * Port, bind address and secret are fixed at construction, so changing them needs a new
     * instance.
     */
    private final int port;
    private final String bind;
    private final String secret;
    private final Logger logger;
    /**
     * Not final because it is assigned by setPlugin after construction; the chat-in and
     * create-token handlers read it on each request.
     */
    private DiscordGateVelocity plugin;
    /**
     * Both stay null if HttpServer.create throws in start, which is why stop checks each one.
     */
    private HttpServer http;
    private ExecutorService executor;
    private final Gson gson = new Gson();
    private final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * One client serves every Mojang lookup, and each connection attempt gives up after 5 seconds.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Only stores its arguments; no socket is opened until start.
     */
    public VelocityApiServer(ProxyServer server, VelocityLinkStorage storage, int port, String bind,
                             String secret, Logger logger) {
        this.server = server;
        this.storage = storage;
        this.port = port;
        this.bind = bind;
        this.secret = secret;
        this.logger = logger;
    }

    /**
     * Set before start. The TTL and chat settings are read from the plug-in on each request, so a
     * reload applies to them.
     */
    public void setPlugin(DiscordGateVelocity plugin) {
        this.plugin = plugin;
    }

    public void start() {
        try {
            // A backlog of 0 leaves the queue length of pending connections to the system default.
            http = HttpServer.create(new InetSocketAddress(bind, port), 0);
            // Contexts match by path prefix; the token and linked routes end in a slash so their
            // handlers can cut the code or UUID off the path.
            http.createContext("/dg/token/", this::handleTokenLookup);
            http.createContext("/dg/whitelist", this::handleWhitelist);
            http.createContext("/dg/unlink", this::handleUnlink);
            http.createContext("/dg/admin-link", this::handleAdminLink);
            http.createContext("/dg/linked/", this::handleLinkedCheck);
            http.createContext("/dg/create-token", this::handleCreateToken);
            http.createContext("/dg/chat-in", this::handleChatIn);
            // Two threads handle at most two requests at once, and an admin-link that falls
            // through to Mojang can hold one for up to the 8-second request timeout.
            executor = Executors.newFixedThreadPool(2);
            http.setExecutor(executor);
            http.start();
            logger.info("API server listening on {}:{}", bind, port);
        } catch (IOException e) {
            // The failure is only logged; start returns normally and the API stays down until a
            // new start.
            logger.error("Failed to start API server on port {}: {}", port, e.getMessage());
        }
    }

    public void stop() {
        // stop(0) closes at once without waiting for exchanges in flight, and shutdown lets queued
        // tasks finish while taking no new ones.
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdown();
    }

    /**
     * Sends a MiniMessage text to every player on the proxy.
     */
    public void broadcastAnnouncement(String rawMsg) {
        // Deserialized once, so every player gets the same Component.
        Component msg = mm.deserialize(rawMsg);
        server.getAllPlayers().forEach(p -> p.sendMessage(msg));
    }

    /**
     * Looks a name up with Mojang's profile API. Returns the dashed UUID, or null on any status but
     * 200 and on any error.
     */
    public String mojangUuidLookup(String name) {
        // The property is read on every call, so setting it at runtime redirects later lookups.
        String base = System.getProperty("discordgate.mojang-api-url", MOJANG_API);
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(base + "/users/profiles/minecraft/" + name))
                    .timeout(Duration.ofSeconds(8))
                    .GET()
                    .build();
            // Blocks the calling thread, which for admin-link is one of the two API workers.
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // Any answer other than 200 gives null, which admin-link turns into 404.
            if (resp.statusCode() != 200) return null;
            // A body without "id" throws here and ends in the catch below; a 32-digit id such as
            // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef, and
            // UUID.toString gives it back in lower case.
            String id = JsonParser.parseString(resp.body()).getAsJsonObject().get("id").getAsString();
            // Mojang answers 32 hex digits without dashes.
            return UUID.fromString(id.replaceFirst(
                    "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})",
                    "$1-$2-$3-$4-$5")).toString();
        } catch (Exception e) {
            // Timeouts, interruption, malformed JSON and bad ids all end here as null.
            return null;
        }
    }

    // --- Helpers ---

    /**
     * Answers 401 without the secret, then 405 for another method. Returns whether the request
     * may go on.
     */
    private boolean accept(HttpExchange ex, String method) throws IOException {
        // The header must equal "Bearer " plus the secret exactly; a missing header yields null
        // and fails. The secret is checked before the method, so a wrong secret gets 401 even on a
        // wrong method.
        if (!("Bearer " + secret).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            sendJson(ex, 401, "{\"error\":\"Unauthorized\"}");
            return false;
        }
        // The method name is compared case-sensitively, so a GET on a POST route answers 405.
        if (!method.equals(ex.getRequestMethod())) {
            sendJson(ex, 405, "{\"error\":\"Method not allowed\"}");
            return false;
        }
        return true;
    }

    /** The body as a JSON object, or null after answering 400. */
    private JsonObject readJson(HttpExchange ex) throws IOException {
        try (InputStream is = ex.getRequestBody()) {
            // An empty body parses to JSON null and an array or number is no object, so each makes
            // getAsJsonObject throw and gets a 400.
            return JsonParser.parseString(new String(is.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            // The response is already sent, so callers must return at once on null and write
            // nothing more.
            sendJson(ex, 400, "{\"error\":\"Invalid JSON\"}");
            return null;
        }
    }

    /** The UUID, or null after answering 400. */
    private UUID parseUuid(HttpExchange ex, String uuidStr) throws IOException {
        try {
            // A string that is no UUID, such as "nope", throws and gets a 400.
            return UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, "{\"error\":\"Invalid UUID\"}");
            return null;
        }
    }

    private static String field(JsonObject data, String key, String def) {
        // An absent key, a JSON null, an object or an array all fall back to def, while a number
        // comes back as its text, so "discord_id":42 reads as "42".
        return data.has(key) && data.get(key).isJsonPrimitive() ? data.get(key).getAsString() : def;
    }

    private void sendJson(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The body length is known up front, so the response is sent with a fixed length before
        // the body is written.
        ex.sendResponseHeaders(status, bytes.length);
        // Closing the body stream ends the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // --- Endpoints ---

    /**
     * GET /dg/token/<token>
     */
    private void handleTokenLookup(HttpExchange ex) throws IOException {
        if (!accept(ex, "GET")) return;
        // Everything after the prefix, trimmed, is the code; "/dg/token/" alone leaves an empty
        // string.
        String token = ex.getRequestURI().getPath().substring("/dg/token/".length()).trim();
        if (token.isEmpty()) { sendJson(ex, 400, "{\"error\":\"Missing token\"}"); return; }

        // The storage answers null when no usable code matches, which becomes 404.
        JsonObject obj = storage.resolvePendingToken(token);
        if (obj == null) {
            sendJson(ex, 404, "{\"error\":\"Token not found or expired\"}");
        } else {
            // The stored object is sent back whole, as the storage holds it.
            sendJson(ex, 200, gson.toJson(obj));
        }
    }

    /**
     * POST /dg/whitelist
     * Body: { "uuid": "...", "discord_id": "...", "name": "...", "discord_name": "..." }
     */
    private void handleWhitelist(HttpExchange ex) throws IOException {
        if (!accept(ex, "POST")) return;
        JsonObject data = readJson(ex);
        if (data == null) return;

        // uuid and discord_id are required, while both names fall back to "Unknown".
        String uuidStr = field(data, "uuid", null);
        String discordId = field(data, "discord_id", null);
        String name = field(data, "name", "Unknown");
        String discordName = field(data, "discord_name", "Unknown");
        if (uuidStr == null || discordId == null) {
            sendJson(ex, 400, "{\"error\":\"Missing uuid or discord_id\"}");
            return;
        }
        // The parsed UUID only validates the input and goes to the log; the storage gets the
        // string as sent.
        UUID uuid = parseUuid(ex, uuidStr);
        if (uuid == null) return;

        storage.linkPlayer(uuidStr, name, discordId, discordName);
        logger.info("Linked {} ({}) → Discord {}", name, uuid, discordId);
        sendJson(ex, 200, "{\"success\":true}");
    }

    /**
     * POST /dg/unlink
     * Body: { "uuid": "..." }
     */
    private void handleUnlink(HttpExchange ex) throws IOException {
        if (!accept(ex, "POST")) return;
        JsonObject data = readJson(ex);
        if (data == null) return;

        String uuidStr = field(data, "uuid", null);
        if (uuidStr == null) { sendJson(ex, 400, "{\"error\":\"Missing uuid\"}"); return; }
        UUID uuid = parseUuid(ex, uuidStr);
        if (uuid == null) return;

        // An unknown UUID gets 404 and changes nothing.
        if (!storage.isLinked(uuid)) {
            sendJson(ex, 404, "{\"error\":\"Player not linked\"}");
            return;
        }

        storage.unlinkPlayer(uuidStr);
        // Only a player connected to this proxy is disconnected; an offline player just loses the
        // link.
        server.getPlayer(uuid).ifPresent(p -> p.disconnect(mm.deserialize(
                "<red><bold>Your Discord account has been unlinked.</bold></red>\n"
                + "<gray>Re-link via <gold>/mc link <code></gold> in Discord.</gray>")));
        logger.info("Unlinked {}", uuid);
        sendJson(ex, 200, "{\"success\":true}");
    }

    /**
     * POST /dg/admin-link
     * Body: { "mc_name": "Notch", "discord_id": "...", "discord_name": "..." }
     * Resolves the name among online players, else through Mojang, and links without a token.
     */
    private void handleAdminLink(HttpExchange ex) throws IOException {
        if (!accept(ex, "POST")) return;
        JsonObject data = readJson(ex);
        if (data == null) return;

        // Unlike the other fields, mc_name is trimmed, so " Steve " matches an online Steve.
        String mcName = data.has("mc_name") && data.get("mc_name").isJsonPrimitive()
                ? data.get("mc_name").getAsString().trim() : null;
        String discordId = field(data, "discord_id", null);
        String discordName = field(data, "discord_name", "Unknown");
        if (mcName == null || discordId == null) {
            sendJson(ex, 400, "{\"error\":\"Missing mc_name or discord_id\"}");
            return;
        }

        // Online players match case-insensitively and the first match wins; orElseGet runs the
        // Mojang lookup only when nobody online matches.
        String uuidStr = server.getAllPlayers().stream()
                .filter(p -> p.getUsername().equalsIgnoreCase(mcName))
                .map(p -> p.getUniqueId().toString())
                .findFirst()
                .orElseGet(() -> mojangUuidLookup(mcName));
        // Null covers both a name Mojang does not know and any failed lookup.
        if (uuidStr == null) {
            sendJson(ex, 404, "{\"error\":\"Player has never joined this server\"}");
            return;
        }

        // The name is stored as the request typed it, not as the online player or Mojang spells
        // it.
        storage.linkPlayer(uuidStr, mcName, discordId, discordName);
        logger.info("[Admin] Linked {} ({}) → Discord {}", mcName, uuidStr, discordId);
        // The resolved UUID is returned so the bot learns which account was linked.
        sendJson(ex, 200, "{\"success\":true,\"uuid\":\"" + uuidStr + "\"}");
    }

    /**
     * GET /dg/linked/<uuid>
     */
    private void handleLinkedCheck(HttpExchange ex) throws IOException {
        if (!accept(ex, "GET")) return;
        String uuidStr = ex.getRequestURI().getPath().substring("/dg/linked/".length()).trim();
        if (uuidStr.isEmpty()) { sendJson(ex, 400, "{\"error\":\"Missing uuid\"}"); return; }
        UUID uuid = parseUuid(ex, uuidStr);
        if (uuid == null) return;

        // The boolean is concatenated straight in, giving {"linked":true} or {"linked":false}.
        sendJson(ex, 200, "{\"linked\":" + storage.isLinked(uuid) + "}");
    }

    /**
     * POST /dg/chat-in
     * Body: { "mc_name": "...", "discord_name": "...", "message": "..." }
     * Sends a Discord→MC chat message to every player on the proxy, when the bridge is enabled and
     * the proxy is the broadcast source.
     */
    private void handleChatIn(HttpExchange ex) throws IOException {
        if (!accept(ex, "POST")) return;
        // Both settings are checked before the body is read, so a skipped request answers 200 even
        // with a bad body.
        if (!plugin.isChatBridgeEnabled()) {
            sendJson(ex, 200, "{\"success\":true,\"skipped\":\"disabled\"}");
            return;
        }
        // Any other source means the Paper servers broadcast it.
        if (!"velocity".equalsIgnoreCase(plugin.getChatBroadcastSource())) {
            sendJson(ex, 200, "{\"success\":true,\"skipped\":\"source\"}");
            return;
        }
        JsonObject data = readJson(ex);
        if (data == null) return;

        String mcName = field(data, "mc_name", "Unknown");
        String discordName = field(data, "discord_name", "Unknown");
        String message = field(data, "message", "");
        // A missing or whitespace-only message gets 400, and only once both settings allow the
        // relay.
        if (message.isBlank()) { sendJson(ex, 400, "{\"error\":\"Empty message\"}"); return; }

        // escapeTags makes the values show their tags as text, so a name "<red>Bob" appears
        // literally, while the configured format keeps its own tags.
        Component rendered = mm.deserialize(plugin.getChatFormatDcToMc()
                .replace("{mc_name}", mm.escapeTags(mcName))
                .replace("{discord_name}", mm.escapeTags(discordName))
                .replace("{message}", mm.escapeTags(message)));
        // Every player on the proxy gets the same rendered line.
        for (Player p : server.getAllPlayers()) p.sendMessage(rendered);
        sendJson(ex, 200, "{\"success\":true}");
    }

    /**
     * POST /dg/create-token
     * Body: { "uuid": "...", "name": "..." }
     */
    private void handleCreateToken(HttpExchange ex) throws IOException {
        if (!accept(ex, "POST")) return;
        JsonObject data = readJson(ex);
        if (data == null) return;

        String uuidStr = field(data, "uuid", null);
        String name = field(data, "name", "Unknown");
        if (uuidStr == null) { sendJson(ex, 400, "{\"error\":\"Missing uuid\"}"); return; }
        UUID uuid = parseUuid(ex, uuidStr);
        if (uuid == null) return;

        String token = storage.createPendingToken(uuid, name);
        // expires_in is in seconds: a TTL of 10 minutes gives 600, and the 60L keeps the product a
        // long.
        sendJson(ex, 200, "{\"token\":\"" + token + "\",\"expires_in\":" + plugin.getTtlMinutes() * 60L + "}");
    }
}
