// Stand-in for Cumulus's CustomForm: dropdowns, sliders, inputs and toggles, answered with one value per component.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.geysermc.cumulus.response.CustomFormResponse;

public final class CustomForm extends Form {
    private final List<Component> components;
    private final Consumer<CustomFormResponse> validHandler;

    private CustomForm(Builder builder) {
        super(builder);
        components = List.copyOf(builder.components);
        validHandler = builder.validHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected List<String> entries() {
        return components.stream().map(Component::description).toList();
    }

    /** Values in component order: dropdown index, slider number, input text, toggle true/false. */
    @Override
    public void answer(List<String> values) {
        // Answers arrive as a list of strings, so a wrong count or an unparsable value throws
        // here, whereas in Cumulus the client sends the response and a malformed one goes to the
        // invalid-result handler instead.
        if (values.size() != components.size()) {
            throw new IllegalArgumentException("Expected " + components.size() + " values, got " + values.size());
        }
        List<Object> parsed = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) parsed.add(components.get(i).parser().apply(values.get(i)));
        if (validHandler != null) validHandler.accept(new CustomFormResponse(parsed));
    }

    private record Component(String description, Function<String, Object> parser) {
    }

    public static final class Builder extends Form.Builder<Builder, CustomForm, CustomFormResponse> {
        private final List<Component> components = new ArrayList<>();

        public Builder dropdown(String text, List<String> options, int defaultOption) {
            StringBuilder description = new StringBuilder("dropdown " + text + " (default " + defaultOption + "):");
            for (int i = 0; i < options.size(); i++) description.append(' ').append(i).append('=').append(options.get(i));
            return add(description.toString(), value -> choice(value, options.size()));
        }

        public Builder slider(String text, float min, float max, float step, float defaultValue) {
            return add("slider " + text + " " + min + ".." + max + " step " + step + " (default " + defaultValue + ")", value -> {
                float number = Float.parseFloat(value.trim());
                if (number < min || number > max) throw new IllegalArgumentException(number + " is not in " + min + ".." + max);
                return number;
            });
        }

        public Builder input(String text, String placeholder, String defaultText) {
            return add("input " + text + " [" + placeholder + "] (default " + defaultText + ")", value -> value);
        }

        public Builder toggle(String text, boolean defaultValue) {
            return add("toggle " + text + " (default " + defaultValue + ")", value -> {
                if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("Expected true or false, got " + value);
                return Boolean.parseBoolean(value);
            });
        }

        private Builder add(String description, Function<String, Object> parser) {
            components.add(new Component(description, parser));
            return this;
        }

        @Override
        public CustomForm build() {
            return new CustomForm(this);
        }
    }
}
