// Stand-in for the ExcellentEconomy plugin ("ExcellentEconomy"): registers a fresh API with the currencies coins and gems.
package su.nightexpress.excellenteconomy;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;

public class StandInExcellentEconomyPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        ExcellentEconomyAPI api = new ExcellentEconomyAPI();
        api.addCurrency("coins");
        api.addCurrency("gems");
        getServer().getServicesManager().register(ExcellentEconomyAPI.class, api, this, ServicePriority.Normal);
    }
}
