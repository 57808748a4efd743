// Stand-in for Paper's DialogAction: a custom click callback that runs at most `uses` times.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

public final class DialogAction {
    private final DialogActionCallback callback;
    private final ClickCallback.Options options;
    private final AtomicInteger used = new AtomicInteger();

    private DialogAction(DialogActionCallback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.options = options;
    }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    /** Runs the callback for a click, unless its uses are spent. */
    public void click(DialogResponseView response, Audience audience) {
        if (options.uses() != ClickCallback.UNLIMITED_USES && used.incrementAndGet() > options.uses()) return;
        callback.accept(response, audience);
    }
}
