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
     * Adds Zone0..Zone6 as children of sportBaseElement, where list index n is zone n. A list that
     * is null or not exactly seven long writes nothing.
     */
    void writeZones(Document document, Element sportBaseElement, ArrayList<Integer> arrayList) {
        if (arrayList != null && arrayList.size() == 7) {
            Element createElement = document.createElement("Zone0");
            createElement.appendChild(document.createTextNode(arrayList.get(0).toString()));
            sportBaseElement.appendChild(createElement);

            Element createElement2 = document.createElement("Zone1");
            createElement2.appendChild(document.createTextNode(arrayList.get(1).toString()));
            sportBaseElement.appendChild(createElement2);

            Element createElement3 = document.createElement("Zone2");
            createElement3.appendChild(document.createTextNode(arrayList.get(2).toString()));
            sportBaseElement.appendChild(createElement3);

            Element createElement4 = document.createElement("Zone3");
            createElement4.appendChild(document.createTextNode(arrayList.get(3).toString()));
            sportBaseElement.appendChild(createElement4);

            Element createElement5 = document.createElement("Zone4");
            createElement5.appendChild(document.createTextNode(arrayList.get(4).toString()));
            sportBaseElement.appendChild(createElement5);

            Element createElement6 = document.createElement("Zone5");
            createElement6.appendChild(document.createTextNode(arrayList.get(5).toString()));
            sportBaseElement.appendChild(createElement6);

            Element createElement7 = document.createElement("Zone6");
            createElement7.appendChild(document.createTextNode(arrayList.get(6).toString()));
            sportBaseElement.appendChild(createElement7);
        }
    }

    protected void createIndex(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("CREATE INDEX SportHRZoneInfo_INDEX ON SportHRZoneInfo (WorkoutID);");
    }

    protected void createTable(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("create table SportHRZoneInfo(_id integer primary key autoincrement, WorkoutID integer, Zone0 integer, Zone1 integer, Zone2 integer, Zone3 integer, Zone4 integer, Zone5 integer, Zone6 integer);");
    }

    void deleteByWorkout(long workoutId) {
        database.delete("SportHRZoneInfo",
                "WorkoutID=" + workoutId,
                null);
    }

    protected void dropTable(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS SportHRZoneInfo");
    }

    /**
     * Reads the seven zones from the first descendant named str. Returns null if that element or
     * any zone tag is missing. Non-numeric text makes Integer.parseInt throw.
     */
    ArrayList<Integer> readZones(Element element, String str) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        NodeList elementsByTagName = element.getElementsByTagName(str);
        if (elementsByTagName == null || elementsByTagName.getLength() == 0) {
            return null;
        }
        element = (Element) elementsByTagName.item(0);
        str = NetworkUtils.getChildText(element, zone0Tag);
        String str2 = NetworkUtils.getChildText(element, zone1Tag);
        String str3 = NetworkUtils.getChildText(element, zone2Tag);
        String str4 = NetworkUtils.getChildText(element, zone3Tag);
        String str5 = NetworkUtils.getChildText(element, zone4Tag);
        String str6 = NetworkUtils.getChildText(element, zone5Tag);
        String str7 = NetworkUtils.getChildText(element, zone6Tag);
        if (str == null || str2 == null || str3 == null || str4 == null || str5 == null || str6 == null || str7 == null) {
            return null;
        }
        arrayList.add(Integer.parseInt(str));
        arrayList.add(Integer.parseInt(str2));
        arrayList.add(Integer.parseInt(str3));
        arrayList.add(Integer.parseInt(str4));
        arrayList.add(Integer.parseInt(str5));
        arrayList.add(Integer.parseInt(str6));
        arrayList.add(Integer.parseInt(str7));
        return arrayList;
    }

    /**
     * Returns null when the workout has no row. Only the first matching row is read.
     */
    ArrayList<Integer> getZones(long workoutId) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        SQLiteQueryBuilder sQLiteQueryBuilder = new SQLiteQueryBuilder();
        sQLiteQueryBuilder.setTables("SportHRZoneInfo");
        sQLiteQueryBuilder.appendWhere("WorkoutID = " + workoutId);
        Cursor queryBuilder = sQLiteQueryBuilder.query(database, null, null, null, null, null, null);
        queryBuilder.moveToFirst();
        if (queryBuilder.isAfterLast()) {
            queryBuilder.close();
            return null;
        }
        // Columns 2..8 are Zone0..Zone6 in createTable order, after _id and WorkoutID.
        int i = 2;
        while (i < 9) {
            arrayList.add(queryBuilder.getInt(i));
            i++;
        }
        queryBuilder.close();
        return arrayList;
    }

    /**
     * Rejects anything but exactly seven zones. Updates the existing row or rows for the workout,
     * otherwise inserts one.
     */
    boolean saveZones(long workoutId, ArrayList<Integer> arrayList) {
        if (arrayList == null || arrayList.size() != 7) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("WorkoutID", workoutId);
        contentValues.put("Zone0", arrayList.get(0));
        contentValues.put("Zone1", arrayList.get(1));
        contentValues.put("Zone2", arrayList.get(2));
        contentValues.put("Zone3", arrayList.get(3));
        contentValues.put("Zone4", arrayList.get(4));
        contentValues.put("Zone5", arrayList.get(5));
        contentValues.put("Zone6", arrayList.get(6));
        // The existence check is a separate query from the write, so both steps must see the same
        // rows for the update/insert choice to hold.
        if (DatabaseUtils.queryNumEntries(database, "SportHRZoneInfo", "WorkoutID=" + workoutId) != 0) {
            // Returns true after an update whatever the affected row count is. The insert path
            // reports failure through insert returning -1.
            database.update("SportHRZoneInfo", contentValues, "WorkoutID=" + workoutId, null);
            return true;
        }
        return database.insert("SportHRZoneInfo", null, contentValues) != -1;
    }
}
