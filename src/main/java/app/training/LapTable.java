/*
 * Stores workout laps in the SQLite table SportLapsInfo, keyed by WorkoutID, and moves them to and
 * from an XML file. saveLapsForWorkout stamps a workout id on each lap and passes the list to
 * insertLaps, which writes it in one transaction. queryLaps returns a workout's laps ordered by
 * LapIndex, and readLap maps each row back to a Group. exportLaps gathers the laps of several
 * workouts into one document. importLaps parses such a document, remaps each lap's workout id
 * through findWorkoutIdByMinPace against the given summaries, and inserts the result.
 */
package app.training;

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

class LapTable extends TableHelper {

   private SQLiteDatabase database;

   private final String tableName = "SportLapsInfo";
   private final String fileName = "SportLapsInfo.xml";
   private final String tag = LapTable.class.getSimpleName();

   private final String versionTag = "Version";
   private final String lapTag = "Laps";
   /**
    * Written as the Version text on export; importLaps returns false for any other value before
    * reading a single lap.
    */
   private final String formatVersion = "1";

   /**
    * Shared by export and import, so renaming one tag changes the file format in both directions.
    */
   private final String idAttribute = "id";
   private final String workoutIdTag = "workout_id";
   private final String lapIndexTag = "lap_index";
   private final String lapDistanceTag = "lap_distance";
   private final String lapStartTimeTag = "lap_start_time";
   private final String lapStopTimeTag = "lap_stop_time";


   LapTable(SQLiteDatabase database) {
      this.database = database;
   }

   /**
    * Returns false only for an empty list, and true otherwise even if every lap is skipped. Laps
    * whose workoutId is 0 are never written. The rest commit together, or are rolled back by
    * endTransaction if execute throws.
    */
   private boolean insertLaps(ArrayList<Group> laps) {

      if (laps.size() == 0) {
         return false;
      }

      final SQLiteStatement statement = database.compileStatement(
            "INSERT INTO " + tableName + " (" +
               "WorkoutID, " +
               "LapIndex, " +
               "LapDistance, " +
               "LapStartTime, " +
               "LapStopTime" + ") " +
               "VALUES (?, ?, ?, ?, ?);");

      database.beginTransaction();
      try {
         for (Group lap : laps) {
            if (lap.workoutId == 0) {
               continue;
            }
            statement.clearBindings();
            statement.bindLong(1, lap.workoutId);
            statement.bindLong(2, lap.lapIndex);
            statement.bindLong(3, lap.lapDistance);
            statement.bindLong(4, lap.lapStartTime);
            statement.bindLong(5, lap.lapStopTime);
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
    * Skips column 0 (_id) and reads columns 1 to 5 in createTable order; queryLaps' null
    * projection returns every column, so these indexes line up.
    */
   private Group readLap(Cursor cursor) {
      final Group lap = new Group();
      lap.workoutId = cursor.getLong(1);
      lap.lapIndex = cursor.getLong(2);
      lap.lapDistance = cursor.getLong(3);
      lap.lapStartTime = cursor.getLong(4);
      lap.lapStopTime = cursor.getLong(5);
      return lap;
   }

   /**
    * Overwrites workoutId on each of the caller's Group objects before inserting; passing 0 makes
    * insertLaps skip all of them.
    */
   boolean saveLapsForWorkout(long workoutId, ArrayList<Group> laps) {
      for (Group lap : laps) {
         lap.workoutId = workoutId;
      }
      return insertLaps(laps);
   }

   /**
    * Indexes WorkoutID, the column that queryLaps and deleteLaps filter on.
    */
   protected void createIndex(SQLiteDatabase db) {
      final String createIndexSQL = "CREATE INDEX " +
            tableName + "_INDEX ON " + tableName + " (WorkoutID);";
      db.execSQL(createIndexSQL);
   }

   protected void createTable(SQLiteDatabase db) {

      final String createTableSQL =
            "create table " + tableName + "(" +
               "_id integer primary key autoincrement, " +
               "WorkoutID integer, " +
               "LapIndex integer, " +
               "LapDistance integer, " +
               "LapStartTime integer, " +
               "LapStopTime integer" +
            ");";

      db.execSQL(createTableSQL);
   }

   /**
    * Removes every lap of the workout without reporting how many rows went.
    */
   void deleteLaps(long workoutId) {
      database.delete(tableName, "WorkoutID" + "=" + workoutId, null);
   }

   protected void dropTable(SQLiteDatabase db) {
      final String dropTableSQL = "DROP TABLE IF EXISTS " + tableName;
      db.execSQL(dropTableSQL);
   }

   /**
    * Merges the laps of the given workouts, in list order, into one SportLapsInfo.xml, overwriting
    * any earlier export in the directory. Returns a list holding that file, or an empty list if
    * building or writing fails. An empty id list still writes a file containing only Version.
    */
   ArrayList<File> exportLaps(ArrayList<Long> workoutIds, File directory) {

      ArrayList<Group> laps = new ArrayList<>();

      for (Long workoutId : workoutIds) {
         ArrayList<Group> add = queryLaps(workoutId);
         if (add == null) {
            continue;
         }
         laps.addAll(add);
      }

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

         // Ids run 0, 1, 2 across the whole file rather than per workout, and import does not read
         // them back.
         long i = 0;
         for (Group lap : laps) {

            Element e = document.createElement(lapTag);
            Attr id = document.createAttribute(idAttribute);
            id.setValue(String.valueOf(i++));
            e.setAttributeNode(id);

            Element workoutId = document.createElement(workoutIdTag);
            workoutId.appendChild(document.createTextNode(Long.toString(lap.workoutId)));
            e.appendChild(workoutId);
            Element lapIndex = document.createElement(lapIndexTag);
            lapIndex.appendChild(document.createTextNode(Long.toString(lap.lapIndex)));
            e.appendChild(lapIndex);
            Element lapDistance = document.createElement(lapDistanceTag);
            lapDistance.appendChild(document.createTextNode(Long.toString(lap.lapDistance)));
            e.appendChild(lapDistance);
            Element lapStartTime = document.createElement(lapStartTimeTag);
            lapStartTime.appendChild(document.createTextNode(Long.toString(lap.lapStartTime)));
            e.appendChild(lapStartTime);
            Element lapStopTime = document.createElement(lapStopTimeTag);
            lapStopTime.appendChild(document.createTextNode(Long.toString(lap.lapStopTime)));
            e.appendChild(lapStopTime);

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
    * Returns false when the version differs or no laps survive parsing. Otherwise it returns true,
    * whether or not insertLaps writes anything. Laps lacking workout_id are skipped.
    */
   boolean importLaps(File file, ArrayList<WorkoutSummary2> summaries) {

      ArrayList<Group> laps = new ArrayList<>();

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

         NodeList lapNodes = documentElement.getElementsByTagName(lapTag);
         if (lapNodes != null && lapNodes.getLength() > 0) {
            for (int i = 0; i < lapNodes.getLength(); ++i) {

               Element lapElement = (Element) lapNodes.item(i);

               String workoutId = NetworkUtils.getChildText(lapElement, workoutIdTag);
               String lapIndex = NetworkUtils.getChildText(lapElement, lapIndexTag);
               String lapDistance = NetworkUtils.getChildText(lapElement, lapDistanceTag);
               String lapStartTime = NetworkUtils.getChildText(lapElement, lapStartTimeTag);
               String lapStopTime = NetworkUtils.getChildText(lapElement, lapStopTimeTag);

               // Other children are not null-checked: if one is missing, Long.parseLong(null)
               // throws NumberFormatException, which is caught below.
               if (workoutId == null) continue;
               Group lap = new Group();
               lap.workoutId = Long.parseLong(workoutId, 10);
               lap.lapIndex = Long.parseLong(lapIndex, 10);
               lap.lapDistance = Long.parseLong(lapDistance, 10);
               lap.lapStartTime = Long.parseLong(lapStartTime, 10);
               lap.lapStopTime = Long.parseLong(lapStopTime, 10);
               laps.add(lap);
            }
         }
      } catch (ParserConfigurationException| IOException | SAXException | NumberFormatException e) {
         e.printStackTrace();
         // Discards laps already parsed, so one bad element anywhere fails the whole import
         // instead of storing part of it.
         laps.clear();
      }

      if (laps.size() == 0) {
         return false;
      }

      // Replace the stored workout ids with the ones resolved from the given summaries
      for (Group lap : laps) {
         // A result of 0 keeps the id read from the file: a lap exported under workout 7 is stored
         // under 42 if 42 is returned, and under 7 if 0 is returned.
         long id = findWorkoutIdByMinPace(lap.workoutId, summaries);
         if (id == 0) continue;
         lap.workoutId = id;
      }
      // The boolean from insertLaps is ignored; any lap still carrying workout id 0 is dropped
      // there.
      insertLaps(laps);

      return true;
   }

   /**
    * Compares only the file name, ignoring case, so sportlapsinfo.XML is accepted.
    */
   protected boolean accepts(File file) {
      return file.getName().equalsIgnoreCase(fileName);
   }

   /**
    * Returns the workout's laps sorted by LapIndex ascending, or an empty list if it has none; the
    * result is never null.
    */
   ArrayList<Group> queryLaps(long workoutId) {

      ArrayList<Group> laps = new ArrayList<>();

      SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
      builder.setTables(tableName);
      builder.appendWhere("WorkoutID" + " = " + workoutId);
      Cursor lapCursor = builder.query(database, null, null, null,
            null, null, "LapIndex" + " ASC");

      lapCursor.moveToFirst();
      while (!lapCursor.isAfterLast()) {
         final Group lap = readLap(lapCursor);
         laps.add(lap);
         lapCursor.moveToNext();
      }

      lapCursor.close();
      return laps;
   }
}
