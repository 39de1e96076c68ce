/*
 * Tells the Discord bot, by an authenticated JSON POST to its unlink-notify endpoint, that a
 * player was unlinked. All work, including reading the config, happens on a Bukkit async task, so
 * callers on the main thread never wait on the network. A missing bot URL is logged and skipped.
 * Failures are logged as warnings and not retried.
 */
package net.bradeno.discordgate.api;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.bradeno.discordgate.DiscordGate;

import org.bukkit.Bukkit;

/**
 * Sends fire-and-forget POST calls to the Discord Bot's DiscordGate endpoints.
 * Always defers HTTP to an async task.
 */
public final class BotNotifier {

    private BotNotifier() {}

    public static void notifyUnlink(DiscordGate plugin, String uuidStr, String discordId) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The URL is read inside the task, so a config reload takes effect on the next call. A
            // blank or whitespace-only value counts as not configured.
            String botUrl = plugin.getConfig().getString("bot-api-url", "").trim();
            if (botUrl.isEmpty()) {
                plugin.getLogger().info("[dg unlink-notify] bot-api-url not configured — skipped.");
                return;
            }

            String secret = plugin.getConfig().getString("secret", "");
            JsonObject body = new JsonObject();
            // Null arguments are left out of the body rather than sent as JSON nulls, so either
            // identifier alone may be sent.
            if (uuidStr != null)     body.addProperty("uuid",        uuidStr);
            if (discordId != null)   body.addProperty("discord_id",  discordId);

            String url = (botUrl.endsWith("/") ? botUrl.substring(0, botUrl.length() - 1) : botUrl)
                    + "/dg/unlink-notify";

            // A new client is built per call. The connection attempt is limited to 5 seconds and
            // the whole request to 8.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + secret)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .timeout(Duration.ofSeconds(8))
                    .build();

            try {
                HttpResponse<String> response = client.send(
                        request, HttpResponse.BodyHandlers.ofString());
                // Every status is logged at info level, including error codes; the response is not
                // otherwise acted on.
                plugin.getLogger().info("[dg unlink-notify] Bot responded: " + response.statusCode());
            } catch (Exception e) {
                plugin.getLogger().warning("[dg unlink-notify] Failed to reach bot: " + e.getMessage());
            }
        });
    }
}
