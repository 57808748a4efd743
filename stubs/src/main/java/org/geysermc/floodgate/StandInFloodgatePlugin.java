// Stand-in for the Floodgate plugin ("floodgate"): starts a fresh Floodgate API when the server enables it.
package org.geysermc.floodgate;

import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

public class StandInFloodgatePlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        new FloodgateApi();
    }
}
