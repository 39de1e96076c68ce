/*
 * Keeps verified player links, pending one-time link tokens and a global linking lock in memory,
 * mirrored to three pretty-printed JSON files in the data directory. load() fills the maps from
 * disk and drops expired tokens; each mutation rewrites the affected file at once, and save()
 * rewrites all three. A link goes from createPendingToken through resolvePendingToken to
 * linkPlayer, which stores the link and discards that player's pending tokens. File errors are
 * logged and swallowed, leaving memory unchanged.
 */
package net.bradeno.discordgate.velocity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * JSON file storage for the Velocity proxy:
 *   linked.json       — verified links
 *   pending.json      — active one-time tokens
 *   state.json        — persisted global settings (e.g. link registration lock)
 */
public class VelocityLinkStorage {

    private final Logger  logger;
    private final Path    linkedFile;
    private final Path    pendingFile;
    private final Path    stateFile;
    /**
     * Converted once from minutes, so a TTL of 10 minutes adds 600 seconds to the current epoch
     * second for each token's expires_at.
     */
    private final long    tokenTtlSeconds;
    private final Gson    gson  = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Keyed by player UUID string; each value holds discord_id, discord_name, name, linked_at and
     * welcomed.
     */
    private final Map<String, JsonObject> linked  = new ConcurrentHashMap<>();
    /**
     * Keyed by token text; each value holds the player's uuid, name and expires_at.
     */
    private final Map<String, JsonObject> pending = new ConcurrentHashMap<>();
    /**
     * Volatile so a change made by setLinkingLocked on one thread is seen by readers on other
     * threads.
     */
    private volatile boolean linkingLocked = false;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Two words are drawn from this pool plus a four-digit number, giving each token one of
     * WORDS.length squared times 10000 combinations.
     */
    private static final String[] WORDS = {
        "banana","nugget","potato","chicken","pickle","waffle","burrito","noodle",
        "muffin","biscuit","pretzel","toaster","goblin","penguin","hamster","platypus",
        "narwhal","blobfish","axolotl","capybara","wombat","marmot","walrus","manatee",
        "wobble","noogie","boinky","flumpy","snorkel","dingus","bonkers","wacky",
        "snooze","giggle","chortle","blunder","bumble","fumble","tumble","stumble",
        "noodle","dumpling","sausage","crouton","baguette","churro","donut","brownie",
        "sprinkle","marshmallow","pudding","custard","flapjack","scooter","zeppelin",
        "flamingo","toucan","pelican","lemur","echidna","quokka","okapi","tapir",
        "mango","papaya","kumquat","lychee","guava","durian","rambutan","pomelo",
        "cheddar","gouda","brie","ricotta","halloumi","manchego","gruyere","camembert"
    };

    public VelocityLinkStorage(Path dataDir, Logger logger, long tokenTtlMinutes) {
        this.logger          = logger;
        this.tokenTtlSeconds = tokenTtlMinutes * 60L;
        this.linkedFile      = dataDir.resolve("linked.json");
        this.pendingFile     = dataDir.resolve("pending.json");
        this.stateFile       = dataDir.resolve("state.json");
        // A failure here is only logged; later file writes into the missing directory then fail
        // and are logged too.
        try { Files.createDirectories(dataDir); }
        catch (IOException e) { logger.error("Failed to create data directory: {}", e.getMessage()); }
    }

    /**
     * Loading only puts entries into the existing maps and never clears them. The cleanup
     * afterwards removes tokens that expired while the proxy was down.
     */
    public void load() {
        loadMap(linkedFile,  linked);
        loadMap(pendingFile, pending);
        loadState();
        cleanupExpiredTokens();
    }

    public void save() {
        saveMap(linkedFile,  linked);
        saveMap(pendingFile, pending);
        saveState();
    }

    private void loadState() {
        if (!Files.exists(stateFile)) return;
        try (Reader r = Files.newBufferedReader(stateFile)) {
            var obj = JsonParser.parseReader(r).getAsJsonObject();
            // A missing key leaves the lock off; a root that is not an object throws and leaves
            // the current value.
            linkingLocked = obj.has("linking_locked") && obj.get("linking_locked").getAsBoolean();
        } catch (Exception e) {
            logger.warn("Failed to load state.json: {}", e.getMessage());
        }
    }

    private void saveState() {
        var obj = new JsonObject();
        obj.addProperty("linking_locked", linkingLocked);
        try (Writer w = Files.newBufferedWriter(stateFile)) { gson.toJson(obj, w); }
        catch (Exception e) { logger.warn("Failed to save state.json: {}", e.getMessage()); }
    }

    private void loadMap(Path path, Map<String, JsonObject> map) {
        if (!Files.exists(path)) return;
        try (Reader r = Files.newBufferedReader(path)) {
            var root = JsonParser.parseReader(r).getAsJsonObject();
            // Each value must be a JSON object; a bad value throws mid-loop, so entries read
            // before it stay and the rest are skipped.
            for (Map.Entry<String, JsonElement> e : root.entrySet())
                map.put(e.getKey(), e.getValue().getAsJsonObject());
        } catch (Exception e) {
            logger.warn("Failed to load {}: {}", path.getFileName(), e.getMessage());
        }
    }

    private void saveMap(Path path, Map<String, JsonObject> map) {
        var root = new JsonObject();
        // The root holds the same JsonObject instances as the map and is serialized straight away.
        map.forEach(root::add);
        try (Writer w = Files.newBufferedWriter(path)) { gson.toJson(root, w); }
        catch (Exception e) {
            logger.warn("Failed to save {}: {}", path.getFileName(), e.getMessage());
        }
    }

    // --- Query ---

    public boolean isLinked(UUID uuid) { return linked.containsKey(uuid.toString()); }

    /**
     * Returns the live stored object, so edits to it change the map but reach disk only on the
     * next save.
     */
    public JsonObject getLink(UUID uuid) { return linked.get(uuid.toString()); }

    public boolean isLinkingLocked() { return linkingLocked; }

    public void setLinkingLocked(boolean locked) {
        this.linkingLocked = locked;
        saveState();
    }

    public boolean isWelcomed(UUID uuid) {
        var obj = linked.get(uuid.toString());
        // A link without the welcomed flag counts as not welcomed.
        return obj != null && obj.has("welcomed") && obj.get("welcomed").getAsBoolean();
    }

    public void setWelcomed(UUID uuid) {
        var obj = linked.get(uuid.toString());
        // An unknown UUID changes nothing and writes no file.
        if (obj != null) { obj.addProperty("welcomed", true); saveMap(linkedFile, linked); }
    }

    /**
     * Scans every link and compares names ignoring case; returns the first matching UUID in map
     * order, or null.
     */
    public String findUuidByName(String name) {
        for (var e : linked.entrySet()) {
            var obj = e.getValue();
            if (obj.has("name") && obj.get("name").getAsString().equalsIgnoreCase(name))
                return e.getKey();
        }
        return null;
    }

    // --- Mutations ---

    public String createPendingToken(UUID uuid, String name) {
        String uuidStr = uuid.toString();
        // Drops any earlier token for this player, so a new request replaces the old one.
        pending.entrySet().removeIf(e -> e.getValue().get("uuid").getAsString().equals(uuidStr));
        String token = generateToken();
        var obj = new JsonObject();
        obj.addProperty("uuid",       uuidStr);
        obj.addProperty("name",       name);
        // For example, now = 1000 and a 600-second TTL give expires_at = 1600.
        obj.addProperty("expires_at", Instant.now().getEpochSecond() + tokenTtlSeconds);
        pending.put(token, obj);
        saveMap(pendingFile, pending);
        return token;
    }

    /** Returns the pending entry if token is valid and not expired, else null. */
    public JsonObject resolvePendingToken(String token) {
        // Tokens are stored upper-case, so "pugetgouda0042" typed in lower case still finds
        // "PUGETGOUDA0042".
        String key = token.toUpperCase();
        var obj = pending.get(key);
        if (obj == null) return null;
        // Strictly greater, so a token still works during its expires_at second; an expired one is
        // removed and persisted here.
        if (Instant.now().getEpochSecond() > obj.get("expires_at").getAsLong()) {
            pending.remove(key);
            saveMap(pendingFile, pending);
            return null;
        }
        // The token is not consumed here; linkPlayer removes it by matching the player's UUID.
        return obj;
    }

    public void linkPlayer(String uuidStr, String name, String discordId, String discordName) {
        // Replaces any existing link for this UUID and resets welcomed to false.
        pending.entrySet().removeIf(e -> e.getValue().get("uuid").getAsString().equals(uuidStr));
        var obj = new JsonObject();
        obj.addProperty("discord_id",   discordId);
        obj.addProperty("discord_name", discordName);
        obj.addProperty("name",         name);
        obj.addProperty("linked_at",    Instant.now().getEpochSecond());
        obj.addProperty("welcomed",     false);
        linked.put(uuidStr, obj);
        save();
    }

    public void unlinkPlayer(String uuidStr) {
        // Pending tokens for the player are left alone, and all files are rewritten even when no
        // link existed.
        linked.remove(uuidStr);
        save();
    }

    public void cleanupExpiredTokens() {
        long now = Instant.now().getEpochSecond();
        boolean changed = pending.entrySet().removeIf(e ->
                e.getValue().get("expires_at").getAsLong() < now);
        if (changed) saveMap(pendingFile, pending);
    }

    private String generateToken() {
        String first  = WORDS[RANDOM.nextInt(WORDS.length)].toUpperCase();
        String second = WORDS[RANDOM.nextInt(WORDS.length)].toUpperCase();
        // %04d zero-pads the number, so PENGUIN, GOUDA and 42 yield PENGUINGOUDA0042.
        String token  = first + second + String.format("%04d", RANDOM.nextInt(10000));
        // On a clash with a live token the method calls itself to draw a fresh token.
        return pending.containsKey(token) ? generateToken() : token;
    }
}
