/*
 * Stores the ordered training items of one day in the TrainingItem SQLite table and moves them to
 * and from XML. Each item's action list is handled by a TrainingActionTable on the same database.
 * Items are linked to a day by DayID and kept in list order through an OrderID counter. Actions
 * are linked by the row id that insert returns, so the item row must be created before its
 * actions, and actions must be deleted before items. readItem maps cursor columns by position and
 * depends on the column order fixed in createTable.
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

class TrainingItemTable extends TableHelper {
    /**
     * XML tag names shared by appendItemsXml and parseItemsXml; changing one changes both the
     * written and the accepted format.
     */
    private final String itemTag = "trainingitem";
    private final String styleTag = "style";
    private final String bgnTag = "workoutbgn";
    private final String reachTag = "reachrate";
    private final String commentTag = "comment";
    private final String degreeTag = "trainingdegree";
    private final String workoutTypeTag = "workouttype";
    private final String workoutTypeNameTag = "workouttypename";
    private final String logTag = TrainingItemTable.class.getSimpleName();

    /**
     * Handle given to the constructor; the schema methods use the handle passed to them instead.
     */
    private SQLiteDatabase db = null;
    private TrainingActionTable actionItems = null;

    /**
     * The action table is built on the same database, so item and action rows live together.
     */
    TrainingItemTable(SQLiteDatabase db) {
        this.db = db;
        actionItems = new TrainingActionTable(db);
    }

    protected void createTable(SQLiteDatabase db) {
        // The column order here, _id 0, DayID 1, OrderID 2, then style through type name at 3 to
        // 9, is what readItem's positional indices rely on.
        String createSQL = "create table TrainingItem" + "(_id integer primary key autoincrement, DayID integer, OrderID " +
                "integer, TrainingStyle integer, WorkoutBgnTime integer, ReachRate double, TrainingComment text, TrainingDegree integer, " +
                "WorkoutType integer, WorkoutTypeName text);";
        db.execSQL(createSQL);
    }

    protected void createIndex(SQLiteDatabase db) {
        // The index on DayID serves the per-day queries in loadItems and deleteItems.
        String indexSQL = "CREATE INDEX " + "TrainingItem_INDEX ON TrainingItem" + " (DayID);";
        db.execSQL(indexSQL);
    }

    protected void dropTable(SQLiteDatabase db) {
        String dropSQL = "DROP TABLE IF EXISTS TrainingItem";
        db.execSQL(dropSQL);
    }

    /**
     * Returns false without writing for a day of -1 or a null or empty list. Otherwise rows get
     * OrderID 0, 1, 2 in list order, and each row's new _id is passed on so its actions are stored
     * against it. At the first failed insert it returns false; rows and actions already written
     * for earlier items stay in the table.
     */
    boolean insertItems(long dayID, ArrayList<TrainingPlan.DayData> items) {
        if (dayID == -1 || items == null || items.size() == 0)
            return false;

        int orderID = 0;
        for (TrainingPlan.DayData item : items) {
            ContentValues cv = new ContentValues();

            cv.put("DayID", dayID);
            cv.put("OrderID", orderID++);
            cv.put("TrainingStyle", item.style);
            cv.put("WorkoutBgnTime", item.bgnTime);
            cv.put("ReachRate", item.reachRate);
            cv.put("TrainingComment", item.comment);
            cv.put("TrainingDegree", item.degree);
            cv.put("WorkoutType", item.workoutType);
            cv.put("WorkoutTypeName", item.typeName);

            // insert returns the new row id, or -1 on failure.
            long id = db.insert("TrainingItem", null, cv);
            if (id == -1)
                return false;

            actionItems.insertActions(id, item.actions);
        }
        return true;
    }

    /**
     * Reads each item of the day first so its actions can be deleted by item id; once the item
     * rows are gone those ids could no longer be looked up.
     */
    void deleteItems(long dayID) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("TrainingItem");
        qb.appendWhere("DayID = " + dayID);

        Cursor c = qb.query(db, null, null, null, null, null, "OrderID ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            TrainingPlan.DayData item = readItem(c);
            actionItems.deleteByItemId(item.id);
            c.moveToNext();
        }
        c.close();

        String where = "DayID=" + dayID;
        // Then removes all item rows of the day in one statement.
        db.delete("TrainingItem",  where, null);
    }

    /**
     * Rebuilds the day's list in OrderID order, so items come back in the order insertItems
     * received them, each with its actions loaded from the action table. An unknown day gives an
     * empty list.
     */
    ArrayList<TrainingPlan.DayData> loadItems(long dayID) {
        ArrayList<TrainingPlan.DayData> items = new ArrayList<>();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("TrainingItem");
        qb.appendWhere("DayID = " + dayID);

        Cursor c = qb.query(db, null, null, null, null, null, "OrderID ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            TrainingPlan.DayData item = readItem(c);
            item.actions = actionItems.queryByItemId(item.id);
            items.add(item);
            c.moveToNext();
        }
        c.close();

        return items;
    }

    /**
     * Returns the first match by OrderID among rows with this begin time, or null if there is
     * none. Unlike loadItems, it does not fill the actions field from the action table.
     */
    TrainingPlan.DayData loadItemByBgnTime(long bgnTime) {
        TrainingPlan.DayData item = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("TrainingItem");
        qb.appendWhere("WorkoutBgnTime = " + bgnTime);

        Cursor c = qb.query(db, null, null, null, null, null, "OrderID ASC");
        c.moveToFirst();
        if (!c.isAfterLast()) {
            item = readItem(c);
        }
        c.close();

        return item;
    }

    /**
     * Writes each item's fields back to the row with its _id; DayID and OrderID are not changed.
     * Returns false for a null or empty list, on the first SQLite error, or as soon as an update
     * matches no row; items before that point stay updated.
     */
    boolean updateItems(ArrayList<TrainingPlan.DayData> items) {
        if (items == null || items.size() == 0)
            return false;
        int numRows = 0;
        for (TrainingPlan.DayData item : items) {
            ContentValues cv = new ContentValues();

            cv.put("TrainingStyle", item.style);
            cv.put("WorkoutBgnTime", item.bgnTime);
            cv.put("ReachRate", item.reachRate);
            cv.put("TrainingComment", item.comment);
            cv.put("TrainingDegree", item.degree);
            cv.put("WorkoutType", item.workoutType);
            cv.put("WorkoutTypeName", item.typeName);

            String selection = "_id=" + item.id;
            try {
                numRows = db.update("TrainingItem", cv, selection, null);
            } catch (SQLiteException e) {
                Logger.logException(logTag, e);
                return false;
            }
            if (numRows == 0)
                return false;
        }
        return true;
    }

    /**
     * getElementsByTagName searches all descendants, not just direct children, in document order.
     */
    ArrayList<TrainingPlan.DayData> parseItemsXml(Element root) {
        // Each <trainingitem> element becomes one item; its actions are read by the action table.
        ArrayList<TrainingPlan.DayData> items = new ArrayList<>();
        NodeList itemsList = root.getElementsByTagName(itemTag);
        // One outer instance is enough to create every inner DayData.
        TrainingPlan trainPlan = new TrainingPlan();

        if (itemsList != null && itemsList.getLength() > 0) {
            for (int i = 0; i < itemsList.getLength(); i++) {
                Element subElement = (Element) itemsList.item(i);

                String styleS = NetworkUtils.getChildText(subElement, styleTag);
                String bgnS = NetworkUtils.getChildText(subElement, bgnTag);
                String reachS = NetworkUtils.getChildText(subElement, reachTag);
                String commS = NetworkUtils.getChildText(subElement, commentTag);
                String degreeS = NetworkUtils.getChildText(subElement, degreeTag);
                String type = NetworkUtils.getChildText(subElement, workoutTypeTag);
                String typeName = NetworkUtils.getChildText(subElement, workoutTypeNameTag);

                TrainingPlan.DayData item = trainPlan.new DayData();
                // A non-numeric style, begin time, reach rate, degree or type throws
                // NumberFormatException and fails the whole call; comment and type name are taken
                // as they are.
                item.style = Integer.parseInt(styleS);
                item.bgnTime = Long.parseLong(bgnS);
                item.reachRate = Double.parseDouble(reachS);
                item.comment = commS;
                item.degree = Integer.parseInt(degreeS);
                item.workoutType = Integer.parseInt(type);
                item.typeName = typeName;
                item.actions = actionItems.parseXml(subElement);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Writes one trainingitem element per item, in list order, with one child per field and an
     * actionitemlist child filled by the action table.
     */
    void appendItemsXml(Document doc, Element root, ArrayList<TrainingPlan.DayData> items) {
        for (TrainingPlan.DayData item : items) {
            Element itemElement = doc.createElement(itemTag);

            Element styleNode = doc.createElement(styleTag);
            Text whatTxt = doc.createTextNode(Long.toString(item.style));
            styleNode.appendChild(whatTxt);
            itemElement.appendChild(styleNode);

            styleNode = doc.createElement(bgnTag);
            whatTxt = doc.createTextNode(Long.toString(item.bgnTime));
            styleNode.appendChild(whatTxt);
            itemElement.appendChild(styleNode);

            styleNode = doc.createElement(reachTag);
            whatTxt = doc.createTextNode(Double.toString(item.reachRate));
            styleNode.appendChild(whatTxt);
            itemElement.appendChild(styleNode);

            styleNode = doc.createElement(commentTag);
            // A null comment is written as an empty text node, and so is a null type name below.
            String txt = item.comment;
            if (txt == null)
                txt = "";
            whatTxt = doc.createTextNode(txt);
            styleNode.appendChild(whatTxt);
            itemElement.appendChild(styleNode);

            styleNode = doc.createElement(degreeTag);
            whatTxt = doc.createTextNode(Integer.toString(item.degree));
            styleNode.appendChild(whatTxt);
            itemElement.appendChild(styleNode);

            styleNode = doc.createElement(workoutTypeTag);
            whatTxt = doc.createTextNode(Integer.toString(item.workoutType));
            styleNode.appendChild(whatTxt);
            itemElement.appendChild(styleNode);

            styleNode = doc.createElement(workoutTypeNameTag);
            txt = item.typeName;
            if (txt == null)
                txt = "";
            whatTxt = doc.createTextNode(txt);
            styleNode.appendChild(whatTxt);
            itemElement.appendChild(styleNode);

            Element actionRoot = doc.createElement("actionitemlist");
            actionItems.buildXml(doc, actionRoot, item.actions);
            itemElement.appendChild(actionRoot);

            root.appendChild(itemElement);
        }
    }

    /**
     * Reads by column position, so it needs a cursor over all TrainingItem columns in table order,
     * which the null projection in the queries gives. DayID and OrderID are not read, and actions
     * are left to the caller.
     */
    private TrainingPlan.DayData readItem(Cursor c) {
        TrainingPlan trainingPlan = new TrainingPlan();
        TrainingPlan.DayData item = trainingPlan.new DayData();
        item.id = c.getLong(0);
        item.style = c.getInt(3);
        item.bgnTime = c.getLong(4);
        item.reachRate = c.getDouble(5);
        item.comment = c.getString(6);
        item.degree = c.getInt(7);
        item.workoutType = c.getInt(8);
        item.typeName = c.getString(9);
        return item;
    }
}
