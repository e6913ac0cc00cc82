package app.history;

import com.branotix.fenvazo.ui.history.HistoryLoader;
import com.branotix.fenvazo.ui.history.HistoryRow;

/** A detail row as the loader delivers it to the workout's detail list. */
public class HistoryItem {
    private final HistoryRow row;

    public HistoryItem(HistoryLoader loader, HistoryRow row) {
        this.row = row;
    }

    public HistoryRow getRow() {
        return row;
    }
}
