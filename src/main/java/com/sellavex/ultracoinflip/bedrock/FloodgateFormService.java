package com.sellavex.ultracoinflip.bedrock;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.bedrock.form.AuditFormBuilder;
import com.sellavex.ultracoinflip.bedrock.form.CreateFormBuilder;
import com.sellavex.ultracoinflip.bedrock.form.HistoryFormBuilder;
import com.sellavex.ultracoinflip.bedrock.form.LeaderboardFormBuilder;
import com.sellavex.ultracoinflip.bedrock.form.ListFormBuilder;
import com.sellavex.ultracoinflip.bedrock.form.SettingsFormBuilder;
import com.sellavex.ultracoinflip.bedrock.form.SideFormBuilder;
import com.sellavex.ultracoinflip.gui.InventoryGUI;
import com.sellavex.ultracoinflip.gui.impl.AuditGUI;
import com.sellavex.ultracoinflip.gui.impl.CoinFlipHistoryGUI;
import com.sellavex.ultracoinflip.gui.impl.CoinFlipListGUI;
import com.sellavex.ultracoinflip.gui.impl.CreateCoinFlipGUI;
import com.sellavex.ultracoinflip.gui.impl.HeadsTailsSelectionGUI;
import com.sellavex.ultracoinflip.gui.impl.LeaderboardGUI;
import com.sellavex.ultracoinflip.gui.impl.SettingsGUI;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Floodgate-based implementation of BedrockFormService.
 * Detects Bedrock players and shows forms to them.
 * Gracefully handles missing API calls or unsupported GUI types by returning false.
 */
public class FloodgateFormService implements BedrockFormService {

    private final SellaVex plugin;
    /**
     * Holds at most 33 messages, because warnOnce still adds while the size is 32. The concurrent
     * map keeps simultaneous adds consistent.
     */
    private final Set<String> warned = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public FloodgateFormService(SellaVex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isActive() {
        // Always true, even without Floodgate installed. Each call instead guards its Floodgate
        // access with a catch.
        return true;
    }

    @Override
    public boolean isBedrock(UUID uuid) {
        if (uuid == null) return false;
        // Throwable is caught so a missing Floodgate class, a linkage error, yields false instead
        // of propagating.
        try {
            FloodgateApi api = FloodgateApi.getInstance();
            return api != null && api.isFloodgatePlayer(uuid);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean openFor(InventoryGUI gui, Player player) {
        if (gui == null || player == null) return false;

        // The leaderboard opens and sends its own form rather than going through build().
        if (gui instanceof LeaderboardGUI) {
            try {
                // Any failure is logged once and returns false, so the caller falls back to the
                // chest inventory.
                return LeaderboardFormBuilder.open(plugin, this, (LeaderboardGUI) gui, player);
            } catch (Throwable t) {
                warnOnce("[Bedrock] Failed to open the leaderboard form: " + t);
                return false;
            }
        }

        Form form;
        try {
            // build returns null for unsupported GUI types; send then returns false, which
            // triggers the chest fallback.
            form = build(gui, player);
        } catch (Throwable t) {
            warnOnce("[Bedrock] Failed to build a form for " + gui.getClass().getSimpleName() + ": " + t);
            return false;
        }

        return send(player, form);
    }

    /**
     * Sends an arbitrary Floodgate Form to a Bedrock player. Exposed so flows that do
     * not originate from an {@link InventoryGUI} can show their own forms.
     *
     * @return {@code true} when the form was handed to Floodgate.
     */
    public boolean send(Player player, Form form) {
        if (player == null || form == null) return false;
        try {
            FloodgateApi api = FloodgateApi.getInstance();
            if (api == null) return false;
            // Returning true means only that Floodgate accepted the form. It says nothing about
            // whether the player answered.
            api.sendForm(player.getUniqueId(), form);
            return true;
        } catch (Throwable t) {
            warnOnce("[Bedrock] Failed to send a form: " + t);
            return false;
        }
    }

    /**
     * Each supported GUI type needs its own branch here. Anything unmatched gets null.
     */
    private Form build(InventoryGUI gui, Player player) {
        if (gui instanceof CoinFlipListGUI) {
            return ListFormBuilder.build(plugin, (CoinFlipListGUI) gui, player);
        }
        if (gui instanceof CreateCoinFlipGUI) {
            return CreateFormBuilder.build(plugin, (CreateCoinFlipGUI) gui, player);
        }
        if (gui instanceof HeadsTailsSelectionGUI) {
            return SideFormBuilder.build(plugin, (HeadsTailsSelectionGUI) gui, player);
        }
        if (gui instanceof SettingsGUI) {
            return SettingsFormBuilder.build(plugin, (SettingsGUI) gui, player);
        }
        if (gui instanceof CoinFlipHistoryGUI) {
            return HistoryFormBuilder.build(plugin, (CoinFlipHistoryGUI) gui, player);
        }
        if (gui instanceof AuditGUI) {
            return AuditFormBuilder.build(plugin, (AuditGUI) gui, player);
        }
        return null;
    }

    /** Warn at most once per message so a broken form cannot spam the console each open. */
    private void warnOnce(String message) {
        // Capped so this set cannot grow without bound; once at the cap new warnings
        // are simply dropped.
        if (warned.size() <= 32 && warned.add(message)) plugin.getLogger().warning(message);
    }
}
