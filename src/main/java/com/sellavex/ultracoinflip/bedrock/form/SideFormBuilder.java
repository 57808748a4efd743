/*
 * Builds a two-button ModalForm from the selection GUI's currency and amount, choosing the side
 * picker or the house confirmation by gui.isHouseMode(). Every outcome, including closing the
 * form, goes back to the GUI as applyChoice or applyCancel. These calls run through the scheduler
 * only while the player is online.
 */
package com.sellavex.ultracoinflip.bedrock.form;

import com.sellavex.ultracoinflip.SellaVex;
import com.sellavex.ultracoinflip.gui.impl.HeadsTailsSelectionGUI;
import com.sellavex.ultracoinflip.util.FoliaScheduler;

import java.util.Map;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;

/**
 * Heads-or-Tails picker. In house mode it becomes a play/cancel confirmation against the bot instead.
 */
public final class SideFormBuilder {
    private SideFormBuilder() {}

    public static Form build(SellaVex plugin, HeadsTailsSelectionGUI gui, Player player) {
        // Both variants share the amount and symbol placeholders, built once here.
        Map<String, String> ph = BedrockText.amount(plugin, gui.getCurrencyType(), gui.getCurrencyId(), gui.getAmount());
        return gui.isHouseMode() ? house(plugin, gui, player, ph) : side(plugin, gui, player, ph);
    }

    private static Form side(SellaVex plugin, HeadsTailsSelectionGUI gui, Player player, Map<String, String> ph) {
        // Button 1 is heads: clickedFirst() true passes heads and false passes tails to
        // applyChoice. Closing the form counts as cancelling.
        return ModalForm.builder()
                .title(BedrockText.gui(plugin, "heads-tails-gui.title", "&lChoose Heads or Tails", ph))
                .content(BedrockText.message(plugin, "dialog.side.body", "&7Bet: &e<amount><symbol>", ph))
                .button1(BedrockText.gui(plugin, "heads-tails-gui.heads.title", "&6&lHEADS", ph))
                .button2(BedrockText.gui(plugin, "heads-tails-gui.tails.title", "&7&lTAILS", ph))
                .validResultHandler(response -> run(plugin, player, () -> gui.applyChoice(player, response.clickedFirst())))
                .closedResultHandler(response -> run(plugin, player, () -> gui.applyCancel(player)))
                .build();
    }

    /**
     * Confirming calls applyChoice with true, the same value the Heads button passes in side().
     * The cancel button and closing the form both call applyCancel.
     */
    private static Form house(SellaVex plugin, HeadsTailsSelectionGUI gui, Player player, Map<String, String> ph) {
        return ModalForm.builder()
                .title(BedrockText.message(plugin, "dialog.house.title", "&d&lPlay vs Bot", ph))
                .content(BedrockText.message(plugin, "dialog.house.body", "&7Bet &e<amount><symbol> &7against the bot?", ph))
                .button1(BedrockText.message(plugin, "dialog.house.confirm", "&a&lPlay", ph))
                .button2(BedrockText.message(plugin, "dialog.house.cancel", "&c&lCancel", ph))
                .validResultHandler(response -> run(plugin, player, () -> {
                    if (response.clickedFirst()) gui.applyChoice(player, true);
                    else gui.applyCancel(player);
                }))
                .closedResultHandler(response -> run(plugin, player, () -> gui.applyCancel(player)))
                .build();
    }

    /**
     * Skips the action if the player went offline before the scheduled task ran.
     */
    private static void run(SellaVex plugin, Player player, Runnable action) {
        FoliaScheduler.runTask(plugin, player, () -> {
            if (player != null && player.isOnline()) action.run();
        });
    }
}
