/*
 * Stores chart points for workouts, each a workout id, chart type, x and y, in the SQLite table
 * SportGraphInfoAccess, and moves them through XML files. exportWorkouts loads each workout's
 * points with getPointsForWorkout and writes them with writeXml to numbered files. importXml
 * parses such a file, remaps workout ids through findWorkoutIdByMinPace and stores the points with
 * insertAll. readPoint turns a cursor row into a WorkoutSample for both query methods. Both insert
 * paths run all their rows in one transaction, so a failure stores none of them.
 */
package app.training;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class WorkoutGraphStore extends TableHelper {

    private final String tableName = "SportGraphInfo";
    private final String rootTag = "SportGraphInfo";
    private final String versionTag = "Version";
    /**
     * Usable as a case label in importXml because a final field set from a string literal is a
     * compile-time constant.
     */
    private final String pointTag = "Point";
    private final String versionValue = "1";

    private final String workoutIdTag = "workout_id";
    private final String chartTypeTag = "chart_type";
    private final String xTag = "x";
    private final String yTag = "y";
    private SQLiteDatabase database;
    private final String tag = WorkoutGraphStore.class.getSimpleName();

    WorkoutGraphStore(SQLiteDatabase sqLiteDatabase) {
        database = sqLiteDatabase;
    }

    protected void createIndex(SQLiteDatabase sqLiteDatabase) {
        // Indexes WorkoutID, which every query and delete here filters on.
        sqLiteDatabase.execSQL("CREATE INDEX SportGraphInfoAccess_INDEX ON SportGraphInfoAccess (WorkoutID);");
    }

    protected void createTable(SQLiteDatabase sqLiteDatabase) {
        // Column order fixes readPoint's indexes: WorkoutID is 1, ChartType 2, XValue 3 and YValue
        // 4.
        sqLiteDatabase.execSQL("create table SportGraphInfoAccess(_id integer primary key autoincrement, WorkoutID integer, ChartType integer, XValue integer, YValue integer);");
    }

    /**
     * Returns true when at least one row was removed, and false when the workout had none.
     */
    boolean deleteByWorkout(long workoutId) {
        return database.delete("SportGraphInfoAccess",
                "WorkoutID = "+workoutId,
                null) != 0;
    }

    protected void dropTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS SportGraphInfoAccess");
    }

    /**
     * Writes one file per workout that has points, skips empty workouts, and returns the files
     * that exist afterwards. The counter advances only when a file is written, so names stay
     * consecutive. For example, for ids 7, 8 and 9 where 8 has no points, the files are
     * SportGraphInfo(0).xml and SportGraphInfo(1).xml.
     */
    ArrayList<File> exportWorkouts(ArrayList<Long> workoutIds, File directory) {
        ArrayList<File> files = new ArrayList<>();
        int i = 0;
        for (Long workoutId : workoutIds) {
            ArrayList<WorkoutSample> list;
            // This object's lock is held only for the query, not while the file is written.
            synchronized (this) {
                list = getPointsForWorkout(workoutId);
            }
            if (!list.isEmpty()) {
                File xmlFile = new File(directory, String.format("%s(%d).xml", "SportGraphInfo", i));
                writeXml(list, xmlFile);
                // writeXml deletes the file when writing fails, so this check drops failed exports
                // from both the result and the numbering.
                if (xmlFile.exists()) {
                    files.add(xmlFile);
                    i++;
                }
            }
        }
        return files;
    }

    /**
     * Parses a file written by writeXml, remaps each point's workout id through workouts, and
     * inserts every point in one transaction. Returns false when no complete point was read,
     * including when parsing fails before the first one. If parsing fails later, the points read
     * so far are still inserted.
     */
    boolean importXml(File xmlFile, ArrayList<WorkoutSummary2> workouts) {
        long localWorkoutId;
        XmlPullParser pullParser;
        WorkoutSample workoutSample;
        // which child tag of the current Point the next text event belongs to (0 = none)
        int i = 0;
        FileInputStream fis;
        ArrayList<WorkoutSample> samples = new ArrayList<>();
        fis = null;
        try {
            fis = new FileInputStream(xmlFile);
            pullParser = Xml.newPullParser();
            String xmlWorkoutId = null, chartType = null, xValues = null, yValues = null;
            pullParser.setInput(fis, "utf-8");
            workoutSample = null;
            int eventType = pullParser.getEventType();
            // A small state machine. A Point start tag begins a fresh sample and clears the four
            // values. Each known child start tag sets i, so the following text lands in the
            // matching variable. The Point end tag commits the sample only if all four values were
            // seen.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_TAG) {
                    if (eventType != XmlPullParser.END_TAG) {
                        if (eventType == XmlPullParser.TEXT) {
                            String text = pullParser.getText();
                            if (i == 1) {
                                xmlWorkoutId = text;
                            } else if (i == 2) {
                                chartType = text;
                            } else if (i == 3) {
                                xValues = text;
                            } else if (i == 4) {
                                yValues = text;
                            }
                        }
                    } else if (pullParser.getName().equals(pointTag) &&
                            workoutSample != null &&
                            xmlWorkoutId != null &&
                            chartType != null &&
                            xValues != null &&
                            yValues != null) {
                        // Long.parseLong throws NumberFormatException on non-numeric text, caught
                        // below like a parse error.
                        workoutSample.setWorkoutId(Long.parseLong(xmlWorkoutId, 10));
                        workoutSample.setType(Long.parseLong(chartType, 10));
                        workoutSample.setX(Long.parseLong(xValues, 10));
                        workoutSample.setY(Long.parseLong(yValues, 10));
                        // A Point missing any of its four children is dropped here without error.
                        samples.add(workoutSample);
                    }
                } else {
                    String name = pullParser.getName();
                    switch (name) {
                        case pointTag:
                            workoutSample = new WorkoutSample();
                            i = 0;
                            xmlWorkoutId = null;
                            chartType = null;
                            xValues = null;
                            yValues = null;
                            break;
                        case "workout_id":
                            i = 1;
                            break;
                        case "chart_type":
                            i = 2;
                            break;
                        case "x":
                            i = 3;
                            break;
                        case "y":
                            i = 4;
                            break;
                        // Any other tag, including the root and Version, sets i to 0, so its text
                        // is ignored.
                        default:
                            i = 0;
                            break;
                    }
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            // Errors are only printed; control continues to the size check below.
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including after a parse error.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (samples.size() == 0) {
            return false;
        }
        for (WorkoutSample sample : samples) {
            // When the lookup returns 0, the sample keeps the id read from the file and is still
            // inserted under it.
            localWorkoutId = findWorkoutIdByMinPace(sample.getWorkoutId(), workouts);
            if (localWorkoutId == 0) {
                continue;
            }
            sample.setWorkoutId(localWorkoutId);
        }
        insertAll(samples);
        return true;
    }

    /**
     * Matches names whose first 14 characters equal SportGraphInfo, ignoring case, which is the
     * prefix exportWorkouts uses. sportgraphinfo(3).xml matches, while a name shorter than 14
     * characters returns false before substring could throw.
     */
    protected boolean isGraphFile(File file) {
        return file.getName().length() >= 14 && file.getName().substring(0, 14).equalsIgnoreCase("SportGraphInfo");
    }

    /**
     * Sorting by WorkoutID does not order the points among themselves, since every returned row
     * has the same WorkoutID.
     */
    ArrayList<WorkoutSample> getPointsForWorkout(long workoutId) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("SportGraphInfoAccess");
        builder.appendWhere("WorkoutID = " + workoutId);
        ArrayList<WorkoutSample> list = new ArrayList<>();
        Cursor cursor = builder.query(database, null, null, null, null, null, "WorkoutID ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(readPoint(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns one chart's points sorted by x ascending, or an empty list when none match.
     */
    protected ArrayList<WorkoutSample> getPointsByChart(long workoutId, int chartType) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("SportGraphInfoAccess");
        builder.appendWhere("WorkoutID = " + workoutId + " AND ChartType = " + chartType);
        ArrayList<WorkoutSample> list = new ArrayList<>();
        Cursor cursor = builder.query(database, null, null, null, null, null, "XValue ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(readPoint(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Binds the given workoutId and chartType to every row and ignores the id and type stored on
     * each sample; only x and y come from the samples. Returns false only for an empty list; a
     * failing insert throws out of the method.
     */
    boolean insertForWorkout(long workoutId, int chartType, ArrayList<WorkoutSample> samples) {
        if (samples.size() == 0) {
            return false;
        }
        SQLiteStatement statement = database.compileStatement("INSERT INTO SportGraphInfoAccess (WorkoutID, ChartType, XValue, YValue) VALUES (?, ?, ?, ?);");
        // If any execute throws, setTransactionSuccessful is never reached, and endTransaction
        // rolls back every row inserted so far.
        database.beginTransaction();
        try {
            for (WorkoutSample workoutSample : samples) {
                // The compiled statement is reused for each row, so its bindings are cleared
                // before rebinding.
                statement.clearBindings();
                statement.bindLong(1, workoutId);
                statement.bindLong(2, chartType);
                statement.bindLong(3, workoutSample.getX());
                statement.bindLong(4, workoutSample.getY());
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
     * Same batch insert as insertForWorkout, but each row takes the workout id and chart type
     * stored on its own sample, as importXml sets them.
     */
    private boolean insertAll(ArrayList<WorkoutSample> samples) {
        if (samples.size() == 0) {
            return false;
        }
        SQLiteStatement statement = database.compileStatement("INSERT INTO SportGraphInfoAccess (WorkoutID, ChartType, XValue, YValue) VALUES (?, ?, ?, ?);");
        database.beginTransaction();
        try {
            for (WorkoutSample workoutSample : samples) {
                statement.clearBindings();
                statement.bindLong(1, workoutSample.getWorkoutId());
                statement.bindLong(2, workoutSample.getType());
                statement.bindLong(3, workoutSample.getX());
                statement.bindLong(4, workoutSample.getY());
                statement.execute();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            statement.close();
        }
        return true;
    }

    private WorkoutSample readPoint(Cursor cursor) {
        // The constructor takes x and y; the workout id and type are set afterwards from their own
        // columns.
        WorkoutSample sample = new WorkoutSample(cursor.getLong(3), cursor.getLong(4));
        sample.setWorkoutId(cursor.getLong(1));
        sample.setType(cursor.getLong(2));
        return sample;
    }

    /**
     * Writes the points as one line of XML with no whitespace between tags. Each Point carries an
     * id attribute counting from 0 in list order, which importXml does not read.
     */
    private void writeXml(List<WorkoutSample> list, File xmlOutputFile) {
        BufferedWriter bw = null;
        try {
            if (xmlOutputFile.exists()) {
                xmlOutputFile.delete();
            }
            // The file is recreated empty, so opening the writer in append mode starts at the
            // beginning.
            xmlOutputFile.createNewFile();
            bw = new BufferedWriter(new FileWriter(xmlOutputFile, true));
            bw.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            bw.append("<SportGraphInfo>");
            bw.append("<Version>1</Version>");
            long index = 0;
            for (WorkoutSample workoutSample : list) {
                bw.append("<Point id=\"" + index + "\">");
                bw.append("<workout_id>" + workoutSample.getWorkoutId() + "</workout_id>");
                bw.append("<chart_type>" + workoutSample.getType() + "</chart_type>");
                bw.append("<x>" + workoutSample.getX() + "</x>");
                bw.append("<y>" + workoutSample.getY() + "</y>");
                bw.append("</Point>");
                index++;
            }
            bw.append("</SportGraphInfo>");
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is deleted, so callers see it as missing.
            xmlOutputFile.delete();
        } finally {
            // Closing here covers the failure path; after the close in the try block, a second
            // close has no effect.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
