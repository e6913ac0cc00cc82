package component;

import event.Event;
import event.EventHandler;

import java.util.Map;

/**
 * Dispatches events to handlers on the executor specified.
 */
final class DispatchTask implements Runnable {
  private final Map.Entry entry;
  private final Event event;

  private DispatchTask(Map.Entry entry, Event event) {
    this.entry = entry;
    this.event = event;
  }

  /**
   * Creates a Runnable representing dispatch of the given {@link Event} to the given handler.
   */
  public static Runnable create(Map.Entry entry, Event event) {
    return new DispatchTask(entry, event);
  }

  /**
   * The handler is the entry's key. Its executor, the entry's value, was already used by the
   * caller to schedule this task.
   */
  @Override
  public final void run() {
    ((EventHandler) entry.getKey()).handle(event);
  }
}
