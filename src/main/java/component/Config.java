package component;

/** One declared dependency of a component: its type, and whether it is required. */
final class Config {
    private final Class<?> anInterface;
    private final boolean required;

    Config(Class<?> anInterface, boolean required) {
        this.anInterface = anInterface;
        this.required = required;
    }

    Class<?> getInterface() {
        return anInterface;
    }

    boolean isRequired() {
        return required;
    }
}
