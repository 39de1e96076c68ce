// Stand-in host console, not a real server's: reads the lines a server's players and console would
// type, and prints what players would see, shared by PaperHost and VelocityHost.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public abstract class Console {

    /** Every line printed, so that a test can read a run as a person reads stdout. */
    public static final List<String> lines = new CopyOnWriteArrayList<>();

    public static void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    protected abstract void login(String name);
    protected abstract void chat(String name, String text);
    protected abstract void quit(String name);
    protected abstract void perm(String name, String permission);
    /** Runs a command line as the named player, or as the console when name is null. */
    protected abstract void command(String name, String line);
    protected abstract List<String> tab(String name, String line);
    public abstract void stop();

    /** Waits until what the plug-in queued for the server thread has run; a proxy has none. */
    public void sync() {}

    protected void die(String name, String text) {
        command(null, "die " + name + " " + text);
    }

    /** Carries out one console line. */
    public void run(String line) {
        String[] w = line.stripLeading().split(" ", 3);
        try {
            switch (w[0]) {
                case "login" -> login(w[1]);
                case "quit" -> quit(w[1]);
                case "chat" -> chat(w[1], w[2]);
                case "die" -> die(w[1], w[2]);
                case "perm" -> perm(w[1], w[2]);
                case "as" -> command(w[1], w[2].trim());
                case "tab" -> print("[tab] " + tab(w[1], w[2]));
                default -> command(null, line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("Usage: login|quit <name>, chat|die <name> <text>, perm <name> <permission>, "
                    + "as|tab <name> <command line>, stop, or a console command");
        }
    }

    /** Reads console lines until "stop" or the end of input, then stops the host. */
    public void runConsole(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) run(line);
        }
        stop();
    }
}
