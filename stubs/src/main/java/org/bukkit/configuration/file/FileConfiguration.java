// Stand-in for Bukkit's FileConfiguration, not the real API: the top-level keys of a YAML file,
// each getter answering its default for a missing key or one of another type; saved without
// comments.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Map<String, Object> values;

    private FileConfiguration(Map<String, Object> values) { this.values = new LinkedHashMap<>(values); }

    public static FileConfiguration load(File file) {
        if (!file.exists()) return new FileConfiguration(Map.of());
        try (Reader r = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> map = new Yaml().load(r);
            return new FileConfiguration(map != null ? map : Map.of());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getString(String path, String def) {
        // A path is one top-level key here, while Bukkit reads a dotted path such as "a.b" as a
        // nested section.
        Object v = values.get(path);
        return v != null ? String.valueOf(v) : def;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }

    public void set(String path, Object value) { values.put(path, value); }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(values));
    }
}
