package com.sellavex.ultracoinflip;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Starts the stand-in server with the plugin in a fresh folder and drives players as the console does. */
public abstract class PluginHarness {

    @TempDir
    protected Path root;
    protected StandInServer server;
    protected SellaVex plugin;

    /** Writes config.yml (the shipped one with the given path/value pairs set), then starts the server and the plugin. */
    protected SellaVex start(Object... overrides) throws Exception {
        File folder = root.resolve("plugins/UltraCoinFlip").toFile();
        folder.mkdirs();
        File file = new File(folder, "config.yml");
        YamlConfiguration cfg = file.exists() ? YamlConfiguration.loadConfiguration(file)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        for (int i = 0; i < overrides.length; i += 2) {
            cfg.set((String) overrides[i], overrides[i + 1]);
        }
        cfg.save(file);
        server = StandInServer.start(root.toFile());
        plugin = (SellaVex) server.loadPlugin();
        return plugin;
    }

    protected void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    protected StandInPlayer player(String name, double coins) {
        server.eco(name, "coins", coins);
        return server.join(name);
    }

    protected String received(StandInPlayer player) {
        return String.join("\n", player.getReceived());
    }

    /** Clicks the first slot of the player's open chest whose item name contains the text, then lets a tick run. */
    protected void click(StandInPlayer player, String nameContains) {
        server.click(player.getName(), slotOf(player, nameContains));
        server.waitTicks(1);
    }

    /** Reads the open chest on the main thread, where the GUIs draw it. */
    protected int slotOf(StandInPlayer player, String nameContains) {
        int found = server.sync(() -> {
            Inventory top = player.getOpenInventory().getTopInventory();
            for (int slot = 0; slot < top.getSize(); slot++) {
                ItemStack item = top.getItem(slot);
                if (item != null && item.getItemMeta() != null && item.getItemMeta().getDisplayName() != null
                        && strip(item.getItemMeta().getDisplayName()).contains(nameContains)) {
                    return slot;
                }
            }
            return -1;
        });
        if (found < 0) throw new AssertionError("no item named '" + nameContains + "' in:\n" + server.show(player.getName()));
        return found;
    }

    protected static String strip(String text) {
        return text.replaceAll("§.", "");
    }

    /** Creates a game through the chest GUIs: list, create (default amount), confirm, side. */
    protected void createGame(StandInPlayer host, boolean heads) {
        server.command(host.getName(), "/coinflip");
        click(host, "Create CoinFlip");
        click(host, "Confirm");
        click(host, heads ? "HEADS" : "TAILS");
    }

    protected List<String> logRows() throws Exception {
        plugin.getTransactionLogger().flush();
        List<String> rows = new ArrayList<>();
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT winner_name, loser_name, amount, winner_amount, "
                     + "currency_id, game_type FROM coinflip_logs ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                rows.add(rs.getString(1) + "," + rs.getString(2) + "," + rs.getDouble(3) + "," + rs.getDouble(4)
                        + "," + rs.getString(5) + "," + rs.getString(6));
            }
        }
        return rows;
    }
}
