/*
 * Sends one chat line as JSON to the bot on a background task, so the caller gets no result back.
 * A failed send and any error status only show up as a warning in the given logger. No state is
 * kept between calls; each send builds its own HttpClient and request.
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
 * Fire-and-forget chat of linked players to the Discord bot's /dg/chat-out.
 */
public final class VelocityChatRelay {

    private VelocityChatRelay() {}

    public static void sendChatToBot(String botUrl, String secret,
                                     String uuid, String mcName, String message, Logger logger) {
        // A null or blank bot URL turns relaying off, and no task is started at all.
        if (botUrl == null || botUrl.isBlank()) return;
        // Runs on the common pool, so chat handling never waits on the bot.
        CompletableFuture.runAsync(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("uuid",    uuid);
            body.addProperty("mc_name", mcName);
            body.addProperty("message", message);

            String url = (botUrl.endsWith("/") ? botUrl.substring(0, botUrl.length() - 1) : botUrl) + "/dg/chat-out";
            // Connecting may take up to 5 seconds, and the whole request, set below, up to 8
            // seconds.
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
                // Only status 400 and above is logged.
                if (resp.statusCode() >= 400)
                    logger.warn("[dg chat-out] Bot responded {}: {}", resp.statusCode(), resp.body());
            } catch (Exception e) {
                // Only the exception's message is logged, not its stack trace, and the message is
                // not sent again.
                logger.warn("[dg chat-out] Failed to reach bot: {}", e.getMessage());
            }
        });
    }
}
