// Stand-in for Paper's DialogBase: title, body and inputs of a dialog.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * Paper's DialogBase also has external title, escape, pause and after-action settings, which this
 * stub leaves out.
 */
public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs) {

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public static final class Builder {
        private final Component title;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = body;
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = inputs;
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, List.copyOf(body), List.copyOf(inputs));
        }
    }
}
