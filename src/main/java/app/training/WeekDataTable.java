/*
 * Stores the ordered week records of one training plan in the TrainingWeekData SQLite table and
 * moves them to and from XML. Rows belong to a plan through TrainingID and keep list order through
 * an OrderID counter that is assigned on insert and used to sort on load. readWeek maps cursor
 * columns by position and depends on the column order fixed in createTable. appendWeeksXml writes
 * an order element that parseWeeksXml does not read; on parse, element order alone decides list
 * order.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import logging.Logger;
import util.NetworkUtils;

public class WeekDataTable extends TableHelper {
    /**
     * XML tag names used by both the writing and the parsing side.
     */
    private final String weekTag = "weekdata";
    private final String orderTag = "order";
    private final String typeTag = "type";
    private final String durationTag = "complete_time_duration";
    private final String distanceTag = "complete_distance";
    private final String logTag = WeekDataTable.class.getSimpleName();

    private SQLiteDatabase db = null;
    WeekDataTable(SQLiteDatabase db) {
        this.db = db;
    }

    protected void createTable(SQLiteDatabase db) {
        // Column positions _id 0, TrainingID 1, OrderID 2, WeekType 3, CompleteTimeDuration 4 and
        // CompleteDistance 5 are what readWeek reads by index.
        String createSQL = "create table TrainingWeekData" + "(_id integer primary key autoincrement, TrainingID integer, OrderID " +
                "integer, WeekType integer, CompleteTimeDuration integer, CompleteDistance integer);";
        db.execSQL(createSQL);
    }

    protected void createIndex(SQLiteDatabase db) {
        String indexSQL = "CREATE INDEX " + "TrainingWeekData_INDEX ON TrainingWeekData" + " (TrainingID);";
        db.execSQL(indexSQL);
    }

    protected void dropTable(SQLiteDatabase db) {
        String dropSQL = "DROP TABLE IF EXISTS TrainingWeekData";
        db.execSQL(dropSQL);
    }

    /**
     * Returns false without writing for a plan of -1 or a null or empty list. Rows get OrderID 0,
     * 1, 2 in list order. At the first failed insert it returns false, and earlier rows stay.
     */
    boolean insertWeeks(long trainingID, ArrayList<TrainingPlan.ProfileUpdate> weeks) {
        if (trainingID == -1 || weeks == null || weeks.size() == 0)
            return false;

        int orderID = 0;
        for (TrainingPlan.ProfileUpdate week : weeks) {
            ContentValues cv = new ContentValues();

            cv.put("TrainingID", trainingID);
            cv.put("OrderID", orderID++);
            cv.put("WeekType", week.weekType);
            cv.put("CompleteTimeDuration", week.duration);
            cv.put("CompleteDistance", week.distance);

            long id = db.insert("TrainingWeekData", null, cv);
            if (id == -1)
                return false;
        }
        return true;
    }

    /**
     * Removes every week row of the plan in one statement; no other table is touched.
     */
    void deleteWeeks(long trainingID) {
        String where = "TrainingID=" + trainingID;
        db.delete("TrainingWeekData",  where, null);
    }

    /**
     * Returns the plan's weeks sorted by OrderID, which restores insertion order; an unknown plan
     * gives an empty list.
     */
    ArrayList<TrainingPlan.ProfileUpdate> loadWeeks(long trainingID) {
        ArrayList<TrainingPlan.ProfileUpdate> weeks = new ArrayList<>();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("TrainingWeekData");
        qb.appendWhere("TrainingID = " + trainingID);

        Cursor c = qb.query(db, null, null, null, null, null, "OrderID ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            TrainingPlan.ProfileUpdate week = readWeek(c);
            weeks.add(week);
            c.moveToNext();
        }
        c.close();

        return weeks;
    }

    /**
     * Writes TrainingID, type, duration and distance back to the row with each week's _id, so this
     * can also move a week to another plan; OrderID is kept. Returns false for a null or empty
     * list, on the first SQLite error, or when an update matches no row, with earlier weeks
     * already updated.
     */
    boolean updateWeeks(ArrayList<TrainingPlan.ProfileUpdate> weeks) {
        if (weeks == null || weeks.size() == 0)
            return false;
        int numRows = 0;
        for (TrainingPlan.ProfileUpdate week : weeks) {
            ContentValues cv = new ContentValues();

            cv.put("TrainingID", week.trainingId);
            cv.put("WeekType", week.weekType);
            cv.put("CompleteTimeDuration", week.duration);
            cv.put("CompleteDistance", week.distance);

            String selection = "_id=" + week.id;
            try {
                numRows = db.update("TrainingWeekData", cv, selection, null);
            } catch (SQLiteException e) {
                Logger.logException(logTag, e);
                return false;
            }
            if (numRows == 0)
                return false;
        }
        return true;
    }

    ArrayList<TrainingPlan.ProfileUpdate> parseWeeksXml(Element root, String tag, long id) {
        // Reads the <weekdata> children of the first element named by tag.
        ArrayList<TrainingPlan.ProfileUpdate> weeks = new ArrayList<>();
        // Only the first element named by tag is used, and getElementsByTagName finds it at any
        // depth under root.
        NodeList weekList = root.getElementsByTagName(tag);
        if (weekList == null || weekList.getLength() == 0)
            return weeks;

        Element weekData = (Element) weekList.item(0);
        NodeList wList = weekData.getElementsByTagName(weekTag);
        if (wList == null || wList.getLength() == 0)
            return weeks;

        for (int i = 0; i < wList.getLength(); i++) {
            Element subElement = (Element) wList.item(i);

            String wtypeS = NetworkUtils.getChildText(subElement, typeTag);
            String durationS = NetworkUtils.getChildText(subElement, durationTag);
            String distanceS = NetworkUtils.getChildText(subElement, distanceTag);

            // Every parsed week gets the caller's id as its TrainingID.
            TrainingPlan trainingPlan = new TrainingPlan();
            TrainingPlan.ProfileUpdate wdata = trainingPlan.new ProfileUpdate();
            wdata.trainingId = id;
            // The type must parse as an integer, or NumberFormatException ends the call; duration
            // and distance are optional and keep their defaults when their text is null.
            wdata.weekType = Integer.parseInt(wtypeS);
            if (durationS != null)
                wdata.duration = Long.parseLong(durationS);
            if (distanceS != null)
                wdata.distance = Long.parseLong(distanceS);
            weeks.add(wdata);
        }
        return weeks;
    }

    /**
     * Writes one weekdata element per week, with order numbered 0, 1, 2 from list position rather
     * than from the stored OrderID.
     */
    void appendWeeksXml(Document doc, Element rt, ArrayList<TrainingPlan.ProfileUpdate> weeks) {
        long orderID = 0;
        for (TrainingPlan.ProfileUpdate week : weeks) {
            Element weekNode = doc.createElement(weekTag);

            Element orderNode = doc.createElement(orderTag);
            Text orderTxt = doc.createTextNode(Long.toString(orderID++));
            orderNode.appendChild(orderTxt);
            weekNode.appendChild(orderNode);

            orderNode = doc.createElement(typeTag);
            orderTxt = doc.createTextNode(Long.toString(week.weekType));
            orderNode.appendChild(orderTxt);
            weekNode.appendChild(orderNode);

            orderNode = doc.createElement(durationTag);
            orderTxt = doc.createTextNode(Long.toString(week.duration));
            orderNode.appendChild(orderTxt);
            weekNode.appendChild(orderNode);

            orderNode = doc.createElement(distanceTag);
            orderTxt = doc.createTextNode(Long.toString(week.distance));
            orderNode.appendChild(orderTxt);
            weekNode.appendChild(orderNode);

            rt.appendChild(weekNode);
        }
    }

    /**
     * Reads by column position from a cursor over all columns in table order; OrderID at index 2
     * is skipped.
     */
    private TrainingPlan.ProfileUpdate readWeek(Cursor c) {
        TrainingPlan trainingPlan = new TrainingPlan();
        TrainingPlan.ProfileUpdate week = trainingPlan.new ProfileUpdate();
        week.id = c.getLong(0);
        week.trainingId = c.getLong(1);
        week.weekType = c.getInt(3);
        week.duration = c.getLong(4);
        week.distance = c.getLong(5);
        return week;
    }
}
