package com.branotix.fenvazo.ui.history;

/**
 * One row of a finished workout's details: its kind (summary, a value, a sensor, a note, the
 * weather, ...), which value it is (id), its icon and texts, and for some kinds a mode and flags.
 */
public class HistoryRow {
    /** The workout's title row (its description or sport name); tapping it edits the description. */
    public static final int TYPE_SUMMARY = 0;
    public static final int TYPE_DESCRIPTION = TYPE_SUMMARY;
    public static final int TYPE_WORKOUT = TYPE_SUMMARY;
    public static final int TYPE_DETAIL = 1;
    /** The statistics row, with an icon for the sensors that the flags name. */
    public static final int TYPE_STATS = 2;
    public static final int TYPE_SENSOR = TYPE_STATS;
    /** A plain text row: the workout's address. */
    public static final int TYPE_NOTE = 3;
    public static final int TYPE_SIMPLE = TYPE_NOTE;
    public static final int TYPE_WEATHER = 5;
    /** The plan exercise the workout belongs to; tapping it edits the exercise's comment. */
    public static final int TYPE_LOCATION = 6;
    public static final int TYPE_COMMENT = TYPE_LOCATION;

    public final int type;
    public final int rowId;
    public final int iconRes;
    public final String title;
    public final String subtitle;
    public final String detail;
    /** The workout's mode for summary, weather and location rows. */
    public final long kind;
    /** Sensor and statistics rows: which sensors or values the workout has. */
    public final long flags;
    /** Summary, weather and location rows: the workout's extra marks. */
    public final long extraFlags;

    public HistoryRow(int type, int id, int iconRes, String title, String subtitle, String detail) {
        this(type, id, iconRes, title, subtitle, detail, 0, 0, 0);
    }

    public HistoryRow(int type, int id, int iconRes, String title, long flags) {
        this(type, id, iconRes, title, "", "", 0, flags, 0);
    }

    public HistoryRow(int type, int id, int iconRes, String title, String subtitle, String detail, long kind, long extraFlags) {
        this(type, id, iconRes, title, subtitle, detail, kind, 0, extraFlags);
    }

    private HistoryRow(int type, int id, int iconRes, String title, String subtitle, String detail, long kind, long flags, long extraFlags) {
        this.type = type;
        this.rowId = id;
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.kind = kind;
        this.flags = flags;
        this.extraFlags = extraFlags;
    }
}
