/*
 * Checks how the plugin renders text and items. It covers a language message that mixes & codes,
 * tags, angle-bracket placeholders and %...% placeholders, and the legacy helper matching the
 * plugin's own helper. It also covers title, action bar and sound output, HeadDatabase material
 * names with and without a head provider, and a configured economy currency that does not exist.
 * File edits are made in the data folder and followed by a restart, so the plugin reads them at
 * startup.
 */
package com.sellavex.ultracoinflip.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellavex.ultracoinflip.PluginHarness;
import com.sellavex.ultracoinflip.hook.NoOpHeadDatabaseProvider;
import com.sellavex.ultracoinflip.util.HeadDatabaseSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class TextRenderingTest extends PluginHarness {

    /** Sets a key in a file of the data folder, then restarts. */
    private void edit(String file, String key, Object value) throws Exception {
        File f = new File(plugin.getDataFolder(), file);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
        yml.set(key, value);
        yml.save(f);
        // restart calls start() with no overrides; because config.yml now exists, start reloads it
        // and earlier overrides are kept.
        restart();
    }

    @Test
    void messageRendersCodesTagsPlaceholdersAndPlaceholderApi() throws Exception {
        start();
        // Colour codes and tags are expected to be gone from the chat line, %player_name% is
        // replaced with the player's name and <amount><symbol> becomes "1,000 Coins".
        edit("lang/en.yml", "game.created", "&6Hi %player_name%, <gold><bold>bet</bold> &e<amount><symbol> <red>placed");
        StandInPlayer alice = player("alice", 5000);
        createGame(alice, true);
        assertTrue(alice.getReceived().contains("chat: [CoinFlip] Hi alice, bet 1,000 Coins placed"), received(alice));
        server.command("alice", "/coinflip");
        // Slot 49 is where the list chest puts the create button.
        ItemStack create = alice.getOpenInventory().getTopInventory().getItem(49);
        assertEquals("§6§lCreate CoinFlip", create.getItemMeta().getDisplayName());
    }

    @Test
    void legacyHelperRendersLikeAdventureThroughPlainCalls() throws Exception {
        start();
        StandInPlayer alice = player("alice", 0);
        Map<String, String> ph = Map.of("amount", "1,000");
        String text = "&6&lBig &eWin &#ff8800<amount>";
        LegacyAdventureHelper legacy = server.sync(() -> new LegacyAdventureHelper(plugin));
        // & codes become § codes, the &# hex colour becomes the §x form with every hex digit
        // prefixed by §, and <amount> is replaced.
        assertEquals("§6§lBig §eWin §x§f§f§8§8§0§01,000", legacy.parseToLegacy(text, ph));
        assertEquals(legacy.parseToLegacy(text, ph), server.sync(() -> plugin.getAdventureHelper().parseToLegacy(text, ph)));
        server.sync(() -> {
            legacy.sendTitle(alice, "&aWon <amount>", "&7%player_name%", ph);
            legacy.sendActionBar(alice, "&eBet <amount>", ph);
            legacy.playSound(alice, "ENTITY_PLAYER_LEVELUP", 1f, 0.5f);
            return null;
        });
        // The subtitle's %player_name% is expected to stay literal, and the sound enum-style name
        // must arrive as its namespaced key.
        assertEquals(List.of("title: Won 1,000 | %player_name%", "actionbar: Bet 1,000",
                "sound: minecraft:entity.player.levelup 1.0 0.5"), alice.getReceived());
    }

    @Test
    void headDatabaseMaterialShowsTheHeadOrFallsBack() throws Exception {
        start();
        edit("gui.yml", "list-gui.create.material", "hdb-123");
        StandInPlayer alice = player("alice", 0);
        server.command("alice", "/coinflip");
        ItemStack head = alice.getOpenInventory().getTopInventory().getItem(49);
        assertEquals(Material.PLAYER_HEAD, head.getType());
        // While a provider is present, the head must carry the texture it returns for id 123.
        assertEquals("hdb:123", ((SkullMeta) head.getItemMeta()).getTexture());

        Field provider = HeadDatabaseSupport.class.getDeclaredField("provider");
        provider.setAccessible(true);
        // Reflection replaces the static provider so the next lookup finds no head.
        provider.set(null, new NoOpHeadDatabaseProvider()); // as when HeadDatabase is absent
        // The chest is closed so the next command builds the items again with the new provider.
        server.close("alice");
        server.command("alice", "/coinflip");
        head = alice.getOpenInventory().getTopInventory().getItem(49);
        assertEquals(Material.PLAYER_HEAD, head.getType());
        // With no head from the provider, a plain player head with no texture is used, as in
        // MaterialHelper.createItemStack.
        assertNull(((SkullMeta) head.getItemMeta()).getTexture());
    }

    @Test
    void unknownExcellentEconomyCurrencyIsLoggedAndNotOffered() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The warning for the missing currency goes to the console at startup, so standard output
        // is captured while the server starts.
        System.setOut(new PrintStream(log, true));
        try {
            start("currencies.coinsengine.rubies.enabled", true, "currencies.coinsengine.gems.enabled", true,
                    "currencies.coinsengine.gems.display-name", "Gems", "currencies.coinsengine.gems.min-bid", 1);
        } finally {
            // Standard output is restored in finally, so a failed start does not leave it
            // redirected for later tests.
            System.setOut(out);
        }
        assertTrue(log.toString().contains("WARN ExcellentEconomy currency with ID 'rubies' not found!"), log.toString());
        StandInPlayer alice = player("alice", 5000);
        server.command("alice", "/coinflip");
        click(alice, "Create CoinFlip");
        // Each click on the currency item moves to the next offered currency: Coins, then Gems.
        click(alice, "Currency: Coins");
        click(alice, "Currency: Gems");
        // Finding Coins again shows that the cycle wrapped after Gems and skipped rubies.
        slotOf(alice, "Currency: Coins");
        assertEquals(List.of("coins", "gems"), plugin.getCurrencyManager().getEnabledCoinsEngineCurrencyIds());
    }
}
