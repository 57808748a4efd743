// Stand-in for the Bukkit API's PluginDescriptionFile: plugin.yml's name and version.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
}
