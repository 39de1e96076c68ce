/*
 * Base for tests that boot a plug-in host in this process and drive it through console lines and
 * its HTTP API. Subclasses supply the config writer, launcher, data folder, config name and the
 * two chat-relay-source values. start fills settings with a free port and the bot's address, then
 * restart writes the config, clears captured output and the bot's queue and launches the host.
 * Tests send console lines with run, call the API with post and get, and look at requests the bot
 * received with botGot and botGotNothing. One bot server is shared by every test in a class.
 */
package net.bradeno.discordgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BotStandIn;
import standin.Console;

/**
 * Starts a plug-in in its stand-in host on a temporary folder and a free port, with the bot and
 * Mojang stand-in on this machine. The tests here run against both hosts, whose API, login gate and
 * /dg share routes and messages.
 */
public abstract class HostTest {

    /**
     * start writes this into the config, while the instance field secret is what requests send, so
     * a test can change that field to provoke a 401.
     */
    static final String SECRET = "test-secret";
    /**
     * Shared by every test in the class; restart empties its received queue.
     */
    static BotStandIn bot;
    final HttpClient http = HttpClient.newHttpClient();
    /**
     * A fresh folder for each test, so every test starts with no config or storage files.
     */
    @TempDir protected Path dir;
    protected Console host;
    /**
     * Set by start; a test that launches without start sets it by hand.
     */
    int port;
    String secret = SECRET;
    protected final Map<String, String> settings = new LinkedHashMap<>();
    /**
     * Requests already taken from the bot's queue but not yet matched, kept so a later botGot can
     * still find them.
     */
    final List<String> botLines = new ArrayList<>();

    /** Writes the host's config file from settings. */
    protected abstract void writeConfig() throws Exception;

    protected abstract Console launch() throws Exception;

    protected abstract Path dataDir();

    protected abstract String configName();

    @BeforeAll
    static void startBot() throws Exception {
        bot = new BotStandIn(0);
        // Set before any host starts, so every Mojang lookup goes to the bot server's address.
        System.setProperty("discordgate.mojang-api-url", "http://127.0.0.1:" + bot.port());
    }

    @AfterAll
    static void stopBot() { bot.stop(); }

    @AfterEach
    void stopHost() {
        // Null when the test already stopped the host itself.
        if (host != null) host.stop();
    }

    /** Starts the host with the test settings plus the given key/value pairs. */
    protected void start(String... keyValues) throws Exception {
        // Opening and closing a socket on port 0 picks a free port for the host.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // These defaults go in first, and restart applies the test's pairs afterwards, so a test
        // can override any of them.
        settings.put("port", String.valueOf(port));
        settings.put("bind-address", "127.0.0.1");
        settings.put("secret", SECRET);
        settings.put("bot-api-url", "http://127.0.0.1:" + bot.port());
        settings.put("chat-relay-source", relaySource());
        restart(keyValues);
    }

    /** The chat-relay-source value that makes this host relay. */
    protected abstract String relaySource();

    protected abstract String otherSource();

    void restart(String... keyValues) throws Exception {
        // Arguments come as key, value pairs, and an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) settings.put(keyValues[i], keyValues[i + 1]);
        Files.createDirectories(dataDir());
        writeConfig();
        // Clearing the output here makes out() show only this launch.
        Console.lines.clear();
        bot.received.clear();
        host = launch();
    }

    /** Edits the config and reloads it with /dg reload. */
    protected void reconfigure(String... keyValues) throws Exception {
        // The edited config takes effect through the console's "dg reload", so this also exercises
        // the reload branch of /dg.
        for (int i = 0; i < keyValues.length; i += 2) settings.put(keyValues[i], keyValues[i + 1]);
        writeConfig();
        run("dg reload");
    }

    protected void run(String... lines) {
        for (String line : lines) host.run(line);
    }

    protected String out() { return String.join("\n", Console.lines); }

    /**
     * With limit -1 the trailing empty piece is kept, so pieces minus one is the count; "a X b X"
     * split on "X" gives three pieces, so 2.
     */
    protected int count(String text) { return out().split(Pattern.quote(text), -1).length - 1; }

    /** The last link code shown. */
    String code() {
        // The loop keeps the last match, so after several logins this is the newest code.
        Matcher m = Pattern.compile("/mc link ([A-Z]+\\d+)").matcher(out());
        String code = null;
        while (m.find()) code = m.group(1);
        // Fails with the whole output shown when no code was printed.
        assertNotNull(code, out());
        return code;
    }

    /**
     * Uses the offline-mode UUID for the name, the same one the host gives a player logging in
     * under that name.
     */
    protected static UUID uuid(String name) { return Console.offlineUuid(name); }

    HttpResponse<String> api(String method, String path, String body) throws Exception {
        // Every request carries the current value of the secret field.
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Authorization", "Bearer " + secret)
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        // host.sync runs after every call, before the test looks at output.
        host.sync();
        return resp;
    }

    protected HttpResponse<String> post(String path, String body) throws Exception { return api("POST", path, body); }

    protected HttpResponse<String> get(String path) throws Exception { return api("GET", path, null); }

    protected void link(String name) throws Exception {
        // Every link uses the same Discord id and "dc_" plus the name, which the /dg status test
        // checks for.
        assertEquals(200, post("/dg/whitelist", "{\"uuid\":\"" + uuid(name) + "\",\"discord_id\":\"123456789012345678\","
                + "\"name\":\"" + name + "\",\"discord_name\":\"dc_" + name + "\"}").statusCode());
    }

    protected boolean linked(String name) throws Exception {
        // Treats any body containing "true" as linked.
        return get("/dg/linked/" + uuid(name)).body().contains("true");
    }

    /** A request to the bot that holds the text; the relays may arrive in any order. */
    protected String botGot(String text) throws Exception {
        // Looks for up to five seconds, first through requests already seen and then polling 100
        // ms at a time; a match is removed so it cannot satisfy a second call.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            for (String seen : botLines) {
                if (seen.contains(text)) {
                    botLines.remove(seen);
                    return seen;
                }
            }
            String line = bot.received.poll(100, TimeUnit.MILLISECONDS);
            if (line != null) botLines.add(line);
        }
        throw new AssertionError("bot got nothing with " + text + ": " + botLines);
    }

    protected void botGotNothing(String text) throws Exception {
        // Drains requests until none arrives for 700 ms, then checks that none holds the text;
        // drained requests stay in botLines.
        for (String line; (line = bot.received.poll(700, TimeUnit.MILLISECONDS)) != null; ) botLines.add(line);
        assertFalse(botLines.stream().anyMatch(l -> l.contains(text)), botLines.toString());
    }

    // --- Start, stop and storage ---

    @Test
    void startsWithDefaultConfigAndSavesOnStop() throws Exception {
        // Launched without start, so no config exists yet and the host writes its default one.
        host = launch();
        // 4321 is the port the default config leaves the API on.
        port = 4321;
        String config = Files.readString(dataDir().resolve(configName()));
        assertTrue(config.contains("kick-message"));
        // A request with this value is answered 401.
        secret = "CHANGE-ME";
        assertEquals(401, get("/dg/linked/" + uuid("Steve")).statusCode());
        // Accepts both "secret: value" and "secret=value", with or without a quote, and reads the
        // value the host wrote.
        Matcher written = Pattern.compile("(?m)^secret\\s*[:=]\\s*\"?([\\w-]+)").matcher(config);
        assertTrue(written.find(), config);
        secret = written.group(1);
        link("Steve");
        host.stop();
        host = null;
        // Stopping the host must leave the link in linked.json and a state.json beside it.
        assertTrue(Files.readString(dataDir().resolve("linked.json")).contains(uuid("Steve").toString()));
        assertTrue(Files.exists(dataDir().resolve("state.json")));
    }

    @Test
    void linksLockAndCodesSurviveRestartButExpiredCodesAreDropped() throws Exception {
        Files.createDirectories(dataDir());
        // A code that expired five seconds ago is written before start, and start has to remove it
        // from the file.
        Files.writeString(dataDir().resolve("pending.json"), "{\"OLD1\":{\"uuid\":\"" + uuid("Old")
                + "\",\"name\":\"Old\",\"expires_at\":" + (Instant.now().getEpochSecond() - 5) + "}}");
        start();
        assertFalse(Files.readString(dataDir().resolve("pending.json")).contains("OLD1"));
        link("Steve");
        run("login Alex");
        // The code shown to Alex, the link and the lock must all survive the restart below.
        String code = code();
        run("dg lock");
        host.stop();
        restart();
        assertTrue(linked("Steve"));
        assertEquals(200, get("/dg/token/" + code).statusCode());
        run("login Bob");
        assertTrue(out().contains("[kick Bob] Linking is currently disabled."), out());
    }

    @Test
    void codeExpiresAfterItsLastSecond() throws Exception {
        start("token-ttl-minutes", "0");
        get("/dg/token/WARM1");
        while (System.currentTimeMillis() % 1000 > 300) Thread.sleep(20);
        // Waits until less than 300 ms of the current second have passed, then with a TTL of 0 the
        // code answers expires_in 0, resolves at once and is gone 1.2 seconds later.
        String body = post("/dg/create-token", "{\"uuid\":\"" + uuid("Steve") + "\",\"name\":\"Steve\"}").body();
        assertTrue(body.contains("\"expires_in\":0"), body);
        // Cuts the token out of the JSON body with a regex.
        String token = body.replaceAll(".*\"token\":\"(\\w+)\".*", "$1");
        assertEquals(200, get("/dg/token/" + token).statusCode());
        Thread.sleep(1200);
        assertEquals(404, get("/dg/token/" + token).statusCode());
    }

    // --- Login gate ---

    @Test
    void loginRefusesUnlinkedWithCodeAndAdmitsLinked() throws Exception {
        start();
        // An unlinked login is refused, and code() checks that the refusal showed a code.
        run("login Steve");
        assertTrue(out().contains("[kick Steve] Discord account not linked!"), out());
        assertFalse(out().contains("[join] Steve"));
        code();
        link("Steve");
        run("login Steve");
        assertTrue(out().contains("[join] Steve"), out());
    }

    @Test
    void welcomeShowsOnceAfterLinking() throws Exception {
        start();
        link("Steve");
        run("login Steve", "quit Steve", "login Steve");
        // Two logins after linking show the welcome once.
        assertEquals(1, count("[to Steve] Welcome, Steve!"), out());
    }

    @Test
    void lockNeedsAdminAndStopsCodes() throws Exception {
        start();
        // dg.use without dg.admin cannot lock, and since nothing got locked Alex still gets a
        // code.
        run("perm Steve dg.use", "as Steve dg lock", "login Alex");
        assertTrue(out().contains("[to Steve] No permission."), out());
        code();
        Console.lines.clear();
        // Once locked, both the login gate and /dg report the lock and show no code.
        run("dg lock", "login Alex", "perm Alex dg.use", "as Alex dg");
        assertTrue(out().contains("[kick Alex] Linking is currently disabled."), out());
        assertTrue(out().contains("Linking is currently disabled by an admin."), out());
        assertFalse(out().contains("/mc link"), out());
        run("dg unlock", "login Alex");
        code();
    }

    // --- /dg ---

    @Test
    void dgShowsCodeWhenUnlinkedAndStatusWhenLinked() throws Exception {
        start();
        run("perm Steve dg.use", "as Steve dg");
        // The code shown to Steve resolves to his UUID.
        assertTrue(get("/dg/token/" + code()).body().contains(uuid("Steve").toString()));
        link("Steve");
        // The second line runs /dg from the console, which is refused as player only.
        run("as Steve dg", "dg");
        assertTrue(out().contains("Discord: dc_Steve\nLinked at: "), out());
        assertTrue(out().contains("[console] Player only."), out());
    }

    // --- API ---

    @Test
    void tokenLookupAnswersTheNewestPendingCode() throws Exception {
        start();
        run("login Steve");
        String first = code();
        run("login Steve");
        // The newest code resolves even in lower case, while the first one now answers 404.
        String body = get("/dg/token/" + code().toLowerCase()).body();
        assertTrue(body.contains("\"uuid\":\"" + uuid("Steve") + "\"") && body.contains("\"name\":\"Steve\"")
                && body.contains("\"expires_at\":"), body);
        assertEquals(404, get("/dg/token/" + first).statusCode());
    }

    @Test
    void whitelistLinksAndLinkedAnswers() throws Exception {
        start();
        assertEquals("{\"linked\":false}", get("/dg/linked/" + uuid("Steve")).body());
        link("Steve");
        assertEquals("{\"linked\":true}", get("/dg/linked/" + uuid("Steve")).body());
    }

    @Test
    void unlinkUnlinksAndKicksOnlinePlayer() throws Exception {
        start();
        link("Steve");
        run("login Steve");
        assertEquals(200, post("/dg/unlink", "{\"uuid\":\"" + uuid("Steve") + "\"}").statusCode());
        assertFalse(linked("Steve"));
        assertTrue(out().contains(" Steve] Your Discord account has been unlinked."), out());
        assertTrue(out().contains("[quit] Steve"), out());
    }

    @Test
    void adminLinkResolvesAPlayerWhoJoined() throws Exception {
        start();
        link("Steve");
        run("login Steve", "quit Steve");
        post("/dg/unlink", "{\"uuid\":\"" + uuid("Steve") + "\"}");
        HttpResponse<String> resp = post("/dg/admin-link", "{\"mc_name\":\"Steve\",\"discord_id\":\"42\"}");
        assertEquals("{\"success\":true,\"uuid\":\"" + uuid("Steve") + "\"}", resp.body());
        assertTrue(linked("Steve"));
        // A name that is neither online nor known to the lookup gets 404.
        assertEquals(404, post("/dg/admin-link", "{\"mc_name\":\"no!\",\"discord_id\":\"42\"}").statusCode());
    }

    @Test
    void createTokenAnswersACodeThatResolves() throws Exception {
        start();
        String body = post("/dg/create-token", "{\"uuid\":\"" + uuid("Steve") + "\",\"name\":\"Steve\"}").body();
        // 600 seconds is ten minutes, the TTL in effect when the settings name none.
        assertTrue(body.matches("\\{\"token\":\"[A-Z]+\\d+\",\"expires_in\":600}"), body);
        // {"token":" is 10 characters, so this cuts out the token.
        assertEquals(200, get("/dg/token/" + body.substring(10, body.indexOf("\",\""))).statusCode());
    }

    @Test
    void chatInSendsTagEscapedValuesUnlessDisabled() throws Exception {
        start();
        link("Steve");
        run("login Steve");
        // Tags in the name and the message must come out as literal text.
        String chat = "{\"mc_name\":\"<red>Bob\",\"discord_name\":\"bob\",\"message\":\"hi <b>all</b>\"}";
        assertEquals(200, post("/dg/chat-in", chat).statusCode());
        assertTrue(out().contains("[DC] <red>Bob (bob): hi <b>all</b>"), out());
        // Once disabled, the call still answers 200, says it was skipped and shows nothing.
        reconfigure("chat-bridge-enabled", "false");
        Console.lines.clear();
        assertTrue(post("/dg/chat-in", chat).body().contains("\"skipped\":\"disabled\""));
        assertFalse(out().contains("[DC]"), out());
    }

    @Test
    void apiRejectsBadRequests() throws Exception {
        start();
        String steve = "\"uuid\":\"" + uuid("Steve") + "\"";
        // In order: malformed JSON, missing discord_id, bad UUID, bad UUID in the path, blank
        // message, unlink of an unlinked player, unknown code, GET on a POST route and a wrong
        // secret.
        assertEquals(400, post("/dg/whitelist", "{oops").statusCode());
        assertEquals(400, post("/dg/whitelist", "{" + steve + "}").statusCode());
        assertEquals(400, post("/dg/whitelist", "{\"uuid\":\"nope\",\"discord_id\":\"1\"}").statusCode());
        assertEquals(400, get("/dg/linked/nope").statusCode());
        assertEquals(400, post("/dg/chat-in", "{\"message\":\" \"}").statusCode());
        assertEquals(404, post("/dg/unlink", "{" + steve + "}").statusCode());
        assertEquals(404, get("/dg/token/NOPE1").statusCode());
        assertEquals(405, get("/dg/create-token").statusCode());
        secret = "wrong";
        assertEquals(401, post("/dg/create-token", "{" + steve + "}").statusCode());
    }

    // --- Relays ---

    @Test
    void chatOfLinkedPlayerReachesBot() throws Exception {
        start();
        link("Steve");
        run("login Steve", "chat Steve hi");
        String line = botGot("/dg/chat-out ");
        // The request must carry the Bearer secret and a body with mc_name followed by message.
        assertTrue(line.contains("Bearer " + SECRET) && line.contains("\"mc_name\":\"Steve\",\"message\":\"hi\""), line);
    }

    @Test
    void chatIsNotRelayedWhenBlankOrFromTheOtherSource() throws Exception {
        start();
        link("Steve");
        // A whitespace-only message is not relayed, and after switching the source to the other
        // side neither is a normal one.
        run("login Steve", "chat Steve  ");
        reconfigure("chat-relay-source", otherSource());
        run("chat Steve hi");
        botGotNothing("/dg/chat-out ");
    }

    @Test
    void joinAndQuitOfLinkedPlayersReachBot() throws Exception {
        start();
        run("login Alex");
        link("Steve");
        run("login Steve", "quit Steve");
        // Only the linked Steve's join and quit reach the bot, in the configured formats.
        assertTrue(botGot("\"type\":\"join\"").contains("\"text\":\":inbox_tray: **Steve** joined the"));
        assertTrue(botGot("\"type\":\"quit\"").contains("\"text\":\":outbox_tray: **Steve** left the"));
        // Alex never linked, so nothing about him may reach the bot.
        botGotNothing("Alex");
    }
}
