/*
 * Stores the days of a training plan in the TrainingDayData SQLite table, with each row linked to
 * its plan by TrainingID, and hands each day's items to a TrainingItemTable that shares the same
 * database handle. insertDays writes a day row first and then its items under the new row id.
 * deleteDays removes the items before the day rows that point to them, and getDays loads a plan's
 * days in OrderID order and attaches their items. exportDays and parseDays move the same fields to
 * and from XML elements, and readDay relies on createTable's column order.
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

import app.training.TrainingPlan.PlanDay;
import logging.Logger;
import util.NetworkUtils;

class TrainingDayTable extends TableHelper
{
    private SQLiteDatabase db;
    private final String dayTableName = "daydata";
    private final String orderKey = "order";
    private final String yearKey = "year";
    private final String monthKey = "month";
    private final String dayKey = "day";
    private final String weekdayKey = "weekday";
	private final String hardDayKey = "hardday";
	private final String finishedKey = "finished";
    private final String TAG = TrainingDayTable.class.getSimpleName();

    /**
     * Built in the constructor on the same database, so day writes and item writes go to one
     * database.
     */
    private TrainingItemTable itemTable;

    TrainingDayTable(SQLiteDatabase db)
    {
		super();
        this.db = db;
        itemTable = new TrainingItemTable(db);
    }

    /**
     * A throwaway TrainingPlan is created because PlanDay is an inner class and needs an outer
     * instance. Columns are read by position in createTable's order, and each of the two flags
     * counts as true for any positive stored value.
     */
    private PlanDay readDay(Cursor c)
    {
        TrainingPlan plan = new TrainingPlan();
        PlanDay d = plan.new PlanDay();

        d.id = c.getLong(0); 
        d.planId = c.getLong(1);
        d.order = c.getLong(2);
        d.year = c.getInt(3);
        d.month = c.getInt(4);
        d.day = c.getInt(5);
        d.weekday = c.getInt(6);
        d.hardDay = c.getInt(7) > 0;
		d.finished = c.getInt(8) > 0;

        return d;
    }

    boolean insertDays(long planId, ArrayList<PlanDay> days)
    {
        // A plan id of -1, a null list or an empty list is rejected with false before anything is
        // written.
        if (planId  == -1 || days == null || days.size() == 0)
            return false;

        long dayId;
        int order = 0;
        ContentValues values;
        for (PlanDay d : days)
        {
            values = new ContentValues();    
            values.put("TrainingID", planId);
            // OrderID comes from the list position (0, 1, 2 and so on), not from each day's order
            // field, so the list order is the order getDays later returns.
            values.put("OrderID", order ++);
            values.put("TrainingYear", d.year);
            values.put("TrainingMonth", d.month);
            values.put("TrainingDAY", d.day);
            values.put("WeekDay", d.weekday);
            values.put("IsHardDay", d.hardDay);
			values.put("IsFinished", d.finished);

            dayId = db.insert("TrainingDayData", null, values);
            // Stops at the first failed insert and returns false; day rows and items written
            // earlier in the loop are kept.
            if (dayId == -1)
                return false;

            itemTable.insertItems(dayId, d.items);
        }

        return true;
    }

    void exportDays(Document doc, Element dayList, ArrayList<PlanDay> days)
    {	
        // The order element is numbered from 0 by list position, matching how insertDays assigns
        // OrderID. The flags are written as true or false text, which parseDays reads back.
        long order = 0;
        for (PlanDay d : days)
        {
            Element day = doc.createElement(dayTableName);
            
            Element key = doc.createElement(orderKey);
            key.appendChild(doc.createTextNode(Long.toString(order++)));
            day.appendChild(key);

            key = doc.createElement(yearKey);
            key.appendChild(doc.createTextNode(Long.toString(d.year)));
            day.appendChild(key);
            
            key = doc.createElement(monthKey);
            key.appendChild(doc.createTextNode(Long.toString(d.month)));
            day.appendChild(key);
            
            key = doc.createElement(dayKey);
            key.appendChild(doc.createTextNode(Long.toString(d.day)));
            day.appendChild(key);
            
            key = doc.createElement(weekdayKey);
            key.appendChild(doc.createTextNode(Long.toString(d.weekday)));
            day.appendChild(key);
			
			key = doc.createElement(hardDayKey);
			key.appendChild(doc.createTextNode(Boolean.toString(d.hardDay)));
			day.appendChild(key);
			
			key = doc.createElement(finishedKey);
			key.appendChild(doc.createTextNode(Boolean.toString(d.finished)));
			day.appendChild(key);
            
            // Each day's items go inside a nested trainingitemlist element that the item table
            // fills.
            Element items = doc.createElement("trainingitemlist");
            itemTable.appendItemsXml(doc, items, d.items);
            day.appendChild(items);
            dayList.appendChild(day);
        }
    }

	protected void createIndexes(SQLiteDatabase db)
	{
		db.execSQL("CREATE INDEX TrainingDayData_INDEX ON TrainingDayData (TrainingID);");
	}
    
    protected void createTable(SQLiteDatabase db)
	{
		db.execSQL("create table TrainingDayData(_id integer primary key autoincrement, TrainingID integer, OrderID integer, TrainingYear integer, TrainingMonth integer, TrainingDAY integer, WeekDay integer, IsHardDay integer, IsFinished integer);");
	}

    void deleteDays(long planId)
    { 
        // Each day row is read first to learn its id, so its items can be removed while that id
        // can still be found. Deleting the day rows first would leave those items with no way to
        // reach them here.
        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables("TrainingDayData");
        q.appendWhere("TrainingID = " + planId);

        String sortOrder = "_id ASC" ;
        Cursor c = q.query(db, null, null, null, null, null, sortOrder);

        c.moveToFirst();
        TrainingPlan.PlanDay d;
        while (c.isAfterLast() == false) 
        {  
            d = readDay(c);
            itemTable.deleteItems(d.id);
              
            c.moveToNext();
        }
        c.close();
                           
        db.delete("TrainingDayData", 
                "TrainingID=" + planId,
                null);
    }

	protected void dropTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS TrainingDayData");
	}

    ArrayList<PlanDay> parseDays(Element item, String dayListKey, long planId)
    {
        ArrayList<PlanDay> days = new ArrayList<PlanDay>();

        // Only the first element with the list tag is used. Because getElementsByTagName searches
        // all descendants, nested daydata elements also count. A missing list or a list with no
        // day elements gives an empty list.
        NodeList dayList = item.getElementsByTagName(dayListKey);
        if (dayList == null || dayList.getLength() == 0)
            return days;

        NodeList dayItemList = ((Element)dayList.item(0)).getElementsByTagName(dayTableName);
        
        if (dayItemList == null || dayItemList.getLength() == 0)
            return days;

        for (int i = 0; i < dayItemList.getLength(); i++)
        {
            Element day = (Element)dayItemList.item(i);
            
            String year = NetworkUtils.getChildText(day, yearKey);
            String month = NetworkUtils.getChildText(day, monthKey);
            String dayNo = NetworkUtils.getChildText(day, dayKey);
            String weekday = NetworkUtils.getChildText(day, weekdayKey);
            String isHardDay = NetworkUtils.getChildText(day, hardDayKey);
			String isFinished = NetworkUtils.getChildText(day, finishedKey);
            
            // The order element is not read; a day's position in the returned list is what
            // insertDays later turns into OrderID.
            TrainingPlan plan = new TrainingPlan();
            PlanDay d = plan.new PlanDay();
            d.planId = planId;
            // Integer.parseInt throws NumberFormatException for text that is not a whole number,
            // while Boolean.parseBoolean gives false for anything other than true, ignoring case.
            d.year = Integer.parseInt(year);
            d.month = Integer.parseInt(month);
            d.day = Integer.parseInt(dayNo);
            d.weekday = Integer.parseInt(weekday);
            d.hardDay = Boolean.parseBoolean(isHardDay);
			d.finished = Boolean.parseBoolean(isFinished);
            d.items = itemTable.parseItemsXml(day);
            days.add(d);
        }
        
        return days;
    }

    ArrayList<PlanDay> getDays(long planId)
    {
        ArrayList<PlanDay> days = new ArrayList<PlanDay>();

        SQLiteQueryBuilder q = new SQLiteQueryBuilder();
        q.setTables("TrainingDayData");
        q.appendWhere("TrainingID = " + planId);

        // Sorting by OrderID returns the days in the order they had when inserted, and each day
        // then costs one more query for its items.
        String sortOrder = "OrderID ASC" ;
        Cursor c = q.query(db, null, null, null, null, null, sortOrder);

        c.moveToFirst();
        PlanDay day;
        while (c.isAfterLast() == false) 
        {  
            day = readDay(c);
            
            // Load all items of this day.
            day.items = itemTable.loadItems(day.id);

            days.add(day);
            c.moveToNext();
        }
        c.close();

        return days;
    }

    TrainingPlan.DayData getTrainingItem(long timestamp)
    {
        return itemTable.loadItemByBgnTime(timestamp);
    }

    boolean updateDay(PlanDay day)
    {
        ContentValues values = new ContentValues();
        values.put("TrainingID", day.planId);
        values.put("OrderID", day.order);
        values.put("TrainingYear", day.year);
        values.put("TrainingMonth", day.month);
        values.put("TrainingDAY", day.day);
        values.put("WeekDay", day.weekday);
        values.put("IsHardDay", day.hardDay);
		values.put("IsFinished", day.finished);
        
        // An SQLiteException is logged and reported as false, and so is an update that matched no
        // row with this id. The order value is written as given, and the day's items are not
        // touched.
        int count = 0;
        try {
			count = db.update("TrainingDayData", values, "_id=" + day.id, null);
		} catch (SQLiteException e) {
			Logger.logException(TAG, e);
			return false;
		}
        
        if (count == 0)
            return false;
        
        return true;
    }

    boolean saveItems(ArrayList<TrainingPlan.DayData> items)
    {
        return itemTable.updateItems(items);
    }
}
