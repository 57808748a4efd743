// Stand-in for Paper's DialogType: multi-action, confirmation (yes, no) or notice; its buttons in order.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

/**
 * This stub keeps only the buttons, so which kind of dialog was built is lost.
 */
public record DialogType(List<ActionButton> buttons) {

    public static Builder multiAction(List<ActionButton> buttons) {
        return new Builder(buttons);
    }

    public static DialogType confirmation(ActionButton yes, ActionButton no) {
        return new DialogType(List.of(yes, no));
    }

    public static DialogType notice(ActionButton button) {
        return new DialogType(List.of(button));
    }

    public static final class Builder {
        private final List<ActionButton> buttons;

        private Builder(List<ActionButton> buttons) {
            this.buttons = buttons;
        }

        public DialogType build() {
            return new DialogType(List.copyOf(buttons));
        }
    }
}
