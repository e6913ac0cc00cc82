package component;

import app.common.Supplier;

/**
 * A component value that will be instantiated once on every invocation to {@link #get()}.
 */
final class FactoryProvider implements Supplier {
  private final ComponentFactory factory;

  private final Dependency dependency;

  private FactoryProvider(ComponentFactory factory, Dependency dependency) {
    this.factory = factory;
    this.dependency = dependency;
  }

  /**
   * Creates a new component value supplier that will lookup the value by calling the {@link
   * ComponentFactory} whenever {@link #get()} is invoked.
   */
  public static Supplier create(ComponentFactory factory, Dependency dependency) {
    return new FactoryProvider(factory, dependency);
  }

  /**
   * Nothing is cached. Every call invokes the factory with the same dependency, so each get may
   * return a new instance.
   */
  @Override
  public final Object get() {
    return factory.create(dependency);
  }
}
