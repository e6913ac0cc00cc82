package event;

/** What a component is handed to publish events with. */
public interface EventPublisher {
    void publish(Event<?> event);
}
