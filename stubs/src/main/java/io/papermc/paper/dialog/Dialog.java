// Stand-in for Paper's Dialog (1.21.7+): a base (title, body, inputs) and a type (its buttons).
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {
    DialogBase base();
    DialogType type();

    static Dialog create(Consumer<Builder> init) {
        Builder builder = new Builder();
        init.accept(builder);
        return new Built(builder.base, builder.type);
    }

    record Built(DialogBase base, DialogType type) implements Dialog {
    }

    final class Builder {
        private DialogBase base;
        private DialogType type;

        /** Starts from an empty dialog. */
        public Builder empty() {
            base = null;
            type = null;
            return this;
        }

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
