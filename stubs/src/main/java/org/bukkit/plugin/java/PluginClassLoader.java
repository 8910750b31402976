// Stand-in for the Paper server API: only the members that UnifiedBan uses.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads one plug-in jar (or class folder) from its plugin.yml, in a class loader whose parent
 * holds the API, and creates the main class.
 */
public final class PluginClassLoader extends URLClassLoader {
    private final JavaPlugin plugin;
    private final String name;
    private final Map<String, PluginCommand> labels = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginClassLoader(Path file, ClassLoader parent, Server server, Path pluginsFolder,
                             Function<String, Logger> loggers)
            throws IOException, ReflectiveOperationException {
        super(new URL[] {file.toUri().toURL()}, parent);
        URL descriptor = findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException("plugin.yml not found in " + file);
        }
        Map<String, Object> description;
        try (InputStream in = descriptor.openStream()) {
            description = new Yaml().load(in);
        }
        // A missing name or version becomes the text "null" here, where the server rejects such a
        // plugin.yml.
        name = String.valueOf(description.get("name"));
        String version = String.valueOf(description.get("version"));
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        Map<String, Map<String, Object>> declared =
            (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Aliases must be a list here; the server also accepts a single alias given as plain text.
        declared.forEach((commandName, options) -> {
            PluginCommand command = new PluginCommand(commandName, String.valueOf(options.getOrDefault("usage", "")));
            commands.put(commandName, command);
            labels.put(commandName, command);
            ((List<String>) options.getOrDefault("aliases", List.of())).forEach(alias -> labels.put(alias, command));
        });
        Class<?> main = Class.forName(String.valueOf(description.get("main")), true, this);
        plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(server, () -> version, pluginsFolder.resolve(name), loggers.apply(name), commands, this);
    }

    public String pluginName() {
        return name;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Command names and aliases. */
    public Map<String, PluginCommand> labels() {
        return labels;
    }

    public void setEnabled(boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
