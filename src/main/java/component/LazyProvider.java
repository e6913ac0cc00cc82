package component;

import app.common.Supplier;

/**
 * A component value that will be instantiated and retained on first request.
 */
final class LazyProvider<T> implements Supplier<T> {
  /**
   * A private sentinel, so a null value from the factory still counts as initialized and is not
   * recomputed.
   */
  private static final Object UNINITIALIZED = new Object();

  /** Instance value. */
  private volatile Object value = UNINITIALIZED;

  /** Retained delegate. */
  private volatile Supplier<T> delegate;

  LazyProvider(ComponentFactory<T> factory, Dependency dependency) {
    this.delegate = FactoryProvider.create(factory, dependency);
  }

  @Override
  public final T get() {
    // Double-checked locking. The volatile read skips the lock once a value is set, and the
    // recheck ensures the factory runs at most once.
    Object result = value;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = value;
        if (result == UNINITIALIZED) {
          result = delegate.get();
          value = result;
          // After the first use the factory and its dependency are no longer referenced.
          delegate = null;
        }
      }
    }
    return (T) result;
  }
}
