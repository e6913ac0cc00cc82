package event;

/** An event of a given type, published through an EventPublisher to the handlers of that type. */
public class Event<T> {
    private final Class<T> type;

    public Event(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }
}
