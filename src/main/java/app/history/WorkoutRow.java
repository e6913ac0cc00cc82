package app.history;

import java.util.List;

/** A split row as the stats loader delivers it: the split's label, then one text per column. */
public class WorkoutRow {
    private final RowValues values;

    public WorkoutRow(WorkoutStatsLoader loader, RowValues values) {
        this.values = values;
    }

    public List<String> getTexts() {
        return values.texts;
    }
}
