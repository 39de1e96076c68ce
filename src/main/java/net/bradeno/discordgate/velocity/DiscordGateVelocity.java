/*
 * Wires the proxy plugin together: on proxy initialization it reads config.properties into fields,
 * loads the link storage, starts the HTTP API server, registers the dg command and the chat and
 * event listeners, and schedules token cleanup. At login, unlinked players are denied with either
 * the locked message or a kick message carrying a fresh pending token, and at post-login linked
 * players get a one-time welcome. Other classes read settings back through the getters. reload
 * re-reads the file, re-applies it and then has the command refresh its own copy, while shutdown
 * stops the API, saves storage and stops the scheduler.
 */
package net.bradeno.discordgate.velocity;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

/**
 * Velocity proxy entry point for DiscordGate.
 *
 * Players who are not linked to Discord get kicked on login with a
 * pending link token, which they use with /mc link <token> on Discord
 * to pair the accounts. An HTTP API server is started alongside.
 */
public class DiscordGateVelocity {

    /**
     * Injected by the proxy through the constructor; dataDir is where config.properties lives and
     * is also handed to the storage.
     */
    private final ProxyServer server;
    private final Logger      logger;
    private final Path        dataDir;

    /**
     * One parser turns the configured MiniMessage strings into components for the kick, locked and
     * welcome messages.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();

    /**
     * Created in onInit and null until then, which is why onShutdown checks each one before using
     * it.
     */
    private VelocityLinkStorage   storage;
    private VelocityApiServer     apiServer;
    private VelocityDgCommand     dgCommand;
    private VelocityChatListener  chatListener;
    private VelocityEventListener eventListener;
    private ScheduledExecutorService scheduler;

    /**
     * Filled by applyConfig on init and on every reload; other classes read them through the
     * getters, so a reload changes what they see on their next call.
     */
    private String kickMessage;
    private String lockedMessage;
    private String welcomeMessage;
    private boolean welcomeEnabled;
    private boolean allowSelfUnlink;
    private String  botApiUrl;
    private String  secret;
    private long    ttlMinutes;

    private boolean chatBridgeEnabled;
    private String  chatRelaySource;
    private String  chatBroadcastSource;
    private String  chatFormatDcToMc;

    private boolean eventsBridgeEnabled;
    private String  eventsFormatJoin;
    private String  eventsFormatQuit;

    @Inject
    public DiscordGateVelocity(ProxyServer server, Logger logger,
                               @DataDirectory Path dataDir) {
        this.server  = server;
        this.logger  = logger;
        this.dataDir = dataDir;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        // Config must be applied before the storage is built because the storage receives
        // ttlMinutes.
        Properties cfg = loadConfig();
        applyConfig(cfg);

        storage = new VelocityLinkStorage(dataDir, logger, ttlMinutes);
        storage.load();

        // Port and bind address are read only here, so changing them needs a restart; a
        // non-numeric port makes parseInt throw, and the remaining setup in this method does not
        // run.
        int    port = Integer.parseInt(cfg.getProperty("port", "4321"));
        String bind = cfg.getProperty("bind-address", "0.0.0.0");

        apiServer = new VelocityApiServer(server, storage, port, bind, secret, logger);
        apiServer.setPlugin(this);
        apiServer.start();

        dgCommand = new VelocityDgCommand(this, server, storage, apiServer, logger);
        // Registers one VelocityDgCommand instance under dg with the alias dglink, so both names
        // reach the same handler.
        server.getCommandManager().register(
                server.getCommandManager().metaBuilder("dg")
                        .aliases("dglink")
                        .build(),
                dgCommand);

        chatListener = new VelocityChatListener(this, storage, logger);
        // The chat listener reads the bridge switches on every event rather than at registration,
        // so a reload that toggles them needs no re-registration.
        server.getEventManager().register(this, chatListener);

        eventListener = new VelocityEventListener(this, storage, logger);
        server.getEventManager().register(this, eventListener);

        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Expired tokens are purged on a single background thread, first 10 minutes after start
        // and then every 10 minutes.
        scheduler.scheduleAtFixedRate(storage::cleanupExpiredTokens, 10, 10, TimeUnit.MINUTES);

        logger.info("DiscordGate enabled (API on {}:{})", bind, port);
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        // Each step is null-checked because initialization may have thrown before that object was
        // created.
        if (apiServer   != null) apiServer.stop();
        if (storage     != null) storage.save();
        if (scheduler   != null) scheduler.shutdownNow();
        logger.info("DiscordGate disabled.");
    }

    /**
     * Storage checks and token creation run in an async EventTask rather than on the calling
     * thread.
     */
    @Subscribe
    public EventTask onLogin(LoginEvent event) {
        // Player id and name are captured before the async task, which then decides the login
        // result.
        UUID   uuid = event.getPlayer().getUniqueId();
        String name = event.getPlayer().getUsername();

        return EventTask.async(() -> {
            // Linked players return with the result untouched, so the login goes ahead.
            if (storage.isLinked(uuid)) return;

            // A locked storage denies the login without creating a token, so no pending entry is
            // made.
            if (storage.isLinkingLocked()) {
                event.setResult(ResultedEvent.ComponentResult.denied(
                        mm.deserialize(lockedMessage)));
                return;
            }

            // Every denied login by an unlinked player asks the storage for a token, and every
            // {token} in the message is replaced; e.g. token ABC123 turns "/mc link {token}" into
            // "/mc link ABC123".
            String token = storage.createPendingToken(uuid, name);
            event.setResult(ResultedEvent.ComponentResult.denied(
                    mm.deserialize(kickMessage.replace("{token}", token))));
        });
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        // The welcome is shown once per linked player: isWelcomed blocks repeats and setWelcomed
        // below records the first one.
        if (!welcomeEnabled) return;
        UUID uuid = event.getPlayer().getUniqueId();
        if (!storage.isLinked(uuid) || storage.isWelcomed(uuid)) return;

        JsonObject link = storage.getLink(uuid);
        // Falls back to the literal name Discord when the link record is missing or has no
        // discord_name field.
        String discordName = link != null && link.has("discord_name")
                ? link.get("discord_name").getAsString() : "Discord";

        event.getPlayer().sendMessage(mm.deserialize(
                welcomeMessage
                        .replace("{player}",       event.getPlayer().getUsername())
                        .replace("{discord_name}",  discordName)));
        // Marked after the message is sent, so later joins are stopped by the isWelcomed check
        // above.
        storage.setWelcomed(uuid);
    }

    /**
     * Re-applies the file but keeps the storage, API server, port and bind address built in
     * onInit; the storage was given ttlMinutes as a value, so a changed ttl does not reach it.
     */
    public void reload() {
        Properties cfg = loadConfig();
        applyConfig(cfg);
        // dgCommand is null if reload runs before onInit has registered it.
        if (dgCommand != null) dgCommand.applyConfig(this);
        logger.info("DiscordGate config reloaded.");
    }

    /**
     * Parses the properties into typed fields; parseLong throws on a non-numeric
     * token-ttl-minutes, while parseBoolean turns anything but "true" (any case) into false.
     */
    private void applyConfig(Properties cfg) {
        ttlMinutes        = Long.parseLong(cfg.getProperty("token-ttl-minutes", "10"));
        secret            = cfg.getProperty("secret", "CHANGE-ME");
        botApiUrl         = cfg.getProperty("bot-api-url", "").trim();
        allowSelfUnlink   = Boolean.parseBoolean(cfg.getProperty("allow-self-unlink", "true"));
        welcomeEnabled    = Boolean.parseBoolean(cfg.getProperty("welcome-message-enabled", "true"));

        welcomeMessage = cfg.getProperty("welcome-message",
                "<green>Welcome, <white><bold>{player}</bold></white>! "
                + "Your Discord account <aqua>{discord_name}</aqua> is linked.");

        // {token} stays in the string and is filled per login in onLogin; the expiry text uses
        // ttlMinutes only when the key is absent from cfg.
        kickMessage = cfg.getProperty("kick-message",
                "<red><bold>Discord account not linked!</bold></red>\n"
                + "<gray>Join our Discord and type:</gray>\n"
                + "<gold><bold>/mc link {token}</bold></gold>\n"
                + "<dark_gray>This code expires in " + ttlMinutes + " minutes.</dark_gray>");

        lockedMessage = cfg.getProperty("locked-message",
                "<red><bold>Linking is currently disabled.</bold></red>\n"
                + "<gray>Contact an admin to get access.</gray>");

        chatBridgeEnabled   = Boolean.parseBoolean(cfg.getProperty("chat-bridge-enabled", "true"));
        // Kept as raw strings; the chat listener relays only when chat-relay-source equals
        // "velocity", ignoring case.
        chatRelaySource     = cfg.getProperty("chat-relay-source", "paper");
        chatBroadcastSource = cfg.getProperty("chat-broadcast-source", "velocity");
        // {mc_name}, {discord_name} and {message} stay in the string for whichever code formats
        // incoming Discord chat.
        chatFormatDcToMc    = cfg.getProperty("chat-format-dc-to-mc",
                "<gray>[DC]</gray> <white>{mc_name}</white> "
                + "<dark_gray>({discord_name})</dark_gray><gray>:</gray> "
                + "<white>{message}</white>");

        eventsBridgeEnabled = Boolean.parseBoolean(cfg.getProperty("events-bridge-enabled", "true"));
        eventsFormatJoin    = cfg.getProperty("events-format-join",
                ":inbox_tray: **{mc_name}** joined the network");
        eventsFormatQuit    = cfg.getProperty("events-format-quit",
                ":outbox_tray: **{mc_name}** left the network");
    }

    /**
     * Read on each use, so callers always get the values from the most recent applyConfig.
     */
    public String  getBotApiUrl()        { return botApiUrl; }
    public String  getSecret()           { return secret; }
    public boolean allowSelfUnlink()     { return allowSelfUnlink; }
    public long    getTtlMinutes()       { return ttlMinutes; }

    public boolean isChatBridgeEnabled() { return chatBridgeEnabled; }
    public String  getChatRelaySource()  { return chatRelaySource; }
    public String  getChatBroadcastSource() { return chatBroadcastSource; }
    public String  getChatFormatDcToMc() { return chatFormatDcToMc; }

    public boolean isEventsBridgeEnabled() { return eventsBridgeEnabled; }
    public String  getEventsFormatJoin()   { return eventsFormatJoin; }
    public String  getEventsFormatQuit()   { return eventsFormatQuit; }

    /**
     * Seeds every key with a default, then either writes the defaults out on first run or overlays
     * the existing file, so keys missing from the file keep these defaults.
     */
    private Properties loadConfig() {
        Path file = dataDir.resolve("config.properties");
        Properties props = new Properties();
        props.setProperty("port",             "4321");
        props.setProperty("bind-address",     "0.0.0.0");
        // A new random UUID on every call, so if the file has no secret key each reload yields a
        // different secret.
        props.setProperty("secret",           UUID.randomUUID().toString());
        props.setProperty("token-ttl-minutes","10");
        props.setProperty("bot-api-url",      "");
        props.setProperty("allow-self-unlink","true");
        props.setProperty("welcome-message-enabled", "true");
        props.setProperty("welcome-message",
                "<green>Welcome, <white><bold>{player}</bold></white>! Your Discord account <aqua>{discord_name}</aqua> is linked.");
        props.setProperty("kick-message",
                "<red><bold>Discord account not linked!</bold></red>\n"
                + "<gray>Join our Discord and type:</gray>\n"
                + "<gold><bold>/mc link {token}</bold></gold>\n"
                + "<dark_gray>This code expires in 10 minutes.</dark_gray>");
        props.setProperty("locked-message",
                "<red><bold>Linking is currently disabled.</bold></red>\n"
                + "<gray>Contact an admin to get access.</gray>");

        // Chat bridge
        props.setProperty("chat-bridge-enabled",   "true");
        props.setProperty("chat-relay-source",     "paper");
        props.setProperty("chat-broadcast-source", "velocity");
        props.setProperty("chat-format-dc-to-mc",
                "<gray>[DC]</gray> <white>{mc_name}</white> "
                + "<dark_gray>({discord_name})</dark_gray><gray>:</gray> "
                + "<white>{message}</white>");

        // Join/quit events
        props.setProperty("events-bridge-enabled", "true");
        props.setProperty("events-format-join",    ":inbox_tray: **{mc_name}** joined the network");
        props.setProperty("events-format-quit",    ":outbox_tray: **{mc_name}** left the network");

        try {
            Files.createDirectories(dataDir);
            // On first run the defaults are written and returned as they are, so the random
            // secret made above is active until the file is edited.
            if (!Files.exists(file)) {
                try (Writer w = Files.newBufferedWriter(file)) {
                    props.store(w, """
                            DiscordGate Velocity config
                            port             = HTTP API port (BaxiBot connects here)
                            bind-address     = 0.0.0.0 or 127.0.0.1
                            secret           = shared secret (set in BaxiBot dashboard too)
                            bot-api-url      = BaxiBot internal URL (for /dg announce Discord notify)
                            allow-self-unlink = true/false
                            kick-message     = shown to unlinked players, {token} = link code
                            welcome-message  = shown on first join after linking, {player} {discord_name}""");
                }
                // Only a warning: the plugin keeps running with the generated defaults.
                logger.warn("Config created at {}. Set 'secret' and restart.", file);
            } else {
                // load overlays the file onto the defaults; keys present in the file replace them
                // and the rest stay.
                try (Reader r = Files.newBufferedReader(file)) {
                    props.load(r);
                }
            }
        } catch (IOException e) {
            // On an I/O error the failure is logged and the defaults, possibly partly overlaid,
            // are returned instead of throwing.
            logger.error("Failed to load config: {}", e.getMessage());
        }
        return props;
    }
}
