package component;

/** A container of component values. */
abstract class ComponentContainer implements Dependency {
}
