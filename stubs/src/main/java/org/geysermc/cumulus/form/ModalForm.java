// Stand-in for Cumulus's ModalForm: two buttons, answered with 0 (the first) or 1 (the second).
package org.geysermc.cumulus.form;

import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.ModalFormResponse;

public final class ModalForm extends Form {
    private final List<String> buttons;
    private final Consumer<ModalFormResponse> validHandler;

    private ModalForm(Builder builder) {
        super(builder);
        buttons = List.of(builder.button1, builder.button2);
        validHandler = builder.validHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected List<String> entries() {
        return buttons;
    }

    @Override
    public void answer(List<String> values) {
        boolean first = choice(values, 2) == 0;
        if (validHandler != null) validHandler.accept(new ModalFormResponse(first));
    }

    public static final class Builder extends Form.Builder<Builder, ModalForm, ModalFormResponse> {
        private String button1 = "";
        private String button2 = "";

        public Builder button1(String text) {
            button1 = text;
            return this;
        }

        public Builder button2(String text) {
            button2 = text;
            return this;
        }

        @Override
        public ModalForm build() {
            return new ModalForm(this);
        }
    }
}
