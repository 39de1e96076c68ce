// Stand-in Velocity proxy start, not the real proxy: loads a plug-in jar, creates the main class
// that its velocity-plugin.json names through Guice with the proxy, an slf4j logger and
// <proxy folder>/plugins/<id> as data directory, fires ProxyInitializeEvent, plays console lines,
// and fires ProxyShutdownEvent on "stop".
// Usage: java -cp stubs/target/standin-hosts.jar standin.VelocityHost <plugin jar> <proxy folder>
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VelocityHost extends Console {

    public final ProxyServer proxy = new ProxyServer();
    public final Object plugin;
    private final CommandSource console = new ConsoleCommandSource();

    public VelocityHost(ClassLoader loader, Path proxyFolder) throws Exception {
        JsonObject description;
        try (Reader r = new InputStreamReader(loader.getResourceAsStream("velocity-plugin.json"), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(r).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        Class<?> main = loader.loadClass(description.get("main").getAsString());
        Path dataDir = proxyFolder.resolve("plugins").resolve(id);
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(proxy);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDir);
        }).getInstance(main);
        proxy.getEventManager().register(plugin, plugin);
        proxy.getEventManager().fire(new ProxyInitializeEvent());
    }

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()},
                VelocityHost.class.getClassLoader());
        new VelocityHost(loader, Path.of(args[1])).runConsole(System.in);
        // As a server does on stop: worker threads that the plug-in left do not keep it running.
        System.exit(0);
    }

    @Override
    public void stop() { proxy.getEventManager().fire(new ProxyShutdownEvent()); }

    @Override
    protected void login(String name) { proxy.login(name); }

    @Override
    protected void chat(String name, String text) { proxy.chat(name, text); }

    @Override
    protected void quit(String name) { proxy.quit(name); }

    @Override
    protected void perm(String name, String permission) { proxy.player(name).grant(permission); }

    @Override
    protected void command(String name, String line) {
        proxy.getCommandManager().execute(name == null ? console : proxy.player(name), line);
    }

    @Override
    protected List<String> tab(String name, String line) {
        return proxy.getCommandManager().suggest(proxy.player(name), line);
    }
}
