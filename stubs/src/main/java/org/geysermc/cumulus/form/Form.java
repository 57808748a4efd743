// Stand-in for Cumulus's Form: a titled form that the stand-in console or a test shows, answers or closes.
package org.geysermc.cumulus.form;

import java.util.List;
import java.util.function.Consumer;

public abstract class Form {
    private final String title;
    private final String content;
    private final Consumer<Form> closedHandler;

    protected Form(Builder<?, ?, ?> builder) {
        title = builder.title;
        content = builder.content;
        closedHandler = builder.closedHandler;
    }

    public String getTitle() {
        return title;
    }

    /** Title, content and the numbered buttons or components, without § colour codes. */
    public String describe() {
        StringBuilder out = new StringBuilder(plain(title));
        if (!content.isEmpty()) out.append('\n').append(plain(content));
        List<String> entries = entries();
        for (int i = 0; i < entries.size(); i++) out.append('\n').append(i).append(") ").append(plain(entries.get(i)));
        return out.toString();
    }

    /** Buttons or component descriptions, in order. */
    protected abstract List<String> entries();

    /** Answers as a Bedrock client would and runs the valid result handler; bad values throw IllegalArgumentException. */
    public abstract void answer(List<String> values);

    /** The player closed the form: runs the closed result handler, if any. */
    public void close() {
        if (closedHandler != null) closedHandler.accept(this);
    }

    static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    /** One value that must be an index below {@code size}. */
    static int choice(List<String> values, int size) {
        if (values.size() != 1) throw new IllegalArgumentException("Expected one value, got " + values.size());
        return choice(values.get(0), size);
    }

    static int choice(String value, int size) {
        int index = Integer.parseInt(value.trim());
        if (index < 0 || index >= size) throw new IllegalArgumentException("Choice " + index + " is not in 0-" + (size - 1));
        return index;
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B, F, R>, F extends Form, R> {
        private String title = "";
        private String content = "";
        private Consumer<Form> closedHandler;
        Consumer<R> validHandler;

        public B title(String title) {
            this.title = title;
            return (B) this;
        }

        public B content(String content) {
            this.content = content;
            return (B) this;
        }

        public B validResultHandler(Consumer<R> handler) {
            validHandler = handler;
            return (B) this;
        }

        public B closedResultHandler(Consumer<Form> handler) {
            closedHandler = handler;
            return (B) this;
        }

        public abstract F build();
    }
}
