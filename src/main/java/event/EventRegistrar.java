package event;

import java.util.concurrent.Executor;

/** Subscribes handlers to the events of a type, on a default or a given executor. */
public interface EventRegistrar {
    <T> void subscribe(Class<T> type, EventHandler<? super T> handler);

    <T> void subscribeOn(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
