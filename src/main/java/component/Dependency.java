package component;

import app.common.Supplier;

/** Where a component's factory gets the values it depends on, directly or through a supplier. */
interface Dependency {
    <T> T get(Class<T> anInterface);

    <T> Supplier<T> getProvider(Class<T> anInterface);
}
