package component;

import app.common.Supplier;

import event.Event;
import event.EventPublisher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link ComponentContainer} that enables accessing only a subset of what is available on the
 * backing container.
 *
 * <p>This {@code ComponentContainer} only allows for fetching registered component value
 * dependencies that were declared while constructing this container. In the presence of
 * non-allowed dependencies, {@link #getProvider(Class<T>)} and {@link #get(Class<T>)} will
 * fail as expected.
 */
final class RestrictedComponentContainer extends ComponentContainer {
  private final Set<Class<?>> allowedClasses;
  private final Set<Class<?>> allowedProviders;
  private final Set<Class<?>> publishers;

  private final Dependency delegate;

  /**
   * Constructs a new container that restricts availability of any component value based on
   * declared component value dependencies declared on {@code value}.
   */
  RestrictedComponentContainer(ComponentDefinition<?> value, Dependency container) {
    Set<Class<?>> intersectedDependencies = new HashSet<>();
    Set<Class<?>> deferredDependencies = new HashSet<>();

    // Required dependencies are reachable only through get, and optional ones only through
    // getProvider. A type declared both ways lands in both sets.
    for (Config dependency : value.getDependencies()) {
      boolean required = dependency.isRequired();
      Class<?> type = dependency.getInterface();
      if (required) {
        intersectedDependencies.add(type);
      } else {
        deferredDependencies.add(type);
      }
    }

    // Declaring any publisher type grants get(EventPublisher.class) even when EventPublisher is
    // not a declared dependency.
    if (!value.getPublishers().isEmpty()) {
      intersectedDependencies.add(EventPublisher.class);
    }

    this.allowedClasses = Collections.unmodifiableSet(intersectedDependencies);
    this.allowedProviders = Collections.unmodifiableSet(deferredDependencies);
    this.publishers = value.getPublishers();
    this.delegate = container;
  }

  @Override
  public final <T> T get(Class<T> anInterface) {
    // The check runs before delegating, so a type that was not declared never reaches the backing
    // container.
    if (!allowedClasses.contains(anInterface)) {
      throw new IllegalArgumentException(String.format("Requesting %s is not allowed.", anInterface));
    }
    T delegated = delegate.get(anInterface);
    // Callers never receive the backing publisher itself. It is wrapped together with the declared
    // publisher types.
    if (anInterface.equals(EventPublisher.class)) {
      return (T) new RestrictedEventPublisher(publishers, (EventPublisher) delegated);
    }
    return delegated;
  }

  @Override
  public final <T> Supplier<T> getProvider(Class<T> anInterface) {
    // Only optional dependencies pass this check. Requesting a provider for a required type
    // throws.
    if (!allowedProviders.contains(anInterface)) {
      throw new IllegalArgumentException(
          String.format("Requesting Provider<%s> is not allowed.", anInterface));
    }
    return delegate.getProvider(anInterface);
  }

  /** Event publisher that wraps the backing publisher together with the declared publisher types. */
  static final class RestrictedEventPublisher implements EventPublisher {
    /**
     * These are the declared publisher types, not the container's allowed classes.
     */
    private final Set<Class<?>> allowedClasses;
    private final EventPublisher publisher;

    public RestrictedEventPublisher(Set<Class<?>> allowedClasses, EventPublisher publisher) {
      this.allowedClasses = allowedClasses;
      this.publisher = publisher;
    }

    /** Publishes only the event types the component declared. */
    @Override
    public void publish(Event<?> event) {
      if (!allowedClasses.contains(event.getType())) {
        throw new IllegalArgumentException(
            String.format("Attempting to publish an undeclared event %s.", event));
      }
      publisher.publish(event);
    }
  }
}
