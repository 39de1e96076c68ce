/*
 * Runs the Velocity side of DiscordGate inside a VelocityHost proxy. The overrides tell the shared
 * HostTest harness to write the config as a Java properties file under plugins/discordgate and to
 * launch that host. Each test plays console lines and then matches exact printed tags such as "[to
 * Steve]", "[console]", "[disconnect Steve]" and "[kick Steve]", which the proxy's Player, console
 * source and ProxyServer print. Bot traffic is checked through botGot and botGotNothing, and link
 * state through linked.
 */
package net.bradeno.discordgate.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.bradeno.discordgate.HostTest;
import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.Test;

import standin.Console;
import standin.VelocityHost;

/** The Velocity plug-in, created from velocity-plugin.json in the stand-in proxy. */
class DiscordGateVelocityTest extends HostTest {

    @Override
    protected void writeConfig() throws Exception {
        // Properties.store throws ClassCastException unless every key and value copied from
        // settings is a String. A null comment writes only the date line before the entries.
        Properties props = new Properties();
        props.putAll(settings);
        try (Writer w = Files.newBufferedWriter(dataDir().resolve("config.properties"))) {
            props.store(w, null);
        }
    }

    @Override
    protected Console launch() throws Exception { return new VelocityHost(getClass().getClassLoader(), dir); }

    @Override
    protected Path dataDir() { return dir.resolve("plugins/discordgate"); }

    @Override
    protected String configName() { return "config.properties"; }

    @Override
    protected String relaySource() { return "velocity"; }

    @Override
    protected String otherSource() { return "paper"; }

    /**
     * This cast holds only because launch always builds a VelocityHost.
     */
    VelocityHost proxy() { return (VelocityHost) host; }

    @Test
    void chatInIsLeftToPaperWhenItIsTheBroadcastSource() throws Exception {
        start();
        link("Steve");
        run("login Steve");
        // With "paper" as broadcast source, the same chat-in call must answer skipped "source" and
        // print nothing tagged [DC].
        reconfigure("chat-broadcast-source", "paper");
        String body = post("/dg/chat-in", "{\"mc_name\":\"Bob\",\"message\":\"hi\"}").body();
        assertEquals("{\"success\":true,\"skipped\":\"source\"}", body);
        assertFalse(out().contains("[DC]"), out());
    }

    @Test
    void dgUnlinkUnlinksTellsBotAndDisconnects() throws Exception {
        start();
        link("Steve");
        // Steve is disconnected with a message, and the bot's unlink-notify must end with his uuid
        // and Discord ID.
        run("login Steve", "perm Steve dg.use", "as Steve dg unlink");
        assertFalse(linked("Steve"));
        assertTrue(out().contains("[disconnect Steve] You have unlinked your Discord account."), out());
        assertTrue(botGot("/dg/unlink-notify ").endsWith("{\"uuid\":\"" + uuid("Steve") + "\",\"discord_id\":\"123456789012345678\"}"));
    }

    @Test
    void dgUnlinkRefusesConsoleUnlinkedAndWhenReloadedAsDisabled() throws Exception {
        start();
        // The console gets "Player only." and unlinked Steve gets "not linked"; both lines are
        // expected back to back. After the reload, Steve stays linked.
        run("dg unlink", "perm Steve dg.use", "as Steve dg unlink");
        link("Steve");
        reconfigure("allow-self-unlink", "false");
        run("as Steve dg unlink");
        assertTrue(out().contains("[console] Player only.\n[to Steve] Your account is not linked."), out());
        assertTrue(out().contains("[to Steve] Self-unlinking is disabled. Contact an admin."), out());
        assertTrue(linked("Steve"));
    }

    @Test
    void announceReachesEveryPlayerAndTheBotWithDiscordFlag() throws Exception {
        start();
        link("Steve");
        link("Alex");
        // Players must see "hello all" with the <b> tags gone. The two bare announces give the
        // usage line twice, and neither may reach the bot.
        run("login Steve", "login Alex", "dg announce <b>hello</b> all", "dg announce --discord news", "dg announce",
                "dg announce --discord");
        // Either order is accepted because the players' order is not fixed.
        assertTrue(out().contains("[to Steve] hello all\n[to Alex] hello all") || out().contains("[to Alex] hello all\n[to Steve] hello all"), out());
        assertTrue(botGot("/dg/announce ").endsWith("{\"message\":\"news\",\"sender_name\":\"Console\"}"));
        assertEquals(2, count("[console] Usage: /dg announce [--discord] <message>"), out());
        botGotNothing("/dg/announce ");
    }

    @Test
    void adminLinkResolvesOnlinePlayersThenMojang() throws Exception {
        start();
        // Notch never logs in, so the name must resolve without an online player.
        run("dg admin link Notch 123456789012345678");
        assertTrue(linked("Notch"));
        assertTrue(out().contains("[console] Linked Notch → Discord ID 123456789012345678."), out());
        // "no!" is not found, and 12345 has 5 digits, outside the 17 to 19 allowed. A missing ID
        // prints usage. None of these links Steve.
        run("dg admin link no! 123456789012345678", "dg admin link Steve 12345", "dg admin link Steve");
        assertTrue(out().contains("[console] Player not found."), out());
        assertTrue(out().contains("[console] Invalid Discord ID. Must be a 17-19 digit number."), out());
        assertTrue(out().contains("[console] Usage: /dg admin link <player> <discord_id>"), out());
        assertFalse(linked("Steve"));
    }

    @Test
    void adminUnlinkByOnlineOrStoredNameTellsBot() throws Exception {
        start();
        link("Steve");
        link("Alex");
        // Lower-case "steve" still matches online Steve. Offline Alex is found by stored name, and
        // the second unlink reports him as not linked.
        run("login Steve", "dg admin unlink steve", "dg admin unlink Alex", "dg admin unlink Alex");
        assertFalse(linked("Steve") || linked("Alex"));
        assertTrue(out().contains("[disconnect Steve] Your Discord account has been unlinked by an admin."), out());
        assertTrue(out().contains("[console] Unlinked Alex.\n[console] Alex is not linked."), out());
        // The two notices are sent asynchronously, so they may arrive in either order.
        assertTrue(botGot("{\"uuid\":\"" + uuid("Steve") + "\",\"discord_id\"").contains(" /dg/unlink-notify "));
        assertTrue(botGot("{\"uuid\":\"" + uuid("Alex") + "\",\"discord_id\"").contains(" /dg/unlink-notify "));
    }

    @Test
    void adminSubCommandsNeedAdmin() throws Exception {
        start();
        link("Alex");
        // Steve holds dg.use but not dg.admin, so announce, admin link, admin unlink and reload
        // are all refused: 4 refusals.
        run("perm Steve dg.use", "as Steve dg announce hi", "as Steve dg admin link Alex 123456789012345678",
                "as Steve dg admin unlink Alex", "as Steve dg reload");
        assertEquals(4, count("[to Steve] No permission."), out());
        assertTrue(linked("Alex"));
    }

    @Test
    void suggestOffersSubCommandsFlagAndOnlineNames() throws Exception {
        start();
        link("Steve");
        // A trailing space asks for suggestions for an empty word. With only dg.use just unlink is
        // offered, and dg.admin adds the other five. "admin link s" matches online Steve.
        run("login Steve", "perm Steve dg.use", "tab Steve dg ", "perm Steve dg.admin", "tab Steve dg ",
                "tab Steve dg announce ", "tab Steve dg admin u", "tab Steve dg admin link s");
        assertTrue(out().contains("[tab] [unlink]\n[tab] [unlink, announce, reload, lock, unlock, admin]\n"
                + "[tab] [--discord]\n[tab] [unlink]\n[tab] [Steve]"), out());
    }

    /** Another plug-in that refuses every login, so linked players get no session either. */
    public static class Ban {
        /**
         * FIRST sorts this ahead of later-ordered handlers, so the denial is set before they run.
         */
        @Subscribe(order = PostOrder.FIRST)
        public void onLogin(LoginEvent event) {
            event.setResult(ResultedEvent.ComponentResult.denied(Component.text("Banned")));
        }
    }

    @Test
    void quitIsRelayedOnlyAfterASuccessfulLogin() throws Exception {
        start();
        link("Steve");
        proxy().proxy.getEventManager().register(this, new Ban());
        // ProxyServer.login prints the kick and fires a DisconnectEvent with CANCELLED_BY_PROXY.
        // The bot must get nothing naming Steve.
        run("login Steve");
        assertTrue(out().contains("[kick Steve] Banned"), out());
        botGotNothing("Steve");
    }
}
