package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The DiaryInfo table: one DayRecord a row, keyed by its record id, with the day's start time in
 * Date. The record itself is kept in Data in the form DayRecord.toJson writes; the other columns
 * are the ones the upgrade steps add.
 */
class DiaryInfoTable extends TableHelper {
    private static final String TABLE = "DiaryInfo";
    private final SQLiteDatabase database;

    DiaryInfoTable(SQLiteDatabase database) {
        this.database = database;
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table DiaryInfo(_id integer primary key autoincrement, Date integer, RecordTime integer, "
                + "ExtraID integer default 0, Data text, CombinedSteps integer default -1, CombinedCalories integer default -1, "
                + "CombinedDistance double default -1, CombinedFlag integer default 16711680, DateTimeID integer default -1, "
                + "TimeZone integer default -100000, CountryCode text, UserdefHRM integer default -1, DiaryYear integer default -1, "
                + "DiaryMonth integer default -1, DiaryDay integer default -1, RHRValue integer default -1, RHRBegin integer default -1, "
                + "RHREnd integer default -1, RHRType integer default -1, Zone0Time integer default -1, Zone1Time integer default -1, "
                + "Zone2Time integer default -1, Zone3Time integer default -1, Zone4Time integer default -1, Zone5Time integer default -1, "
                + "Zone6Time integer default -1, SleepDeepMinHR integer default -1, RHRValueFloat double default -1, "
                + "SleepDeepMinHRFloat double default -1);");
    }

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX DiaryInfo_INDEX ON DiaryInfo (Date);");
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS DiaryInfo");
    }

    private ContentValues toValues(DayRecord day) {
        ContentValues v = new ContentValues();
        v.put("Date", day.getDate());
        v.put("RecordTime", day.getRecordTime());
        v.put("ExtraID", day.getExtraId());
        v.put("DiaryYear", day.getYear());
        v.put("DiaryMonth", day.getMonth());
        v.put("DiaryDay", day.getDay());
        v.put("Data", DayRecord.toJson(null, day));
        return v;
    }

    private static DayRecord fromValues(ContentValues v) {
        DayRecord day = new DayRecord();
        DayRecord.parseJson(day, v.getAsString("Data"));
        day.setRecordId(v.getAsLong("_id"));
        day.setDate(v.getAsLong("Date"));
        Long extra = v.getAsLong("ExtraID");
        day.setExtraId(extra != null ? extra : 0);
        return day;
    }

    private ArrayList<DayRecord> query(String where, String[] args, String order, String limit) {
        ArrayList<DayRecord> list = new ArrayList<>();
        Cursor c = database.query(TABLE, null, where, args, null, null, order, limit);
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, v);
            list.add(fromValues(v));
        }
        c.close();
        return list;
    }

    private static String[] range(long start, long end) {
        return new String[] { String.valueOf(start), String.valueOf(end) };
    }

    /** Saves the day under rowKey, or as a new row (whose id the record then takes) when none has that id. */
    boolean update(long rowKey, DayRecord day) {
        ContentValues v = toValues(day);
        if (rowKey > 0 && database.update(TABLE, v, "_id=?", new String[] { String.valueOf(rowKey) }) == 1) {
            return true;
        }
        long id = database.insert(TABLE, null, v);
        if (id == -1) return false;
        day.setRecordId(id);
        return true;
    }

    /** The day that starts at date, or null. */
    DayRecord findByDate(long date) {
        ArrayList<DayRecord> list = query("Date=?", new String[] { String.valueOf(date) }, "_id ASC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    ArrayList<DayRecord> findDiariesBetween(long start, long end) {
        return query("Date BETWEEN ? AND ?", range(start, end), "Date ASC", null);
    }

    ArrayList<DayRecord> findByDateRange(long start, long end) {
        return findDiariesBetween(start, end);
    }

    /** The days between start and end of that day type (DayRecord's dayTypeId: 0 open, 1 complete, 2 backup); a negative type takes every day. */
    ArrayList<DayRecord> findInRange(long start, long end, long dayType) {
        ArrayList<DayRecord> list = findDiariesBetween(start, end);
        if (dayType >= 0) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getDayTypeId() != dayType) list.remove(i);
            }
        }
        return list;
    }

    DayRecord findById(long id) {
        ArrayList<DayRecord> list = query("_id=?", new String[] { String.valueOf(id) }, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The latest day, or null. */
    DayRecord findLast() {
        ArrayList<DayRecord> list = query(null, null, "Date DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    DayRecord findFirst() {
        ArrayList<DayRecord> list = query(null, null, "Date ASC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    DayRecord findOneBetween(long start, long end) {
        ArrayList<DayRecord> list = query("Date BETWEEN ? AND ?", range(start, end), "Date ASC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    long count() {
        return DatabaseUtils.queryNumEntries(database, TABLE);
    }

    long totalSize() {
        return count();
    }

    /** 1 when a day has that id, else 0. */
    long getSize(long diaryId) {
        return DatabaseUtils.queryNumEntries(database, TABLE, "_id=?", new String[] { String.valueOf(diaryId) });
    }

    void delete(long diaryId) {
        database.delete(TABLE, "_id=?", new String[] { String.valueOf(diaryId) });
    }

    void deleteBetween(long start, long end) {
        database.delete(TABLE, "Date BETWEEN ? AND ?", range(start, end));
    }

    /** Writes DiaryInfo.xml with the days between start and end and the range itself. */
    ArrayList<File> exportToXml(long start, long end, File dir, String os, String formatVersion, String appVersion) {
        Map<String, String> header = new LinkedHashMap<>();
        header.put("OS", os);
        header.put("Format", formatVersion);
        header.put("AppVersion", appVersion);
        header.put("StartTime", String.valueOf(start));
        header.put("EndTime", String.valueOf(end));
        return XmlRows.write(dir, TABLE, header, XmlRows.query(database, TABLE, "Date BETWEEN ? AND ?", range(start, end)));
    }

    boolean isTargetFile(File file) {
        return XmlRows.isFileOf(file, TABLE);
    }

    /** The time range a DiaryInfo.xml covers; invalid when the file cannot be read. */
    CacheManager.RangeResult readRange(File file) {
        CacheManager.RangeResult result = new CacheManager.RangeResult();
        Map<String, String> header = new LinkedHashMap<>();
        if (XmlRows.read(file, TABLE, header) != null && header.containsKey("StartTime") && header.containsKey("EndTime")) {
            result.startTime = Long.parseLong(header.get("StartTime"));
            result.endTime = Long.parseLong(header.get("EndTime"));
            result.valid = true;
        }
        return result;
    }

    /**
     * Inserts the days of the file as new rows. Each goes into imported with its exported id as
     * extra id and its new row id as record id, so tables that refer to it can be mapped.
     */
    boolean importFromXml(File file, ArrayList<DayRecord> imported) {
        ArrayList<ContentValues> rows = XmlRows.read(file, TABLE, null);
        if (rows == null) return false;
        for (ContentValues v : rows) {
            long oldId = v.getAsLong("_id");
            v.remove("_id");
            long id = database.insert(TABLE, null, v);
            if (id == -1) continue;
            DayRecord map = new DayRecord();
            map.setExtraId(oldId);
            map.setRecordId(id);
            imported.add(map);
        }
        return true;
    }
}
