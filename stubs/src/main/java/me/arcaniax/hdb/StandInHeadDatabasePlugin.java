// Stand-in for the HeadDatabase plugin ("HeadDatabase"): its presence lets the plugin use HeadDatabaseAPI.
package me.arcaniax.hdb;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInHeadDatabasePlugin extends JavaPlugin {
}
