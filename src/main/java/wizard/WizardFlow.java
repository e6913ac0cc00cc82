package wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a wizard in order, each with the step its back and next buttons lead to (null: none
 * unless the step sets one). The first step added is where the wizard starts.
 */
public class WizardFlow {

    static class Entry {
        final Class<?> step;
        final Class<?> back;
        final Class<?> next;

        Entry(Class<?> step, Class<?> back, Class<?> next) {
            this.step = step;
            this.back = back;
            this.next = next;
        }
    }

    private final List<Entry> entries;

    private WizardFlow(List<Entry> entries) {
        this.entries = entries;
    }

    public Class<?> getFirstStep() {
        return entries.isEmpty() ? null : entries.get(0).step;
    }

    /** The steps that back and next lead to from the given step, as the flow says. */
    public Class<?>[] targetsOf(Class<?> step) {
        for (Entry e : entries) {
            if (e.step == step) return new Class<?>[] {e.back, e.next};
        }
        return new Class<?>[2];
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Class<?> step, Class<?> back, Class<?> next) {
            entries.add(new Entry(step, back, next));
            return this;
        }

        public WizardFlow build() {
            return new WizardFlow(entries);
        }
    }
}
