package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * A table of typed records (steps 104, calories 105, distance 109, sleep states 107 …): Kind, the
 * record's time in StartTime and its value in EndTime, read and written as TimeRange(time, value),
 * with its backup file. Two tables of this form exist: ReportTimeInfo keeps the records as they
 * come, GroupTimeInfo the combined ones of recent days.
 */
class EventTimeTable extends TableHelper {
    private final String table;
    private final SQLiteDatabase database;

    EventTimeTable(SQLiteDatabase database, String table) {
        this.database = database;
        this.table = table;
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table " + table + "(_id integer primary key autoincrement, Kind integer, StartTime integer, EndTime integer);");
    }

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX " + table + "_INDEX ON " + table + " (Kind, StartTime);");
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    private static String[] args(long kind, long start, long end) {
        return new String[] { String.valueOf(kind), String.valueOf(start), String.valueOf(end) };
    }

    /** The records of that kind between start and end, in time order. */
    ArrayList<TimeRange> findByType(int kind, long start, long end) {
        ArrayList<TimeRange> list = new ArrayList<>();
        Cursor c = database.query(table, new String[] { "StartTime", "EndTime" }, "Kind=? AND StartTime BETWEEN ? AND ?",
                args(kind, start, end), null, null, "StartTime ASC");
        while (c.moveToNext()) {
            list.add(new TimeRange(c.getLong(0), c.getLong(1)));
        }
        c.close();
        return list;
    }

    long countByType(int kind, long start, long end) {
        return DatabaseUtils.queryNumEntries(database, table, "Kind=? AND StartTime BETWEEN ? AND ?", args(kind, start, end));
    }

    /** The sum of the values of that kind between start and end; -10000 marks no value and is left out. */
    long sumByType(int kind, long start, long end) {
        return DatabaseUtils.longForQuery(database, "SELECT IFNULL(SUM(EndTime), 0) FROM " + table
                + " WHERE Kind=? AND StartTime BETWEEN ? AND ? AND EndTime != -10000", args(kind, start, end));
    }

    /** The time of the earliest record, or 0 when there is none. */
    long firstTime() {
        return DatabaseUtils.longForQuery(database, "SELECT IFNULL(MIN(StartTime), 0) FROM " + table, null);
    }

    long totalSize() {
        return DatabaseUtils.queryNumEntries(database, table);
    }

    /** Adds the records as that kind, replacing a stored record of that kind at the same time. */
    boolean insertByType(int kind, ArrayList<TimeRange> ranges) {
        database.beginTransaction();
        try {
            for (TimeRange r : ranges) {
                database.delete(table, "Kind=? AND StartTime=?", new String[] { String.valueOf(kind), String.valueOf(r.getStart()) });
                ContentValues v = new ContentValues();
                v.put("Kind", kind);
                v.put("StartTime", r.getStart());
                v.put("EndTime", r.getEnd());
                if (database.insert(table, null, v) == -1) return false;
            }
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }

    boolean deleteByType(int kind, long start, long end) {
        return database.delete(table, "Kind=? AND StartTime BETWEEN ? AND ?", args(kind, start, end)) > 0;
    }

    void deleteBetween(long start, long end) {
        database.delete(table, "StartTime BETWEEN ? AND ?", new String[] { String.valueOf(start), String.valueOf(end) });
    }

    ArrayList<File> exportToXml(long start, long end, File dir) {
        return XmlRows.write(dir, table, null, XmlRows.query(database, table, "StartTime BETWEEN ? AND ?",
                new String[] { String.valueOf(start), String.valueOf(end) }));
    }

    boolean isTargetFile(File file) {
        return XmlRows.isFileOf(file, table);
    }

    /** Inserts the records of the file; the two lists are not needed, since no row refers to a diary or workout. */
    boolean importFromXml(File file, ArrayList<DayRecord> diaries, ArrayList<WorkoutSummary2> workouts) {
        ArrayList<ContentValues> rows = XmlRows.read(file, table, null);
        if (rows == null) return false;
        for (ContentValues v : rows) {
            v.remove("_id");
            database.insert(table, null, v);
        }
        return true;
    }
}
