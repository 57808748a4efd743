// Stand-in for the Bukkit/Paper API's Plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    File getDataFolder();
    FileConfiguration getConfig();
    void saveDefaultConfig();
    void saveResource(String path, boolean replace);
    InputStream getResource(String path);
    Logger getLogger();
    PluginDescriptionFile getDescription();
    PluginMeta getPluginMeta();
    boolean isEnabled();
    Server getServer();
}
