// Stand-in for the Discord bot and for Mojang's profile API, not the real services: one HTTP
// server on 127.0.0.1. It prints each request that the plug-ins send the bot (method, path,
// Authorization header, body) and answers 200; GET /users/profiles/minecraft/<name> answers a
// valid Minecraft name with its offline-mode UUID, as Mojang's API answers with the real one.
// Usage: java -cp stubs/target/standin-hosts.jar standin.BotStandIn <port>
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class BotStandIn {

    private static final String PROFILE = "/users/profiles/minecraft/";

    /** Every request to the bot, as printed. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public BotStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BotStandIn bot = new BotStandIn(Integer.parseInt(args[0]));
        System.out.println("Bot and Mojang stand-in on http://127.0.0.1:" + bot.port());
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(PROFILE)) {
            String name = path.substring(PROFILE.length());
            if (!name.matches("[A-Za-z0-9_]{3,16}")) {
                send(ex, 404, "{\"error\":\"Not Found\"}");
                return;
            }
            JsonObject profile = new JsonObject();
            profile.addProperty("id", Console.offlineUuid(name).toString().replace("-", ""));
            profile.addProperty("name", name);
            send(ex, 200, profile.toString());
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = ex.getRequestMethod() + " " + path + " "
                + ex.getRequestHeaders().getFirst("Authorization") + " " + body;
        System.out.println("[bot] " + line);
        received.add(line);
        send(ex, 200, "{\"success\":true}");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
