/*
 * Routes each published event to the handlers subscribed to its exact type, running each handler
 * on the executor paired with it at subscription. Until drainPendingEvents runs, publish only
 * queues events; the drain hands the queue off once and republishes the queued events in order,
 * and from then on events go straight to subscribers. The type map is guarded by the bus lock,
 * while each per-type ConcurrentHashMap can be iterated outside that lock.
 */
package component;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import event.Event;
import event.EventHandler;
import event.EventPublisher;
import event.EventRegistrar;

/**
 * Implements {@link EventPublisher} and {@link EventRegistrar}, a basic, strictly-in-memory notion of
 * an event bus.
 *
 * <p>This notion of event bus supports publishing and subscribing with type information.
 */
class EventBus implements EventPublisher, EventRegistrar {
  /**
   * Lookup uses the exact class from Event.getType(), so handlers of a supertype are not reached;
   * subscribing the same handler again for a type replaces its executor.
   */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribersByType =
      new HashMap<>();

  /**
   * Default executor that subscribe passes to subscribeOn.
   */
  private final Executor executor;

  /**
   * While non-null, publish queues events instead of dispatching; drainPendingEvents sets it to
   * null, and nothing sets it back.
   */
  @GuardedBy("this")
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  EventBus(Executor executor) {
    this.executor = executor;
  }

  /**
   * Returns the concurrent map's live entry set, so publish can iterate it after the lock is
   * released while subscriptions keep changing.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers =
        subscribersByType.get(event.getType());
    if (handlers == null) {
      return Collections.emptySet();
    }

    return handlers.entrySet();
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribeOn(type, executor, handler);
  }

  @Override
  public synchronized <T> void subscribeOn(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!subscribersByType.containsKey(type)) {
      subscribersByType.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
    }
    subscribersByType.get(type).put((EventHandler<Object>) handler, executor);
  }

  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    // The null check and the enqueue share one lock, so an event cannot be added to a queue that
    // drainPendingEvents has already taken.
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }
    // Dispatch runs outside the lock.
    for (Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
      entry.getValue().execute(DispatchTask.create(entry, event));
    }
  }

  final void drainPendingEvents() {
    Queue<Event<?>> events = null;
    // Taking the queue and nulling the field together means only one caller drains; a later call
    // finds null and returns.
    synchronized (this) {
      if (pendingEvents != null) {
        events = pendingEvents;
        pendingEvents = null;
      }
    }
    if (events == null) {
      return;
    }
    // The field is null by now, so each publish call dispatches directly instead of re-queueing.
    for (Event<?> event : events) {
      publish(event);
    }
  }
}
