/*
 * Keeps weight readings as (Time, Weight_g) rows in the SQLite table WeightInfo and moves them to
 * and from a versioned XML file. Time is handled in day-id units throughout: range bounds are
 * converted with toDayId, and the column is written to and read from the XML day_id element.
 * exportXml selects a range through queryRecords and writes WeightInfo.xml. importXml parses that
 * layout, deletes the stored rows over the imported span rounded out to its first month, then
 * bulk-inserts through insertRecords. replaceRecord handles single rows by deleting every row at
 * the same Time before inserting.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class WeightTable extends TableHelper {

    /**
     * These names fix the XML layout, which exportXml writes and importXml reads back: a
     * WeightInfo root holding a Version element, then one Weight element per row with an id
     * attribute and day_id and weight_g children.
     */
    private final String fileName = "WeightInfo.xml";
    private final String tableName = "WeightInfo";
    private final String versionTag = "Version";
    private final String weightElementTag = "Weight";
    private final String versionValue = "1";
    private final String idAttribute = "id";
    private final String dayIdTag = "day_id";
    private final String weightGTag = "weight_g";
    /**
     * Supplied by the constructor and used for every query; this class never opens or closes it.
     */
    private SQLiteDatabase database;
    private final String tag = WeightTable.class.getSimpleName();

    WeightTable(SQLiteDatabase db) {
        database = db;
    }

    /**
     * Succeeds unless SQLiteDatabase.insert returns -1, its value for a failed insert.
     */
    private boolean insertRecord(WeightRecord record) {
        ContentValues values = new ContentValues();
        values.put("Time", record.getTime());
        values.put("Weight_g", record.getWeight());
        long rowId = database.insert("WeightInfo", null, values);
        return rowId != -1;
    }

    private boolean insertRecords(ArrayList<WeightRecord> records) {
        // One statement is compiled once and rebound for each row inside a single transaction. If
        // execute throws, endTransaction runs without setTransactionSuccessful, so none of the
        // rows are kept and the exception reaches the caller. Otherwise it returns true, including
        // for an empty list.
        SQLiteStatement statement = database.compileStatement("INSERT INTO " + this.tableName + " (Time, Weight_g) VALUES (?, ?);");
        database.beginTransaction();
        try {
            for (WeightRecord weightRecordTbl : records) {
                statement.clearBindings();
                statement.bindLong(1, weightRecordTbl.getTime());
                statement.bindLong(2, weightRecordTbl.getWeight());
                statement.execute();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            statement.close();
        }
        return true;
    }

    /**
     * Column positions follow createTable (0 _id, 1 Time, 2 Weight_g); every query here passes a
     * null projection, so all columns come back in that order.
     */
    private WeightRecord readRecord(Cursor cursor) {
        long time = cursor.getLong(1);
        long weight = cursor.getLong(2);
        return new WeightRecord(time, weight);
    }

    private int deleteRecord(long time) {
        // Removes every row at exactly that Time, not just one.
        return database.delete(tableName, "Time = " + time, null);
    }

    /**
     * Sorts the whole table by Time descending and takes the first row's Time; an empty table
     * gives 0, which exportXml treats as having no latest time.
     */
    private long queryLatestTime() {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(this.tableName);
        Cursor cursor = queryBuilder.query(this.database, null, null, null, null, null, "Time DESC");
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return 0;
        }
        long longValue = cursor.getLong(1);
        cursor.close();
        return longValue;
    }

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX WeightInfo_INDEX ON " + this.tableName + " (Time);");
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table WeightInfo(_id integer primary key autoincrement, Time integer, Weight_g integer);");
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS WeightInfo");
    }

    ArrayList<File> exportXml(long start, long end, File dir, boolean useLatest) {
        int startInt = util.NetworkUtils.toDayId(start);
        int endInt = util.NetworkUtils.toDayId(end);
        // With useLatest, the end moves to the newest stored Time when there is one, so the export
        // runs up to the newest row; this can move the end later or earlier than requested.
        if (useLatest) {
            long latest = queryLatestTime();
            if (latest > 0) {
                endInt = (int) latest;
            }
        }
        ArrayList<WeightRecord> records = queryRecords(startInt, endInt);
        ArrayList<File> fileList = new ArrayList<>();
        File outputFile = new File(dir, this.fileName);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document doc = factory.newDocumentBuilder().newDocument();
            org.w3c.dom.Element rootElement = doc.createElement(this.tableName);
            doc.appendChild(rootElement);
            org.w3c.dom.Element versionElement = doc.createElement(this.versionTag);
            versionElement.appendChild(doc.createTextNode(this.versionValue));
            rootElement.appendChild(versionElement);
            // Numbers the Weight elements 0, 1, 2 and so on in ascending Time order; importXml
            // does not read this attribute.
            long counter = 0;
            for (WeightRecord record : records) {
                org.w3c.dom.Element weightElement = doc.createElement(this.weightElementTag);
                Attr idAttr = doc.createAttribute(this.idAttribute);
                idAttr.setValue(String.valueOf(counter));
                weightElement.setAttributeNode(idAttr);
                org.w3c.dom.Element dayIdElement = doc.createElement(this.dayIdTag);
                dayIdElement.appendChild(doc.createTextNode(Long.toString(record.getTime())));
                weightElement.appendChild(dayIdElement);
                org.w3c.dom.Element weightGElement = doc.createElement(this.weightGTag);
                weightGElement.appendChild(doc.createTextNode(Long.toString(record.getWeight())));
                weightElement.appendChild(weightGElement);
                rootElement.appendChild(weightElement);
                counter++;
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                transformerFactory.newTransformer().transform(new DOMSource(doc), new StreamResult(outputStream));
            }
        } catch (ParserConfigurationException | TransformerException | IOException e) {
            // On a build, transform or write failure the returned list is empty, so callers learn
            // of failure only from its size; the file is added only after the transform succeeds.
            e.printStackTrace();
            return fileList;
        }
        fileList.add(outputFile);
        return fileList;
    }

    protected boolean importXml(File xmlFile) {
        Element documentElement;
        ArrayList<WeightRecord> records = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // With this feature on, the parser rejects any document containing a DOCTYPE
                // declaration, which shuts out document type definitions and the external entities
                // they declare.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not know this feature; it is used as is
            }
            documentElement = factory.newDocumentBuilder().parse(xmlFile).getDocumentElement();
            String version = util.NetworkUtils.getChildText(documentElement, this.versionTag);
            // Only version "1" is accepted; a file with a missing or different Version is refused
            // before any row is read.
            if (version == null || !version.equals(this.versionValue)) {
                return false;
            }
            NodeList weightNodes = documentElement.getElementsByTagName(this.weightElementTag);
            if (weightNodes != null && weightNodes.getLength() > 0) {
                for (int i = 0; i < weightNodes.getLength(); i++) {
                    Element weightElement = (Element) weightNodes.item(i);
                    String dayId = util.NetworkUtils.getChildText(weightElement, this.dayIdTag);
                    String weightG = util.NetworkUtils.getChildText(weightElement, this.weightGTag);
                    // A Weight element missing either child is skipped rather than failing the
                    // import.
                    if (dayId != null && weightG != null) {
                        records.add(new WeightRecord(Long.parseLong(dayId, 10), Long.parseLong(weightG, 10)));
                    }
                }
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            // A parse failure happens before any row is collected, so the list is still empty and
            // the size check below returns false; a bad number instead returns false at once, even
            // after earlier rows parsed.
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        if (records.size() == 0) {
            return false;
        }
        // Clear the month of the first imported record (up to the last record) before inserting
        long startTime = records.get(0).getTime();
        long endTime = records.get(records.size() - 1).getTime();
        long monthStart = util.NetworkUtils.dayIdToSeconds((int) startTime);
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTimeInMillis(monthStart * 1000);
        // Calendar fields 5, 11, 12, 13 and 14 are DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND and
        // MILLISECOND, so this gives local midnight on the 1st of the first record's month.
        startCal.set(5, 1);
        startCal.set(11, 0);
        startCal.set(12, 0);
        startCal.set(13, 0);
        startCal.set(14, 0);
        endCal.setTime(startCal.getTime());
        // Field 2 is MONTH: one month on, minus one millisecond, gives the last instant of that
        // month.
        endCal.add(2, 1);
        endCal.add(14, -1);
        long monthStartSeconds = util.NetworkUtils.toDayId(startCal.getTimeInMillis() / 1000);
        long monthEndSeconds = util.NetworkUtils.toDayId(endCal.getTimeInMillis() / 1000);
        // Widens the window to the last record's day when the import runs past that month.
        // Example: rows for 10 and 20 March clear 1 to 31 March; rows for 10 March and 5 May clear
        // 1 March to 5 May, so later May rows survive.
        if (monthEndSeconds < endTime) {
            monthEndSeconds = endTime;
        }
        // Stored rows in the window that have no counterpart in the file are removed as well, and
        // the delete and the insert run as separate steps.
        this.database.delete(this.tableName, "Time BETWEEN " + monthStartSeconds + " AND " + monthEndSeconds, null);
        insertRecords(records);
        return true;
    }

    protected boolean isWeightFile(File file) {
        // Exact name match ignoring case, so weightinfo.XML also qualifies.
        return file.getName().equalsIgnoreCase(this.fileName);
    }

    WeightRecord findRecord(long time) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(this.tableName);
        queryBuilder.appendWhere("Time = " + time);
        // Ordering by Time does not choose among rows that share one Time, so which of them is
        // read is not fixed; no match gives null.
        Cursor cursor = queryBuilder.query(this.database, null, null, null, null, null, "Time ASC");
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }
        WeightRecord record = readRecord(cursor);
        cursor.close();
        return record;
    }

    ArrayList<WeightRecord> queryRecords(long startTime, long endTime) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(this.tableName);
        // BETWEEN includes both ends; no match gives an empty list, never null.
        queryBuilder.appendWhere("Time BETWEEN " + startTime + " AND " + endTime);
        ArrayList<WeightRecord> records = new ArrayList<>();
        Cursor cursor = queryBuilder.query(this.database, null, null, null, null, null, "Time ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            records.add(readRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return records;
    }

    long queryEarliestTime() {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(this.tableName);
        Cursor cursor = queryBuilder.query(this.database, null, null, null, null, null, "Time ASC");
        cursor.moveToFirst();
        // An empty table gives 0, the same as a row whose Time is 0.
        if (cursor.isAfterLast()) {
            cursor.close();
            return 0;
        }
        long longValue = cursor.getLong(1);
        cursor.close();
        return longValue;
    }

    boolean replaceRecord(WeightRecord record) {
        // Every row at that Time is removed before the insert, so after success exactly one row
        // holds it; a false return comes after the delete has already run.
        deleteRecord(record.getTime());
        return insertRecord(record);
    }
}
