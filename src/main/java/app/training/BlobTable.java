/*
 * Keeps timestamped, typed byte blobs in the SQLite table BlobInfo and copies them to and from an
 * XML file. Row methods work on the connection given to the constructor, while createTable,
 * createIndex and dropTable act on whatever database they are passed. Queries read whole rows
 * through readRecord, which depends on the column order fixed in createTable. exportToXml writes
 * rows in _datetime order with Base64 data, and importFromXml reads the same layout back,
 * inserting each element through insertRecord without replacing.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import util.NetworkUtils;

public class BlobTable extends TableHelper {
    private final String TAG;
    private final String blobTag;
    private final String dataTag;
    private final String dateTimeTag;
    private final String fileName;
    private final String idAttr;
    /**
     * Every row method reads and writes through this connection; the table-setup methods do not
     * use it and act on their own argument.
     */
    private SQLiteDatabase database;
    private final String tableName;
    private final String typeTag;
    private final String userParamTag;
    private final String versionKey;
    private final String versionValue;

    BlobTable(SQLiteDatabase database) {
        this.TAG = BlobTable.class.getSimpleName();
        this.fileName = "BlobInfo.xml";
        this.tableName = "BlobInfo";
        this.versionKey = "Version";
        this.blobTag = "blob";
        this.versionValue = "1";
        this.idAttr = "id";
        this.dateTimeTag = "date_time";
        this.typeTag = "type";
        this.dataTag = "data";
        this.userParamTag = "user_param";
        this.database = database;
    }

    /**
     * Removes every row whose _datetime and _type both equal the arguments, however many there
     * are, and returns true when at least one row went. insertRecord calls it before a replacing
     * insert.
     */
    private boolean deleteByTypeAndTime(long dateTime, long type) {
        return this.database.delete("BlobInfo", "_datetime = " + dateTime + " AND " + "_type" + " = " + type, null) != 0;
    }

    /**
     * Reads the row at the cursor's current position. Indices 0 to 4 follow the column order of
     * createTable (_id, _datetime, _type, _blob, _user_param), which a query with a null column
     * list returns, so reordering the columns there changes what lands in each field.
     */
    private BlobRecord readRecord(Cursor cursor) {
        BlobRecord record = new BlobRecord();
        record.recordId = cursor.getLong(0);
        record.dateTime = cursor.getLong(1);
        record.recordType = cursor.getLong(2);
        record.blob = cursor.getBlob(3);
        record.userParam = cursor.getLong(4);
        return record;
    }

    /**
     * BETWEEN includes both ends: from 100 and to 200 return rows at 100 and at 200. Rows come
     * back oldest first; an empty result leaves the cursor after the last row at once, so the loop
     * adds nothing and an empty list is returned.
     */
    private ArrayList<BlobRecord> queryByDateRange(long from, long to) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("BlobInfo");
        builder.appendWhere("_datetime BETWEEN " + from + " AND " + to);
        Cursor cursor = builder.query(this.database, null, null, null, null, null, "_datetime ASC");
        cursor.moveToFirst();
        ArrayList<BlobRecord> records = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            records.add(this.readRecord(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return records;
    }

    /**
     * One composite index named BlobInfo_INDEX on (_datetime, _type), the two columns the range
     * and type filters below test.
     */
    protected void createIndex(SQLiteDatabase db) {
        String template = "CREATE INDEX %s_INDEX ON %s (%s , %s);";
        db.execSQL(String.format(template, "BlobInfo", "BlobInfo", "_datetime", "_type"));
    }

    /**
     * _id is assigned by autoincrement; _user_param falls back to -1 when an insert leaves it out,
     * though insertRecord always sets it.
     */
    protected void createTable(SQLiteDatabase db) {
        db.execSQL(String.format("create table %s(_id integer primary key autoincrement, _datetime integer, _type integer, _blob blob, _user_param integer default -1);", "BlobInfo"));
    }

    /**
     * Inclusive on both ends; true when at least one row was removed, false when none matched.
     */
    boolean deleteByDateRange(long from, long to) {
        return this.database.delete("BlobInfo", "_datetime BETWEEN " + from + " AND " + to, null) != 0;
    }

    boolean deleteByTypeAndDateRange(long from, long to, long type) {
        SQLiteDatabase db = this.database;
        String table = "BlobInfo";
        // Builds the condition "_type = T AND (_datetime BETWEEN F AND E )"; for type 3, from 10
        // and to 20 it reads "_type = 3 AND (_datetime BETWEEN 10 AND 20 )".
        StringBuilder where = new StringBuilder();
        where.append("_type");
        where.append(" = ");
        where.append(type);
        where.append(" AND ");
        where.append("(");
        where.append("_datetime");
        where.append(" BETWEEN ");
        where.append(from);
        where.append(" AND ");
        where.append(to);
        where.append(" ");
        where.append(")");
        // True when at least one row was deleted.
        return db.delete(table, where.toString(), null) != 0;
    }

    boolean deleteById(long id) {
        return this.database.delete("BlobInfo", "_id = " + id, null) != 0;
    }

    protected void dropTable(SQLiteDatabase db) {
        // IF EXISTS lets this run on a database where the table was never created.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "BlobInfo"));
    }

    /**
     * Overwrites BlobInfo.xml in directory with every row in the range. The id attribute counts 0,
     * 1, 2 in export order and is not the row _id. Errors are printed and an empty list is
     * returned.
     */
    ArrayList<File> exportToXml(long from, long to, File directory) {
        // Rows come oldest first, so the id attributes 0, 1, 2 follow _datetime order; an empty
        // range still writes a file holding only the Version element.
        ArrayList<BlobRecord> records = this.queryByDateRange(from, to);
        ArrayList<File> files = new ArrayList<>();
        File file = new File(directory, "BlobInfo.xml");

        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("BlobInfo");
            document.appendChild(root);
            // Version is written as "1", the only value importFromXml accepts.
            Element version = document.createElement("Version");
            version.appendChild(document.createTextNode("1"));
            root.appendChild(version);
            Iterator<BlobRecord> iterator = records.iterator();
            int index = 0;

            while (iterator.hasNext()) {
                BlobRecord record = iterator.next();
                Element blobElement = document.createElement("blob");
                Attr idAttribute = document.createAttribute("id");
                idAttribute.setValue(String.valueOf(index));
                ++index;
                blobElement.setAttributeNode(idAttribute);
                Element child = document.createElement("date_time");
                child.appendChild(document.createTextNode(Long.toString(record.dateTime)));
                blobElement.appendChild(child);
                child = document.createElement("type");
                child.appendChild(document.createTextNode(Long.toString(record.recordType)));
                blobElement.appendChild(child);
                // DEFAULT flags break the Base64 text into lines, and importFromXml decodes with
                // the same flags.
                String encoded = Base64.encodeToString(record.blob, Base64.DEFAULT);
                child = document.createElement("data");
                child.appendChild(document.createTextNode(encoded));
                blobElement.appendChild(child);
                // user_param is written for every row; on import a missing user_param becomes -1.
                child = document.createElement("user_param");
                child.appendChild(document.createTextNode(Long.toString(record.userParam)));
                blobElement.appendChild(child);
                root.appendChild(blobElement);
            }

            // Try-with-resources closes the stream before the file is added to the result, so a
            // caller gets the path only after the transform has finished writing.
            try (FileOutputStream out = new FileOutputStream(file)) {
                TransformerFactory.newInstance().newTransformer()
                        .transform(new DOMSource(document), new StreamResult(out));
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return files;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return files;
        } catch (TransformerException e) {
            e.printStackTrace();
            return files;
        } catch (IOException e) {
            e.printStackTrace();
            return files;
        }

        // On success the list holds exactly this one file.
        files.add(file);
        return files;
    }

    /**
     * Returns false for a missing Version, one other than "1", or a parse or IO error, which is
     * printed. Rows are inserted without replacing, so importing a file
     * twice duplicates them. A missing or non-numeric date_time or type also returns false.
     */
    boolean importFromXml(File file) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // External entities resolve to nothing
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // A malformed file raises SAXException and returns false before anything is inserted.
            Element root = builder.parse(file).getDocumentElement();
            String version = NetworkUtils.getChildText(root, "Version");
            if (version == null || !version.equals("1")) {
                return false;
            }

            // getElementsByTagName finds blob elements at any depth below the root, in document
            // order. Their id attribute is not read, so each imported row gets a fresh _id.
            NodeList blobs = root.getElementsByTagName("blob");
            if (blobs != null && blobs.getLength() > 0) {
                for (int i = 0; i < blobs.getLength(); ++i) {
                    Element element = (Element) blobs.item(i);
                    String dateTime = NetworkUtils.getChildText(element, "date_time");
                    String type = NetworkUtils.getChildText(element, "type");
                    String data = NetworkUtils.getChildText(element, "data");
                    String userParamText = NetworkUtils.getChildText(element, "user_param");
                    // -1 matches the column default for a row with no user_param.
                    long userParam = -1L;
                    if (userParamText != null) {
                        userParam = Long.parseLong(userParamText);
                    }

                    byte[] blob = Base64.decode(data, Base64.DEFAULT);
                    // Each element is inserted as soon as it is read, so when a later element
                    // fails to parse, the rows already inserted stay in the table while the method
                    // returns false.
                    this.insertRecord(Long.parseLong(dateTime), Long.parseLong(type), userParam, blob, false);
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        } catch (SAXException e) {
            e.printStackTrace();
            return false;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Compares only the name, ignoring case and directory: "blobinfo.XML" in any folder matches.
     */
    boolean isBlobInfoFile(File file) {
        return file.getName().equalsIgnoreCase("BlobInfo.xml");
    }

    /**
     * Same filter as deleteByTypeAndDateRange, inclusive at both ends, oldest first; no match
     * gives an empty list.
     */
    ArrayList<BlobRecord> queryByTypeAndDateRange(long from, long to, long type) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("BlobInfo");
        builder.appendWhere("_type = " + type + " AND " + "(" + "_datetime" + " BETWEEN " + from + " AND " + to + " " + ")");
        Cursor cursor = builder.query(this.database, null, null, null, null, null, "_datetime ASC");
        cursor.moveToFirst();
        ArrayList<BlobRecord> records = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            records.add(this.readRecord(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return records;
    }

    /**
     * The row with that id, or null.
     */
    BlobRecord findById(long id) {
        // The id goes in as a bound selection argument rather than being joined into the SQL text.
        Cursor cursor = this.database.query("BlobInfo", null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
        BlobRecord record = cursor.moveToFirst() ? this.readRecord(cursor) : null;
        cursor.close();
        return record;
    }

    /**
     * The row of that type with the smallest _datetime, or null when the type has none; among rows
     * sharing that smallest time the ORDER BY fixes no order.
     */
    BlobRecord queryFirstByType(long type) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("BlobInfo");
        builder.appendWhere("_type = " + type);
        Cursor cursor = builder.query(this.database, null, null, null, null, null, "_datetime ASC");
        cursor.moveToFirst();
        BlobRecord record;
        if (!cursor.isAfterLast()) {
            record = this.readRecord(cursor);
        } else {
            record = null;
        }

        cursor.close();
        return record;
    }

    /**
     * With replace, every row with the same dateTime and type is deleted first, whether or not any
     * exists, so the new row stands alone for that pair; without it, rows for the same pair
     * accumulate. Returns true when SQLite gave back a row id rather than -1.
     */
    boolean insertRecord(long dateTime, long type, long userParam, byte[] blob, boolean replace) {
        if (replace) {
            this.deleteByTypeAndTime(dateTime, type);
        }

        ContentValues values = new ContentValues();
        values.put("_datetime", dateTime);
        values.put("_type", type);
        values.put("_blob", blob);
        values.put("_user_param", userParam);
        return this.database.insert("BlobInfo", null, values) != -1L;
    }

    /**
     * One row of BlobInfo as built by readRecord; recordId is the _id column, which exportToXml
     * leaves out. Being a non-static inner class, it is instantiated from within a BlobTable.
     */
    public class BlobRecord {
        public byte[] blob;
        public long dateTime;
        public long recordId;
        public long recordType;
        public long userParam;
    }
}
