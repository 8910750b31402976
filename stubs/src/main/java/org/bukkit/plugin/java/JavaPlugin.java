// Stand-in for the Paper server API: only the members that UnifiedBan uses.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Set up by PluginClassLoader; config.yml lives in the plug-in's data folder, in UTF-8. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private Path configFile;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private PluginClassLoader loader;
    private FileConfiguration config;
    private volatile boolean enabled;

    final void init(Server server, PluginMeta meta, Path dataFolder, Logger logger,
                    Map<String, PluginCommand> commands, PluginClassLoader loader) {
        this.server = server;
        this.meta = meta;
        this.configFile = dataFolder.resolve("config.yml");
        this.logger = logger;
        this.commands = commands;
        this.loader = loader;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    final void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        if (value) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies config.yml out of the plug-in jar unless the data folder already has one. */
    public void saveDefaultConfig() {
        if (Files.exists(configFile)) {
            return;
        }
        // A jar without config.yml fails here with a NullPointerException, where the server's
        // saveResource throws IllegalArgumentException.
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.createDirectories(configFile.getParent());
            Files.copy(in, configFile);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml", exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** A file that is not valid YAML throws, so the caller sees why. */
    public void reloadConfig() {
        // Unlike the server's JavaPlugin, no defaults from the jar's config.yml are attached. YAML
        // that fails to parse also throws here, where the server logs it and keeps an empty
        // configuration.
        YamlConfiguration loaded = new YamlConfiguration();
        if (Files.exists(configFile)) {
            try {
                loaded.load(configFile);
            } catch (IOException exception) {
                logger.log(Level.SEVERE, "Could not load " + configFile, exception);
            }
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + configFile, exception);
        }
    }
}
