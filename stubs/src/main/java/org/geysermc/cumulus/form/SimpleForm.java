// Stand-in for Cumulus's SimpleForm: a list of buttons, answered with the clicked button's index.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

public final class SimpleForm extends Form {
    private final List<String> buttons;
    private final Consumer<SimpleFormResponse> validHandler;

    private SimpleForm(Builder builder) {
        super(builder);
        buttons = List.copyOf(builder.buttons);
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
        int clicked = choice(values, buttons.size());
        if (validHandler != null) validHandler.accept(new SimpleFormResponse(clicked));
    }

    public static final class Builder extends Form.Builder<Builder, SimpleForm, SimpleFormResponse> {
        private final List<String> buttons = new ArrayList<>();

        public Builder button(String text) {
            buttons.add(text);
            return this;
        }

        /** The image is kept in the button's description. */
        public Builder button(String text, FormImage.Type type, String data) {
            buttons.add(text + " [" + type + " " + data + "]");
            return this;
        }

        @Override
        public SimpleForm build() {
            return new SimpleForm(this);
        }
    }
}
