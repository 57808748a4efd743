// Stand-in for the PlaceholderAPI plugin ("PlaceholderAPI"): its presence turns the plugin's placeholder support on.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInPlaceholderAPIPlugin extends JavaPlugin {
}
