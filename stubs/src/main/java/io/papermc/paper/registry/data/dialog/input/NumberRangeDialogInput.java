// Stand-in for Paper's NumberRangeDialogInput: a slider from start to end.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public record NumberRangeDialogInput(String key, Component label, float start, float end, Float step, Float initial, int width)
        implements DialogInput {

    public static final class Builder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private Float step;
        private Float initial;
        private int width = 200;

        Builder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public Builder step(Float step) {
            this.step = step;
            return this;
        }

        public Builder initial(Float initial) {
            this.initial = initial;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public NumberRangeDialogInput build() {
            return new NumberRangeDialogInput(key, label, start, end, step, initial, width);
        }
    }

    /** The value when the player leaves the slider alone: the initial value, else the start. */
    @Override
    public String initialValue() {
        // Without an initial value this stub reports the start, for example 0.0 for a 0..10
        // slider. The game instead places an untouched slider at the middle of its range.
        return String.valueOf(initial != null ? initial : start);
    }

    @Override
    public String describe() {
        return PlainTextComponentSerializer.plainText().serialize(label) + " " + start + ".." + end
            + (step != null ? " step " + step : "") + " initial " + initialValue();
    }
}
