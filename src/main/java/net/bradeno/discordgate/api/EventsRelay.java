/*
 * Forwards a player event to the Discord bot's event endpoint as a JSON POST with the shared
 * bearer secret. The type, name and text are always sent, and the UUID only when given. The call
 * runs on a Bukkit async task with 5-second connect and 8-second request timeouts. A blank bot URL
 * silently skips the send. Responses of 400 or more and exceptions are logged as warnings.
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
 * Sends player events to the bot's /dg/event endpoint.
 */
public final class EventsRelay {

    private EventsRelay() {}

    /**
     * @param type    event type
     * @param mcName  player's in-game name
     * @param uuid    optional (may be null)
     * @param text    human-readable event string
     */
    public static void sendEvent(DiscordGate plugin, String type, String mcName, String uuid, String text) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String botUrl = plugin.getConfig().getString("bot-api-url", "").trim();
            // Returns quietly, like the chat relay, so events are simply not sent when no bot is
            // configured.
            if (botUrl.isEmpty()) return;

            String secret = plugin.getConfig().getString("secret", "");
            JsonObject body = new JsonObject();
            body.addProperty("type", type);
            body.addProperty("mc_name", mcName);
            // Only the UUID is optional; the other three keys are written even when their value is
            // null, as JSON null.
            if (uuid != null) body.addProperty("uuid", uuid);
            body.addProperty("text", text);

            String url = (botUrl.endsWith("/") ? botUrl.substring(0, botUrl.length() - 1) : botUrl) + "/dg/event";

            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();

            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + secret)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .timeout(Duration.ofSeconds(8))
                    .build();

            try {
                HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                // Successful sends produce no log line; only error statuses and exceptions are
                // reported.
                if (resp.statusCode() >= 400) {
                    plugin.getLogger().warning("[dg event] Bot responded " + resp.statusCode()
                            + ": " + resp.body());
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[dg event] Failed to reach bot: " + e.getMessage());
            }
        });
    }
}
