// Stand-in for Paper's DialogInput.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String key();

    /** Stand-in: the value sent when the player does not touch the input. */
    String initialValue();

    /** Stand-in: the input as `show` prints it. */
    String describe();

    static NumberRangeDialogInput.Builder numberRange(String key, Component label, float start, float end) {
        return new NumberRangeDialogInput.Builder(key, label, start, end);
    }
}
