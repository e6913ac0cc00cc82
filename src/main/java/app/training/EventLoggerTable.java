/*
 * Stores timestamped event records in one SQLite table and reads them back as EventRecord objects.
 * The schema methods work on the database handle passed to them, while the insert, update, delete
 * and query methods use the handle given to the constructor. Every query asks for all columns and
 * sorts newest first by DateTime. readRecord then turns each cursor row into a record by fixed
 * column position, so it depends on the column order set in createTable. Deletes and updates
 * report success as a boolean taken from the affected row count.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

class EventLoggerTable extends TableHelper {
    private static final String className = EventLoggerTable.class.getSimpleName();

    /**
     * Handle used by every data method; createTable, dropTable and createIndex ignore it and use
     * their own parameter.
     */
    private SQLiteDatabase db;

    EventLoggerTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Column order here fixes the indexes readRecord uses: _id 0, DateTime 1, EventType 2,
     * LongValue 3, TextValue 4, ReadFlag 5.
     */
    protected void createTable(SQLiteDatabase db) {
        String createTableSql = "create table EventLoggerInfo("
                + "_id integer primary key autoincrement, "
                + "DateTime integer, "
                + "EventType integer, "
                + "LongValue integer, "
                + "TextValue text, "
                + "ReadFlag integer default 0);";

        db.execSQL(createTableSql);
    }

    /**
     * IF EXISTS lets this run when the table is absent; SQLite drops the DateTime index along with
     * the table.
     */
    protected void dropTable(SQLiteDatabase db) {
        String dropTableSql = "DROP TABLE IF EXISTS EventLoggerInfo";

        db.execSQL(dropTableSql);
    }

    /**
     * The index on DateTime backs both the DateTime DESC ordering and the BETWEEN ranges; it must
     * run after createTable, because the table has to exist.
     */
    protected void createIndex(SQLiteDatabase db) {
        String createIndexSql = "CREATE INDEX EventLoggerInfo_INDEX ON EventLoggerInfo (DateTime);";
        db.execSQL(createIndexSql);
    }

    /**
     * Writes every field of the record, ReadFlag included, so the column default of 0 is never
     * relied on here; the record's dbKey is not written, because SQLite assigns _id.
     */
    long insertRecord(EventRecord record) {
        ContentValues values = new ContentValues();
        values.put("DateTime", record.getTime());
        values.put("EventType", record.getType());
        values.put("LongValue", record.getLongValue());
        values.put("TextValue", record.getTextValue());
        values.put("ReadFlag", record.getReadFlag());

        long newKey = db.insert("EventLoggerInfo",
                null,
                values);

        // SQLiteDatabase.insert returns -1 on failure, and that is mapped to 0, a value an
        // autoincrement key never takes, so callers test for 0.
        return (newKey == -1) ? 0 : newKey;
    }

    /**
     * True only when exactly one row was removed; an unknown id removes 0 rows and gives false.
     */
    protected boolean deleteById(long id) {
        int nRows = db.delete("EventLoggerInfo",
                "_id=" + id,
                null);

        return (nRows == 1);
    }

    /**
     * BETWEEN includes both ends, so a start of 100 and an end of 200 also removes rows at 100 and
     * 200; a start above the end matches nothing and returns false.
     */
    boolean deleteBetweenTimes(long startTime, long endTime) {
        int nRows = db.delete("EventLoggerInfo",
                "DateTime"
                        + " BETWEEN "
                        + startTime
                        + " AND "
                        + endTime,
                null);

        return (nRows >= 1);
    }

    boolean updateReadFlag(long id, long readFlag) {
        ContentValues values = new ContentValues();
        values.put("ReadFlag", readFlag);

        int rows = db.update(
                "EventLoggerInfo",
                values,
                "_id=" + id,
                null);

        // True if at least one row with this id was changed.
        return (rows != 0);
    }

    protected ArrayList<EventRecord> queryAll() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("EventLoggerInfo");
        ArrayList<EventRecord> queryRet = new ArrayList<>();
        Cursor c = qb.query(
                db,
                null,
                null,
                null,
                null,
                null,
                "DateTime DESC"
        );
        EventRecord aRecord;
        // On an empty result the cursor is already after last, so the loop never runs and an empty
        // list is returned.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            aRecord = readRecord(c);
            queryRet.add(aRecord);
            c.moveToNext();
        }
        c.close();

        return queryRet;
    }

    ArrayList<EventRecord> queryByReadFlag(long readFlag) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("EventLoggerInfo");
        // Only rows whose ReadFlag equals the given value are returned; for example, 0 matches
        // rows inserted with flag 0 and never updated by updateReadFlag.
        qb.appendWhere("ReadFlag = " + readFlag);
        ArrayList<EventRecord> queryRet = new ArrayList<>();
        Cursor c = qb.query(
                db,
                null,
                null,
                null,
                null,
                null,
                "DateTime DESC"
        );
        EventRecord aRecord;
        c.moveToFirst();
        while (!c.isAfterLast()) {
            aRecord = readRecord(c);
            queryRet.add(aRecord);
            c.moveToNext();
        }
        c.close();

        return queryRet;
    }

    ArrayList<EventRecord> queryBetweenTimes(long startTime, long endTime) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("EventLoggerInfo");
        // Uses the same inclusive range as deleteBetweenTimes, so both calls with equal bounds
        // select the same rows.
        qb.appendWhere("DateTime"
                + " BETWEEN "
                + startTime
                + " AND "
                + endTime
        );
        ArrayList<EventRecord> records = new ArrayList<>();
        Cursor c = qb.query(
                db,
                null,
                null,
                null,
                null,
                null,
                "DateTime DESC"
        );
        EventRecord aRecord;
        c.moveToFirst();
        while (!c.isAfterLast()) {
            aRecord = readRecord(c);
            records.add(aRecord);
            c.moveToNext();
        }
        c.close();

        return records;
    }

    /**
     * Reads by position, not by name. This works because every query passes a null projection,
     * which returns all columns in createTable order.
     */
    private EventRecord readRecord(Cursor c) {
        EventRecord aRecord = new EventRecord();
        final int index0 = 0;
        aRecord.setDbKey(c.getLong(index0));
        final int index1 = 1;
        aRecord.setTime(c.getLong(index1));
        final int index2 = 2;
        aRecord.setType(c.getLong(index2));
        final int index3 = 3;
        aRecord.setLongValue(c.getLong(index3));
        final int index4 = 4;
        aRecord.setTextValue(c.getString(index4));
        final int index5 = 5;
        aRecord.setReadFlag(c.getLong(index5));

        return aRecord;
    }
}
