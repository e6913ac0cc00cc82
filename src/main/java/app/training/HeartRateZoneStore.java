/*
 * Keeps seven heart-rate zone integers per workout, both as rows of the SQLite table
 * SportHRZoneInfo and as child elements Zone0 to Zone6 of an XML element. saveZones inserts or
 * updates the row for a workout id, getZones reads it back in the same order, and deleteByWorkout
 * removes it. writeZones and readZones turn the same seven-value list into XML and back. A list
 * read from XML can therefore go straight to saveZones, and a list from getZones straight to
 * writeZones. Both write paths act only on lists of exactly seven entries.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import util.NetworkUtils;

public class HeartRateZoneStore extends TableHelper {

    private SQLiteDatabase database;
    private final String tag;
    /**
     * Child element names that readZones looks up; they match the literals writeZones emits and
     * the zone column names in createTable.
     */
    private final String zone0Tag = "Zone0";
    private final String zone1Tag = "Zone1";
    private final String zone2Tag = "Zone2";
    private final String zone3Tag = "Zone3";
    private final String zone4Tag = "Zone4";
    private final String zone5Tag = "Zone5";
    private final String zone6Tag = "Zone6";

    HeartRateZoneStore(SQLiteDatabase sql) {
        tag = HeartRateZoneStore.class.getSimpleName();
        database = sql;
    }

    /**
     * Appends Zone0 to Zone6 in index order to the end of sportBaseElement, each holding the
     * decimal text of one list entry. A list that is null or not exactly seven long is skipped
     * silently, so nothing is written. A null entry inside a seven-entry list throws
     * NullPointerException at toString.
     */
    void writeZones(Document document, Element sportBaseElement, ArrayList<Integer> zones) {
        if (zones != null && zones.size() == 7) {
            Element zone0Element = document.createElement("Zone0");
            zone0Element.appendChild(document.createTextNode(zones.get(0).toString()));
            sportBaseElement.appendChild(zone0Element);

            Element zone1Element = document.createElement("Zone1");
            zone1Element.appendChild(document.createTextNode(zones.get(1).toString()));
            sportBaseElement.appendChild(zone1Element);

            Element zone2Element = document.createElement("Zone2");
            zone2Element.appendChild(document.createTextNode(zones.get(2).toString()));
            sportBaseElement.appendChild(zone2Element);

            Element zone3Element = document.createElement("Zone3");
            zone3Element.appendChild(document.createTextNode(zones.get(3).toString()));
            sportBaseElement.appendChild(zone3Element);

            Element zone4Element = document.createElement("Zone4");
            zone4Element.appendChild(document.createTextNode(zones.get(4).toString()));
            sportBaseElement.appendChild(zone4Element);

            Element zone5Element = document.createElement("Zone5");
            zone5Element.appendChild(document.createTextNode(zones.get(5).toString()));
            sportBaseElement.appendChild(zone5Element);

            Element zone6Element = document.createElement("Zone6");
            zone6Element.appendChild(document.createTextNode(zones.get(6).toString()));
            sportBaseElement.appendChild(zone6Element);
        }
    }

    /**
     * Indexes WorkoutID, the column that every lookup, update and delete in this class filters on.
     */
    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX SportHRZoneInfo_INDEX ON SportHRZoneInfo (WorkoutID);");
    }

    protected void createTable(SQLiteDatabase db) {
        // Column order fixes the indexes getZones reads: _id is 0, WorkoutID is 1, and Zone0 to
        // Zone6 are 2 to 8.
        db.execSQL("create table SportHRZoneInfo(_id integer primary key autoincrement, WorkoutID integer, Zone0 integer, Zone1 integer, Zone2 integer, Zone3 integer, Zone4 integer, Zone5 integer, Zone6 integer);");
    }

    /**
     * Removes every row for the workout; the id is a long, so concatenating it into the clause
     * always yields a plain number.
     */
    void deleteByWorkout(long workoutId) {
        database.delete("SportHRZoneInfo",
                "WorkoutID=" + workoutId,
                null);
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS SportHRZoneInfo");
    }

    /**
     * Reads the seven zones from the first descendant named tagName. Returns null if that element
     * or any zone tag is missing. Non-numeric text makes Integer.parseInt throw.
     */
    ArrayList<Integer> readZones(Element element, String tagName) {
        ArrayList<Integer> zones = new ArrayList<>();
        NodeList elementsByTagName = element.getElementsByTagName(tagName);
        if (elementsByTagName == null || elementsByTagName.getLength() == 0) {
            return null;
        }
        // Only the first match in document order is read; further elements with the same name are
        // ignored.
        element = (Element) elementsByTagName.item(0);
        String zone0 = NetworkUtils.getChildText(element, zone0Tag);
        String zone1 = NetworkUtils.getChildText(element, zone1Tag);
        String zone2 = NetworkUtils.getChildText(element, zone2Tag);
        String zone3 = NetworkUtils.getChildText(element, zone3Tag);
        String zone4 = NetworkUtils.getChildText(element, zone4Tag);
        String zone5 = NetworkUtils.getChildText(element, zone5Tag);
        String zone6 = NetworkUtils.getChildText(element, zone6Tag);
        if (zone0 == null || zone1 == null || zone2 == null || zone3 == null || zone4 == null || zone5 == null || zone6 == null) {
            return null;
        }
        zones.add(Integer.parseInt(zone0));
        zones.add(Integer.parseInt(zone1));
        zones.add(Integer.parseInt(zone2));
        zones.add(Integer.parseInt(zone3));
        zones.add(Integer.parseInt(zone4));
        zones.add(Integer.parseInt(zone5));
        zones.add(Integer.parseInt(zone6));
        return zones;
    }

    /**
     * Returns null when the workout has no row. Otherwise it reads columns 2 through 8, so the
     * list holds Zone0 to Zone6 in that order. With more than one matching row, only the first one
     * the cursor returns is used.
     */
    ArrayList<Integer> getZones(long workoutId) {
        ArrayList<Integer> zones = new ArrayList<>();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("SportHRZoneInfo");
        builder.appendWhere("WorkoutID = " + workoutId);
        Cursor cursor = builder.query(database, null, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }
        // Bounds 2 and 9 give exactly seven reads, matching the size that saveZones and writeZones
        // require.
        int i = 2;
        while (i < 9) {
            zones.add(cursor.getInt(i));
            i++;
        }
        cursor.close();
        return zones;
    }

    /**
     * Returns false without touching the table for a null list or any size other than seven.
     */
    boolean saveZones(long workoutId, ArrayList<Integer> zones) {
        if (zones == null || zones.size() != 7) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("WorkoutID", workoutId);
        contentValues.put("Zone0", zones.get(0));
        contentValues.put("Zone1", zones.get(1));
        contentValues.put("Zone2", zones.get(2));
        contentValues.put("Zone3", zones.get(3));
        contentValues.put("Zone4", zones.get(4));
        contentValues.put("Zone5", zones.get(5));
        contentValues.put("Zone6", zones.get(6));
        // Upsert: if a row already exists for the workout it is updated in place, and true is
        // returned whatever count update reports. Repeated saves for one workout therefore keep
        // updating existing rows instead of adding new ones.
        if (DatabaseUtils.queryNumEntries(database, "SportHRZoneInfo", "WorkoutID=" + workoutId) != 0) {
            database.update("SportHRZoneInfo", contentValues, "WorkoutID=" + workoutId, null);
            return true;
        }
        // insert returns -1 on failure, which becomes false here.
        return database.insert("SportHRZoneInfo", null, contentValues) != -1;
    }
}
