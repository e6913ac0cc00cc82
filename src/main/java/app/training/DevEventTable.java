/*
 * Stores device events in the SQLite table DevEventInfo and moves them to and from an XML file.
 * queryEvents selects rows by an inclusive DateTime range. exportEvents writes that selection
 * under a root named after the table, with a Version element. importEvents checks that version,
 * parses every DevEvent element and bulk-inserts the result through insertEvents. The protected
 * createTable, createIndex and dropTable methods build the schema whose column order readEvent
 * depends on.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import util.NetworkUtils;

class DevEventTable extends TableHelper {

   /**
    * Used by the insert, query, delete and import paths; the schema methods use the db they are
    * passed instead.
    */
   private SQLiteDatabase database;

   private final String tableName = "DevEventInfo";
   private final String fileName = "DevEventInfo.xml";
   private final String tag = DevEventTable.class.getSimpleName();

   private final String versionTag = "Version";
   private final String eventTag = "DevEvent";

   /**
    * Written into every export and required verbatim by importEvents, which rejects a file whose
    * Version text differs.
    */
   private final String formatVersion = "1";

   /**
    * Shared by export and import, so renaming a tag changes the file format in both directions.
    */
   private final String idAttribute = "id";
   private final String dateTimeTag = "date_time";
   private final String eventTypeTag = "event_type";
   private final String eventValueTag = "event_value";

   DevEventTable(SQLiteDatabase database) {
      this.database = database;
   }

   /**
    * Rebinds one prepared statement per event inside a single transaction, so all rows commit or,
    * if execute throws, none do. Returns false only for an empty list.
    */
   private boolean insertEvents(ArrayList<DevEvent> events) {

      if (events.size() == 0) {
         return false;
      }

      final SQLiteStatement statement = database.compileStatement(
         "INSERT INTO " + tableName + " (" +
            "DateTime, " +
            "EventType, " +
            "EventValue" + ") " +
         "VALUES (?, ?, ?);");

      database.beginTransaction();
      try {
         for (DevEvent event : events) {
            statement.clearBindings();
            statement.bindLong(1, event.getDateTime());
            statement.bindLong(2, event.getEventType());
            statement.bindLong(3, event.getEventValue());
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
    * Reads by position, relying on the columns coming back in createTable order (0 _id, 1
    * DateTime, 2 EventType, 3 EventValue), as they do from queryEvents' null projection.
    */
   private DevEvent readEvent(Cursor cursor) {
      final DevEvent event = new DevEvent();
      event.setId(cursor.getLong(0));
      event.setDateTime(cursor.getLong(1));
      event.setEventType(cursor.getLong(2));
      event.setEventValue(cursor.getLong(3));
      return event;
   }

   boolean insertEvent(DevEvent event) {
      ContentValues values = new ContentValues();
      values.put("DateTime", event.getDateTime());
      values.put("EventType", event.getEventType());
      values.put("EventValue", event.getEventValue());
      return database.insert(tableName, null, values) != -1;
   }

   /**
    * Indexes DateTime, the column both BETWEEN filters use; the index is named DevEventInfo_INDEX.
    */
   protected void createIndex(SQLiteDatabase db) {
      final String createIndexSQL = "CREATE INDEX " +
         tableName + "_INDEX ON " + tableName + " (DateTime);";
      db.execSQL(createIndexSQL);
   }

   protected void createTable(SQLiteDatabase db) {

      final String createTableSQL =
         "create table " + tableName + "(" +
            "_id integer primary key autoincrement, " +
            "DateTime integer, " +
            "EventType integer, " +
            "EventValue integer" +
            ");";

      db.execSQL(createTableSQL);
   }

   /**
    * BETWEEN is inclusive at both ends: from 100 to 200 removes rows at 100 and at 200. Returns
    * true only if at least one row was deleted.
    */
   boolean deleteEventsBetween(long from, long to) {
      final int deleted = database.delete(tableName, "DateTime BETWEEN " + from + " AND " + to, null);
      return deleted >= 1;
   }

   protected void dropTable(SQLiteDatabase db) {
      final String dropTableSQL = "DROP TABLE IF EXISTS " + tableName;
      db.execSQL(dropTableSQL);
   }

   /**
    * Returns a list holding DevEventInfo.xml on success, or an empty list if building or writing
    * fails. An earlier export in the directory is overwritten, and an empty range still writes a
    * file containing only Version.
    */
   ArrayList<File> exportEvents(long from, long to, File directory) {

      ArrayList<DevEvent> events = queryEvents(from, to);
      ArrayList<File> files = new ArrayList<>();
      File file = new File(directory, fileName);

      try {
         DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
         Document document = builder.newDocument();

         Element status = document.createElement(tableName);
         document.appendChild(status);

         Element v = document.createElement(versionTag);
         v.appendChild(document.createTextNode(formatVersion));
         status.appendChild(v);

         // Ids count from 0 within this file, so three events get ids 0, 1 and 2; they are not _id
         // values, and import ignores them.
         long i = 0;
         for (DevEvent event : events) {

            Element e = document.createElement(eventTag);
            Attr id = document.createAttribute(idAttribute);
            id.setValue(String.valueOf(i++));
            e.setAttributeNode(id);

            Element dateTime = document.createElement(dateTimeTag);
            dateTime.appendChild(document.createTextNode(Long.toString(event.getDateTime())));
            e.appendChild(dateTime);
            Element eventType = document.createElement(eventTypeTag);
            eventType.appendChild(document.createTextNode(Long.toString(event.getEventType())));
            e.appendChild(eventType);
            Element eventValue = document.createElement(eventValueTag);
            eventValue.appendChild(document.createTextNode(Long.toString(event.getEventValue())));
            e.appendChild(eventValue);

            status.appendChild(e);
         }

         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         DOMSource src = new DOMSource(document);
         try (FileOutputStream out = new FileOutputStream(file)) {
            StreamResult dst = new StreamResult(out);
            transformer.transform(src, dst);
         }

      } catch (ParserConfigurationException | TransformerException | IOException e) {
         e.printStackTrace();
         return files;
      }
      files.add(file);
      return files;
   }

   /**
    * Returns true only when the file parses, has Version 1 and yields at least one DevEvent.
    * Builder and parse errors are printed and then fail the empty-list check. Non-decimal text
    * returns false before anything is stored.
    */
   boolean importEvents(File file) {

      ArrayList<DevEvent> events = new ArrayList<>();

      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Refuse DOCTYPE declarations so the file cannot pull in external entities
      try {
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException ignored) {
         // Not supported by this parser; entity references stay unexpanded below
      }
      factory.setExpandEntityReferences(false);
      try {
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document document = builder.parse(file);

         Element documentElement = document.getDocumentElement();

         String version = NetworkUtils.getChildText(documentElement, versionTag);
         if (version == null || !version.equals(formatVersion)) return false;

         NodeList eventNodes = documentElement.getElementsByTagName(eventTag);
         if (eventNodes != null && eventNodes.getLength() > 0) {
            for (int i = 0; i < eventNodes.getLength(); ++i) {

               Element eventElement = (Element) eventNodes.item(i);

               String dateTime = NetworkUtils.getChildText(eventElement, dateTimeTag);
               String eventType = NetworkUtils.getChildText(eventElement, eventTypeTag);
               String eventValue = NetworkUtils.getChildText(eventElement, eventValueTag);

               // A missing child leaves that field at 0; an event with only date_time is stored
               // with type and value 0.
               DevEvent event = new DevEvent();
               if (dateTime != null) event.setDateTime(Long.parseLong(dateTime, 10));
               if (eventType != null) event.setEventType(Long.parseLong(eventType, 10));
               if (eventValue != null) event.setEventValue(Long.parseLong(eventValue, 10));
               events.add(event);
            }
         }
      } catch (ParserConfigurationException| IOException | SAXException e) {
         e.printStackTrace();
      } catch (NumberFormatException e) {
         e.printStackTrace();
         return false;
      }

      if (events.size() == 0) {
         return false;
      }

      insertEvents(events);

      return true;
   }

   /**
    * Compares only the file name, ignoring case, so deveventinfo.XML is accepted.
    */
   protected boolean accepts(File file) {
      return file.getName().equalsIgnoreCase(fileName);
   }

   /**
    * Returns rows with from <= DateTime <= to, in whatever order SQLite yields since no sort is
    * given; an empty range gives an empty list.
    */
   ArrayList<DevEvent> queryEvents(long from, long to) {

      ArrayList<DevEvent> events = new ArrayList<>();

      SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
      builder.setTables(tableName);
      builder.appendWhere("DateTime BETWEEN " + from + " AND " + to);
      Cursor cursor = builder.query(database, null, null, null,
      null, null, null);

      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
         final DevEvent event = readEvent(cursor);
         events.add(event);
      cursor.moveToNext();
      }

      cursor.close();
      return events;
   }

}
