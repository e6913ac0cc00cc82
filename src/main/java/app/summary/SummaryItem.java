package app.summary;

/**
 * One row of a plan's summary: a header, a total (stat) or a change in percent (delta), with its
 * icon (an index into the summary icon array), texts and value.
 */
public class SummaryItem {
    public static final int TYPE_STAT = 0;
    public static final int TYPE_DELTA = 1;
    public static final int TYPE_HEADER = 2;
    /** The value of a row that has none to show. */
    public static final double NO_VALUE = Double.NEGATIVE_INFINITY;

    public static final int ICON_PLAN = 0;
    public static final int ICON_TIME = 1;
    public static final int ICON_SESSIONS = 2;
    public static final int ICON_DISTANCE = 3;
    public static final int ICON_CALORIES = 4;
    public static final int ICON_SPEED = 5;
    public static final int ICON_STEPS = 6;
    public static final int ICON_DURATION = 7;
    public static final int ICON_PROGRESS = 8;
    public static final int ICON_WEIGHT = 9;
    public static final int ICON_ZONE = 10;

    final SummaryLoader loader;
    public int type;
    public int iconIndex;
    public String title = "";
    public String subtitle = "";
    public double value;
    public String valueText = "";

    public SummaryItem(SummaryLoader loader) {
        this.loader = loader;
    }
}
