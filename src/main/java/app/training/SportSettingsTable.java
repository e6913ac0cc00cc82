/*
 * Stores one row of history-sampling settings per workout and uses the WorkoutChildTable base for
 * its database handle and table name. update removes any earlier row before inserting, and
 * findBySportId maps the row back into a HistorySettings object by column position.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The SportHistorySetting table: the sampling settings a workout's history was recorded with, one
 * row a workout.
 */
class SportSettingsTable extends WorkoutChildTable {
    SportSettingsTable(SQLiteDatabase database) {
        super(database, "SportHistorySetting");
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table SportHistorySetting(_id integer primary key autoincrement, SportID integer, MaxHistoryCount integer, "
                + "HistCountTime integer, HistCountDist integer, IntervalTime integer, IntervalDist integer, RawTimeBound integer, "
                + "RawDistBound integer, HeartRateCount integer);");
    }

    boolean update(long sportId, HistorySettings s) {
        // Deleting every row for the workout first keeps it at one settings row, so
        // findBySportId's moveToFirst reads the latest one.
        database.delete(table, "SportID=?", id(sportId));
        ContentValues v = new ContentValues();
        v.put("SportID", sportId);
        v.put("MaxHistoryCount", s.getMaxHistoryCount());
        v.put("HistCountTime", s.getHistCountTime());
        v.put("HistCountDist", s.getHistCountDist());
        v.put("IntervalTime", s.getTimeInterval());
        v.put("IntervalDist", s.getDistInterval());
        v.put("RawTimeBound", s.getRawTimeBound());
        v.put("RawDistBound", s.getRawDistBound());
        v.put("HeartRateCount", s.getHeartRateCount());
        return database.insert(table, null, v) != -1;
    }

    /** The workout's settings, or null when none were saved. */
    HistorySettings findBySportId(long sportId) {
        // A null column list returns every column in create-table order (_id 0, SportID 1,
        // MaxHistoryCount 2 through HeartRateCount 9). The fixed indices below depend on that
        // order.
        Cursor c = database.query(table, null, "SportID=?", id(sportId), null, null, null);
        // Stays null when the workout has no row.
        HistorySettings s = null;
        if (c.moveToFirst()) {
            s = new HistorySettings();
            s.setMaxHistoryCount(c.getInt(2));
            // Four values are read back as short, so a stored value outside -32768 to 32767 comes
            // back different from what update wrote.
            s.setHistCountTime(c.getShort(3));
            s.setHistCountDist(c.getShort(4));
            s.setIntervalTime(c.getShort(5));
            s.setIntervalDist(c.getShort(6));
            s.setRawTimeBound(c.getLong(7));
            s.setRawDistBound(c.getLong(8));
            s.setHeartRateCount(c.getInt(9));
        }
        c.close();
        return s;
    }
}
