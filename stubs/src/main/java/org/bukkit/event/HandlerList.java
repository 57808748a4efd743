// Stand-in for the Bukkit API's HandlerList: the listeners of one event type, by priority.
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private record Handler(EventPriority priority, boolean ignoreCancelled, Consumer<Event> call) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(EventPriority priority, boolean ignoreCancelled, Consumer<Event> call) {
        handlers.add(new Handler(priority, ignoreCancelled, call));
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /**
     * Unlike Bukkit, a handler's exception here propagates and skips the later handlers, while
     * Bukkit's plugin manager logs it and goes on.
     */
    public void call(Event event) {
        for (Handler h : handlers) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            h.call().accept(event);
        }
    }

    public static void unregisterAll() {
        ALL.forEach(list -> list.handlers.clear());
    }
}
