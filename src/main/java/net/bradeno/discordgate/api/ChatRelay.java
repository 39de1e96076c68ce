/*
 * Mirrors one in-game chat message to the Discord bot. It posts the player's UUID, name and text
 * as JSON, with a bearer secret, to the bot's chat-out endpoint. The request runs on a Bukkit
 * async task, so the chat event that calls it is not held up by the network. If no bot URL is
 * configured nothing is sent or logged. Only failed requests and error responses are logged.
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
 * Sends fire-and-forget POST calls to {@code /dg/chat-out} on the Discord Bot
 * so MC player chat gets mirrored into Discord.
 *
 * <p>Always deferred to an async task.</p>
 */
public final class ChatRelay {

    private ChatRelay() {}

    public static void sendChatToBot(DiscordGate plugin, String uuid, String mcName, String message) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String botUrl = plugin.getConfig().getString("bot-api-url", "").trim();
            // Unlike the unlink notifier, this does not log the skip, since it would fire for
            // every chat line.
            if (botUrl.isEmpty()) return; // silent — chat-relay just no-ops

            String secret = plugin.getConfig().getString("secret", "");

            JsonObject body = new JsonObject();
            // Gson stores a null string as a JSON null, so all three keys are always present in
            // the body.
            body.addProperty("uuid",    uuid);
            body.addProperty("mc_name", mcName);
            body.addProperty("message", message);

            String url = (botUrl.endsWith("/") ? botUrl.substring(0, botUrl.length() - 1) : botUrl)
                    + "/dg/chat-out";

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
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                // Statuses below 400 are treated as success and not logged. For 400 and above, the
                // bot's reply body is included to show why it refused.
                if (response.statusCode() >= 400) {
                    plugin.getLogger().warning(
                            "[dg chat-out] Bot responded " + response.statusCode() + ": " + response.body());
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[dg chat-out] Failed to reach bot: " + e.getMessage());
            }
        });
    }
}
