package component;

import java.util.Set;

/** A component's declaration: the dependencies it needs and the event types it publishes. */
final class ComponentDefinition<T> {
    private final Set<Config> dependencies;
    private final Set<Class<?>> publishers;

    ComponentDefinition(Set<Config> dependencies, Set<Class<?>> publishers) {
        this.dependencies = dependencies;
        this.publishers = publishers;
    }

    Set<Config> getDependencies() {
        return dependencies;
    }

    Set<Class<?>> getPublishers() {
        return publishers;
    }
}
