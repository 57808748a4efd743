// Stand-in for the Bukkit API's Event: every event names its HandlerList.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
