/*
 * Posts one player event as JSON to the bot's /dg/event path on a background task and only logs
 * the outcome. Nothing is returned, so callers never see a failure.
 */
package net.bradeno.discordgate.velocity;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * Fire-and-forget player events to the Discord bot.
 */
public final class VelocityEventsRelay {

    /**
     * Private so the class is used only through its static method.
     */
    private VelocityEventsRelay() {}

    /**
     * Sends a player event to the bot.
     *
     * @param type    event type, e.g. "join" or "quit"
     * @param mcName  Minecraft player username
     * @param uuid    Player UUID string (nullable)
     * @param text    Pre-formatted message
     */
    public static void sendEvent(String botUrl, String secret,
                                  String type, String mcName, String uuid,
                                  String text, Logger logger) {
        // A null or blank bot URL turns the relay off without any log.
        if (botUrl == null || botUrl.isBlank()) return;
        // The body, client and request are all built inside the task, so the calling event handler
        // returns at once and only the pool thread blocks in client.send.
        CompletableFuture.runAsync(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("type",    type);
            body.addProperty("mc_name", mcName);
            if (uuid != null) body.addProperty("uuid", uuid);
            body.addProperty("text", text);

            String url = (botUrl.endsWith("/") ? botUrl.substring(0, botUrl.length() - 1) : botUrl) + "/dg/event";
            // A new client is built for each event, with a 5-second connect timeout; the request
            // itself has an 8-second timeout.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + secret)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .timeout(Duration.ofSeconds(8))
                    .build();
            try {
                HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                // Only status codes of 400 and above are logged, together with the response body;
                // successful replies are silent.
                if (resp.statusCode() >= 400)
                    logger.warn("[dg event] Bot responded {}: {}", resp.statusCode(), resp.body());
            } catch (Exception e) {
                // Any exception, including a timeout, is logged as a warning and dropped here.
                logger.warn("[dg event] Failed to reach bot: {}", e.getMessage());
            }
        });
    }
}
