/*
 * Dialog service that reports every dialog feature as disabled and never shows a dialog. Each show
 * method instead runs its fallback, or for join confirmation the join action itself, so the flow
 * continues without any dialog. Null callbacks are ignored.
 */
package com.sellavex.ultracoinflip.dialog;

import com.sellavex.ultracoinflip.data.CoinFlipGame;

import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import org.bukkit.entity.Player;

public class NoOpDialogService implements DialogService {

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean useCreateSide() {
        return false;
    }

    @Override
    public boolean useAmountInput() {
        return false;
    }

    @Override
    public boolean useJoinConfirm() {
        return false;
    }

    @Override
    public boolean useHouseConfirm() {
        return false;
    }

    @Override
    public boolean useCurrencySelect() {
        return false;
    }

    @Override
    public void showSideChoice(Player player, CoinFlipGame.CurrencyType currencyType, String currencyId,
                               double amount, boolean houseMode, boolean createPrivate,
                               Runnable fallback) {
        // The fallback runs synchronously, before this method returns.
        if (fallback != null) {
            fallback.run();
        }
    }

    @Override
    public void showAmountSlider(Player player, CoinFlipGame.CurrencyType currencyType, String currencyId,
                                 double currentAmount, DoubleConsumer onAmount, Runnable fallback) {
        // onAmount is never invoked, so no amount comes back through this path; only the fallback
        // runs.
        if (fallback != null) {
            fallback.run();
        }
    }

    @Override
    public void showJoinConfirm(Player player, CoinFlipGame game, Runnable joinAction) {
        // With no confirmation step, the join proceeds at once instead of falling back.
        if (joinAction != null) {
            joinAction.run();
        }
    }

    @Override
    public void showCurrencyPicker(Player player, List<String> displayNames, int currentIndex,
                                   IntConsumer onSelect, Runnable fallback) {
        // onSelect and currentIndex are unused; selection is left to the fallback.
        if (fallback != null) {
            fallback.run();
        }
    }
}
