/*
 * Runs the shared HostTest cases against the Paper plug-in and adds cases only Paper has:
 * whitelist changes on link and unlink, death events sent to the bot, the in-game dgunlink command
 * and tab completion of /dg. The overrides tell HostTest how to write config.yml, where the data
 * folder is, how to launch the Paper host and which chat-relay-source value each side uses.
 */
package net.bradeno.discordgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Console;
import standin.PaperHost;

/** The Paper plug-in, enabled from plugin.yml in the stand-in server. */
class DiscordGateTest extends HostTest {

    @Override
    protected void writeConfig() throws Exception {
        // true, false and whole numbers are written bare and everything else is quoted, so port
        // 4321 becomes port: 4321 and the secret becomes secret: "test-secret".
        Files.writeString(dataDir().resolve("config.yml"), settings.entrySet().stream()
                .map(e -> e.getKey() + ": " + (e.getValue().matches("true|false|\\d+") ? e.getValue() : "\"" + e.getValue() + "\""))
                .collect(Collectors.joining("\n")));
    }

    @Override
    protected Console launch() throws Exception { return new PaperHost(getClass().getClassLoader(), dir); }

    @Override
    protected Path dataDir() { return dir.resolve("plugins/DiscordGate"); }

    @Override
    protected String configName() { return "config.yml"; }

    @Override
    protected String relaySource() { return "paper"; }

    @Override
    protected String otherSource() { return "velocity"; }

    @Test
    void whitelistFollowsLinkAndUnlink() throws Exception {
        start();
        link("Steve");
        post("/dg/unlink", "{\"uuid\":\"" + uuid("Steve") + "\"}");
        // Both lines have to be adjacent and in this order, so the player is added on link and
        // removed on unlink.
        assertTrue(out().contains("[whitelist] added " + uuid("Steve") + "\n[whitelist] removed " + uuid("Steve")), out());
    }

    @Test
    void deathOfLinkedPlayerReachesBotWithItsFormat() throws Exception {
        start("events-format-death", "{mc_name} died: {death_message}");
        link("Steve");
        // "die Steve Steve fell" gives the death message "Steve fell", which the configured format
        // turns into "Steve died: Steve fell".
        run("login Steve", "die Steve Steve fell");
        assertTrue(botGot("\"type\":\"death\"").contains("\"mc_name\":\"Steve\",\"uuid\":\"" + uuid("Steve")
                + "\",\"text\":\"Steve died: Steve fell\""));
    }

    @Test
    void dgUnlinkUnlinksTellsBotAndKicks() throws Exception {
        start();
        link("Steve");
        run("login Steve", "as Steve dgunlink");
        assertFalse(linked("Steve"));
        assertTrue(out().contains("[whitelist] removed Steve\n[to Steve] Your Discord account has been unlinked."), out());
        assertTrue(out().contains("[kick Steve] You have unlinked your Discord account."), out());
        assertTrue(botGot("/dg/unlink-notify ").endsWith("{\"uuid\":\"" + uuid("Steve") + "\",\"discord_id\":\"123456789012345678\"}"));
    }

    @Test
    void dgUnlinkRefusesConsoleUnlinkedAndWhenDisabled() throws Exception {
        start();
        // The first line runs from the console and the second from Steve before he is linked,
        // giving the two refusals checked below.
        run("dgunlink", "as Steve dgunlink");
        link("Steve");
        reconfigure("allow-self-unlink", "false");
        run("as Steve dgunlink");
        assertTrue(out().contains("[console] Player only.\n[to Steve] Your account is not linked."), out());
        assertTrue(out().contains("[to Steve] Self-unlinking is disabled. Contact an admin."), out());
        assertTrue(linked("Steve"));
    }

    @Test
    void dgTabCompletesAdminWordsForAdminsOnly() throws Exception {
        start();
        run("tab Steve dg ", "perm Steve dg.admin", "tab Steve dg ", "tab Steve dg lo");
        // Before the permission the list is empty, after it all three words show, and the prefix
        // "lo" leaves only lock.
        assertTrue(out().contains("[tab] []\n[tab] [reload, lock, unlock]\n[tab] [lock]"), out());
    }
}
