package component;

/** Makes a component value from the values it depends on. */
interface ComponentFactory<T> {
    T create(Dependency dependency);
}
