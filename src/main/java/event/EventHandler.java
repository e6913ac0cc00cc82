package event;

/** Receives the events of the type it subscribed to. */
public interface EventHandler<T> {
    void handle(Event<T> event);
}
