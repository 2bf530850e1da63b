// Stand-in for the Paper server API: org.bukkit.event.Event, something that happened on the server.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** The list of handlers this event is dispatched to; each event class with its own list also has a static getHandlerList(). */
    public abstract HandlerList getHandlers();
}
