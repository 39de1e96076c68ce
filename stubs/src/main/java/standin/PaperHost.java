// Stand-in Paper server start, not the real server: loads a plug-in jar, creates the main class
// that its plugin.yml names, enables it with <server folder>/plugins/<name> as data folder, plays
// console lines on the server thread, and disables it on "stop".
// Usage: java -cp stubs/target/standin-hosts.jar standin.PaperHost <plugin jar> <server folder>
package standin;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PaperHost extends Console {

    public final Server server = new Server();
    public final JavaPlugin plugin;
    private final CommandSender console = new ConsoleCommandSender();

    public PaperHost(ClassLoader loader, Path serverFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Bukkit.setServer(server);
        Object commands = description.get("commands");
        if (commands instanceof Map<?, ?> map) map.keySet().forEach(n -> server.addCommand(new PluginCommand((String) n)));

        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, serverFolder.resolve("plugins").resolve(name).toFile(), name);
        server.getScheduler().runAndWait(plugin::onEnable);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()},
                PaperHost.class.getClassLoader());
        new PaperHost(loader, Path.of(args[1])).runConsole(System.in);
        // As a server does on stop: worker threads that the plug-in left do not keep it running.
        System.exit(0);
    }

    @Override
    public void sync() { server.getScheduler().runAndWait(() -> {}); }

    @Override
    public void run(String line) { server.getScheduler().runAndWait(() -> super.run(line)); }

    @Override
    public void stop() {
        server.getScheduler().runAndWait(plugin::onDisable);
        server.getScheduler().shutdown();
    }

    @Override
    protected void login(String name) { server.login(name); }

    @Override
    protected void chat(String name, String text) { server.chat(name, text); }

    @Override
    protected void quit(String name) { server.disconnect(server.player(name)); }

    @Override
    protected void die(String name, String text) { server.die(name, text); }

    @Override
    protected void perm(String name, String permission) { server.player(name).grant(permission); }

    @Override
    protected void command(String name, String line) {
        server.dispatch(name == null ? console : server.player(name), line);
    }

    @Override
    protected List<String> tab(String name, String line) { return server.tab(server.player(name), line); }
}
