// Stand-in for the Bukkit API's JavaPlugin: data folder, config.yml with embedded defaults, resources, logger.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server before enabling: what Paper's plugin loader sets up. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        String tag = "[" + description.getName() + "] ";
        // Prints `[Name] message` (INFO) or `[Name] WARN message`, with the stack trace of a thrown error.
        logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord r) {
                // Output goes straight to standard out, not through the server's logger as with
                // Bukkit's plugin logger.
                String warn = r.getLevel().intValue() >= Level.WARNING.intValue() ? "WARN " : "";
                System.out.println(tag + warn + new SimpleFormatter().formatMessage(r));
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }
        };
    }

    /** Enables (onEnable) or disables (onDisable) the plugin. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    /** Plugins override this to start. */
    public void onEnable() {
    }

    /** Plugins override this to stop. */
    public void onDisable() {
    }

    @Override public String getName() { return description.getName(); }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public PluginMeta getPluginMeta() { return description; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public Server getServer() { return server; }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Loads config.yml from the data folder, with the embedded config.yml for absent keys. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream embedded = getResource("config.yml");
        if (embedded != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(embedded, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        // An existing file is kept silently here, while Bukkit keeps it but logs a warning.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed copy throws here, unlike Bukkit, which logs the error and returns.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream getResource(String path) {
        return classLoader.getResourceAsStream(path);
    }

    /** The plugin.yml command of this plugin with that name or alias. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
