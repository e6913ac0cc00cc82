package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * The SportWorkoutInfo table: one WorkoutSummary2 a row, keyed by its workout id, with its start
 * time, type and distance in columns, and its heart-rate zone times in SportHRZoneInfo. The summary itself is kept in Data in the form
 * WorkoutSummary2.toJson writes; the other columns are the ones the upgrade steps add.
 */
class SportWorkoutTable extends TableHelper {
    private static final String TABLE = "SportWorkoutInfo";
    private final SQLiteDatabase database;
    private final HeartRateZoneStore zones;

    SportWorkoutTable(SQLiteDatabase database) {
        this.database = database;
        this.zones = new HeartRateZoneStore(database);
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table SportWorkoutInfo(_id integer primary key autoincrement, StartTime integer, WorkoutType integer, "
                + "Distance double, Data text, TypeDescription text, TimeZoneOffset integer default -1, LocaleString text, "
                + "Weather integer default -1, MinAltitude integer default -9999, UserdefHRM integer default -1, "
                + "DeviceDistance double default -1, DistanceAccuracy integer default -1, Vo2MaxValue double default -1, "
                + "Vo2MaxBegin integer default -1, Vo2MaxEnd integer default -1);");
    }

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX SportWorkoutInfo_INDEX ON SportWorkoutInfo (StartTime);");
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS SportWorkoutInfo");
    }

    private ArrayList<WorkoutSummary2> query(String where, String[] args) {
        ArrayList<WorkoutSummary2> list = new ArrayList<>();
        Cursor c = database.query(TABLE, null, where, args, null, null, "StartTime ASC");
        while (c.moveToNext()) {
            WorkoutSummary2 s = new WorkoutSummary2();
            WorkoutSummary2.parseJson(s, c.getString(c.getColumnIndexOrThrow("Data")));
            s.setWorkoutId(c.getLong(0));
            ArrayList<Integer> zoneTimes = zones.getZones(s.getWorkoutId());
            if (zoneTimes != null) {
                s.setZoneCounts(zoneTimes);
            }
            list.add(s);
        }
        c.close();
        return list;
    }

    private static String[] range(long start, long end) {
        return new String[] { String.valueOf(start), String.valueOf(end) };
    }

    /** Saves the summary under its workout id (a new row when it has none yet); dbKey is not used. */
    boolean update(WorkoutSummary2 summary, long dbKey) {
        ContentValues v = new ContentValues();
        v.put("StartTime", summary.getTime());
        v.put("WorkoutType", summary.getType());
        v.put("Distance", summary.getDistance());
        v.put("TypeDescription", summary.getTypeDescription());
        v.put("Data", WorkoutSummary2.toJson(null, summary));
        if (summary.getWorkoutId() > 0) {
            v.put("_id", summary.getWorkoutId());
        }
        long id = database.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) return false;
        summary.setWorkoutId(id);
        zones.saveZones(id, summary.getZoneCounts());
        return true;
    }

    /** The workout of that id, or null (its callers, CacheManager.getRecord and HealthStore.findRecord, pass ids). */
    WorkoutSummary2 getRecord(long id) {
        return getRecordByKey(id);
    }

    WorkoutSummary2 getRecordByKey(long id) {
        ArrayList<WorkoutSummary2> list = query("_id=?", new String[] { String.valueOf(id) });
        return list.isEmpty() ? null : list.get(0);
    }

    WorkoutSummary2 getRecordFor(long id) {
        return getRecordByKey(id);
    }

    ArrayList<WorkoutSummary2> findSummariesBetween(long start, long end) {
        return query("StartTime BETWEEN ? AND ?", range(start, end));
    }

    ArrayList<WorkoutSummary2> findInRange(long start, long end) {
        return findSummariesBetween(start, end);
    }

    /** The workouts that start between start and end; a positive last also takes those that start after. */
    ArrayList<WorkoutSummary2> findBetween(long start, long end, long last) {
        return findSummariesBetween(start, last > end ? last : end);
    }

    ArrayList<WorkoutSummary2> findAfter(long time) {
        return query("StartTime >= ?", new String[] { String.valueOf(time) });
    }

    /** The number of workouts of that type at least that long (meters). */
    long count(long type, int distance) {
        return DatabaseUtils.queryNumEntries(database, TABLE, "WorkoutType=? AND Distance>=?",
                new String[] { String.valueOf(type), String.valueOf(distance) });
    }

    /** The id of the workout that starts at that time, or -1 (how a plan's exercise finds its workout). */
    long getSize(long time) {
        ArrayList<WorkoutSummary2> list = query("StartTime=?", new String[] { String.valueOf(time) });
        WorkoutSummary2 s = list.isEmpty() ? null : list.get(0);
        return s != null ? s.getWorkoutId() : -1;
    }

    void deleteBySportId(long id) {
        database.delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
    }

    void deleteBetween(long start, long end) {
        database.delete(TABLE, "StartTime BETWEEN ? AND ?", range(start, end));
    }

    ArrayList<File> exportToXml(long start, long end, File dir) {
        return XmlRows.write(dir, TABLE, null, XmlRows.query(database, TABLE, "StartTime BETWEEN ? AND ?", range(start, end)));
    }

    boolean isTargetFile(File file) {
        return XmlRows.isFileOf(file, TABLE);
    }

    /**
     * Inserts the workouts of the file as new rows. Each goes into imported with its new id as
     * workout id and its exported id where TableHelper's lookup finds it, so the tables that refer
     * to it can be mapped.
     */
    boolean importFromXml(File file, ArrayList<WorkoutSummary2> imported) {
        ArrayList<ContentValues> rows = XmlRows.read(file, TABLE, null);
        if (rows == null) return false;
        for (ContentValues v : rows) {
            long oldId = v.getAsLong("_id");
            v.remove("_id");
            long id = database.insert(TABLE, null, v);
            if (id == -1) continue;
            WorkoutSummary2 map = new WorkoutSummary2();
            map.setWorkoutId(id);
            map.setMinPace(oldId);
            imported.add(map);
        }
        return true;
    }
}
