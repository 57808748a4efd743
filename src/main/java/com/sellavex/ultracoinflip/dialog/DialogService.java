package com.sellavex.ultracoinflip.dialog;

import com.sellavex.ultracoinflip.data.CoinFlipGame;

import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import org.bukkit.entity.Player;

/**
 * Callers check the use* flags to decide whether a step goes through a dialog. Each show method
 * takes the action to run in its place.
 */
public interface DialogService {

    boolean isActive();

    boolean useCreateSide();

    boolean useAmountInput();

    boolean useJoinConfirm();

    boolean useHouseConfirm();

    boolean useCurrencySelect();

    /** Side choice dialog for creating a game. */
    void showSideChoice(Player player, CoinFlipGame.CurrencyType currencyType, String currencyId,
                        double amount, boolean houseMode, boolean createPrivate,
                        Runnable fallback);

    /** Amount slider; {@code onAmount} receives the chosen amount. */
    void showAmountSlider(Player player, CoinFlipGame.CurrencyType currencyType, String currencyId,
                          double currentAmount, DoubleConsumer onAmount, Runnable fallback);

    /** Confirmation before joining a game. */
    void showJoinConfirm(Player player, CoinFlipGame game, Runnable joinAction);

    /** Currency picker; {@code onSelect} receives the chosen index. */
    void showCurrencyPicker(Player player, List<String> displayNames, int currentIndex,
                            IntConsumer onSelect, Runnable fallback);
}
