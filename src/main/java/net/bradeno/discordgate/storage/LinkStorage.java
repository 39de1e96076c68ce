/*
 * Keeps linked players, pending link tokens and a linking-lock flag in memory, and mirrors them to
 * three JSON files in the plugin data folder. load() merges the files into the maps and drops
 * expired tokens. Each mutating method writes the affected file at once, and save() rewrites all
 * three. Tokens are a random word plus one digit, keyed in upper case and valid for
 * token-ttl-minutes. File read and write failures are logged as warnings rather than thrown.
 */
package net.bradeno.discordgate.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.bradeno.discordgate.DiscordGate;

public class LinkStorage {

    private final DiscordGate plugin;

    private final Path linkedFile; // { "<uuid>": { discord_id, discord_name, linked_at, welcomed, name } }
    private final Path pendingFile; // { "<TOKEN>": { uuid, name, expires_at } }
    private final Path stateFile;   // { linking_locked: bool }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Keyed by UUID string (linked) and by upper-case token (pending). Concurrent maps let
     * isLinked be read from the asynchronous chat thread while other code updates them.
     */
    private final Map<String, JsonObject> linked = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> pending = new ConcurrentHashMap<>();
    /**
     * Volatile, so a value set by setLinkingLocked is seen by every thread calling
     * isLinkingLocked.
     */
    private volatile boolean linkingLocked = false;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Word pool for tokens. Each token is one upper-cased word plus a digit from 0 to 9, which
     * gives ten possible tokens per word.
     */
    private static final String[] WORDS = {
        "banana","nugget","potato","chicken","pickle","waffle","burrito","noodle","muffin","biscuit",
        "pretzel","toaster","goblin","penguin","hamster","platypus","narwhal","blobfish","axolotl","capybara",
        "wombat","marmot","walrus","manatee","wobble","noogie","boinky","flumpy","snorkel","dingus",
        "bonkers","wacky","snooze","giggle","chortle","blunder","bumble","fumble","tumble","stumble",
        "noodle","dumpling","sausage","crouton","baguette","churro","donut","brownie","sprinkle","marshmallow",
        "pudding","custard","flapjack","scooter","zeppelin","flamingo","toucan","pelican","lemur","echidna",
        "quokka","okapi","tapir","mango","papaya","kumquat","lychee","guava","durian","rambutan",
        "pomelo","cheddar","gouda","brie","ricotta","halloumi","manchego","gruyere","camembert"
    };

    public LinkStorage(DiscordGate plugin) {
        this.plugin = plugin;
        this.linkedFile = plugin.getDataFolder().toPath().resolve("linked.json");
        this.pendingFile = plugin.getDataFolder().toPath().resolve("pending.json");
        this.stateFile = plugin.getDataFolder().toPath().resolve("state.json");
        // The folder is created up front so the first write can open files inside it; the JSON
        // files themselves appear only when first saved.
        plugin.getDataFolder().mkdirs();
    }

    public void load() {
        loadMap(linkedFile, linked);
        loadMap(pendingFile, pending);
        loadState();
        // Expired tokens loaded from pending.json are dropped at once, so stale codes from before
        // a restart cannot be used.
        cleanupExpiredTokens();
    }

    public void save() {
        saveMap(linkedFile, linked);
        saveMap(pendingFile, pending);
        saveState();
    }

    private void loadState() {
        if (!Files.exists(stateFile)) return;
        try (Reader r = Files.newBufferedReader(stateFile)) {
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            // A missing key leaves the lock off. A parse error keeps the current value and only
            // logs a warning.
            linkingLocked = obj.has("linking_locked") && obj.get("linking_locked").getAsBoolean();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load state.json: " + e.getMessage());
        }
    }

    private void saveState() {
        JsonObject obj = new JsonObject();
        obj.addProperty("linking_locked", linkingLocked);
        try (Writer w = Files.newBufferedWriter(stateFile)) {
            gson.toJson(obj, w);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save state.json: " + e.getMessage());
        }
    }

    public boolean isLinkingLocked() { return linkingLocked; }

    public void setLinkingLocked(boolean locked) {
        linkingLocked = locked;
        saveState();
    }

    private void loadMap(Path path, Map<String, JsonObject> map) {
        if (!Files.exists(path)) return;
        try (Reader r = Files.newBufferedReader(path)) {
            // Entries are merged into the existing map rather than replacing it. A non-object root
            // or value stops the load with a warning, and entries already added stay.
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                map.put(entry.getKey(), entry.getValue().getAsJsonObject());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load " + path.getFileName() + ": " + e.getMessage());
        }
    }

    private void saveMap(Path path, Map<String, JsonObject> map) {
        JsonObject root = new JsonObject();
        map.forEach(root::add);
        try (Writer w = Files.newBufferedWriter(path)) {
            gson.toJson(root, w);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save " + path.getFileName() + ": " + e.getMessage());
        }
    }

    /* Linked players */
    public boolean isLinked(UUID uuid) {
        return linked.containsKey(uuid.toString());
    }

    /* Pending tokens */
    public String createPendingToken(UUID uuid, String name) {
        // Remove any existing token for this UUID
        String uuidStr = uuid.toString();
        // Drops any older token for this UUID, so a new login attempt invalidates the code shown
        // at the previous kick.
        pending.entrySet().removeIf(e -> e.getValue().get("uuid").getAsString().equals(uuidStr));

        String token = generateToken();
        long ttlMinutes = plugin.getConfig().getLong("token-ttl-minutes", 10L);
        // Expiry is an epoch-second timestamp. For example, with the default of 10 minutes, a
        // token created at second 1000 expires at 1600.
        long expiresAt = Instant.now().getEpochSecond() + (ttlMinutes * 60);

        JsonObject obj = new JsonObject();
        obj.addProperty("uuid", uuidStr);
        obj.addProperty("name", name);
        obj.addProperty("expires_at", expiresAt);

        pending.put(token, obj);
        saveMap(pendingFile, pending);

        return token;
    }

    public JsonObject resolvePendingToken(String token) {
        // Upper-casing the input lets "pretzel7" match the stored key PRETZEL7, because
        // generateToken always produces upper-case tokens.
        String key = token.toUpperCase();
        JsonObject obj = pending.get(key);
        if (obj == null) return null;

        long expiresAt = obj.get("expires_at").getAsLong();
        // A token is still valid during its expiry second itself. An expired token is removed and
        // persisted, and the caller gets null, just as for an unknown token.
        if (Instant.now().getEpochSecond() > expiresAt) {
            pending.remove(key);
            saveMap(pendingFile, pending);
            return null;
        }

        return obj;
    }

    /**
     * Drops the player's pending token and replaces any existing record for the UUID. It resets
     * welcomed to false so the next join shows the welcome message, then writes all three files.
     */
    public void linkPlayer(String uuidStr, String name, String discordId, String discordName) {
        // Remove pending token for this UUID
        pending.entrySet().removeIf(e -> e.getValue().get("uuid").getAsString().equals(uuidStr));

        JsonObject obj = new JsonObject();
        obj.addProperty("discord_id", discordId);
        obj.addProperty("discord_name", discordName);
        obj.addProperty("name", name);
        obj.addProperty("linked_at", Instant.now().getEpochSecond());
        obj.addProperty("welcomed", false);

        linked.put(uuidStr, obj);
        save();
    }

    public void unlinkPlayer(String uuidStr) {
        linked.remove(uuidStr);
        save();
    }

    /**
     * Returns the stored object itself, so changes made to it are what the next save writes.
     */
    public JsonObject getLink(UUID uuid) {
        return linked.get(uuid.toString());
    }

    public boolean isWelcomed(UUID uuid) {
        JsonObject obj = linked.get(uuid.toString());
        return obj != null && obj.has("welcomed") && obj.get("welcomed").getAsBoolean();
    }

    public void setWelcomed(UUID uuid) {
        JsonObject obj = linked.get(uuid.toString());
        if (obj != null) {
            obj.addProperty("welcomed", true);
            saveMap(linkedFile, linked);
        }
    }

    public void cleanupExpiredTokens() {
        long now = Instant.now().getEpochSecond();
        // This uses < now while resolvePendingToken uses > expiresAt, so both keep a token through
        // its exact expiry second.
        boolean changed = pending.entrySet().removeIf(e ->
                e.getValue().get("expires_at").getAsLong() < now
        );
        if (changed) saveMap(pendingFile, pending);
    }

    private String generateToken() {
        // The word and the digit are drawn independently. If the result matches a token already
        // pending, a fresh draw is made recursively.
        String word = WORDS[RANDOM.nextInt(WORDS.length)].toUpperCase();
        int digit = RANDOM.nextInt(10);
        String token = word + digit;

        // Avoid collision
        if (pending.containsKey(token)) return generateToken();
        return token;
    }
}
