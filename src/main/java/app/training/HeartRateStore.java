/*
 * Stores heart-rate samples as rows of the SportHeartRateInfo SQLite table and moves them to and
 * from XML files, one file per workout. Queries return rows in ascending time order and map them
 * through readSample's fixed column positions. Writes from saveWorkout and importFromXml both go
 * through insertAll, which inserts in one transaction and skips samples without a workout id.
 * exportToXml writes each workout's samples with writeXml by hand, and importFromXml reads that
 * layout with a pull parser, remaps workout ids through findWorkoutIdByMinPace and inserts the
 * result. createTable must run before createIndexes, which index WorkoutID and Time.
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

class HeartRateStore extends TableHelper {
    private final String tag = HeartRateStore.class.getSimpleName();

    private SQLiteDatabase database;

    private final String tableName = "SportHeartRateInfo";
    /**
     * Used both as the table name in SQL and as the root tag and file-name prefix of exported XML.
     */
    private final String tableKey = "SportHeartRateInfo";
    private final String versionTag = "Version";
    private final String heartRateTag = "HeartRate";
    private final String versionValue = "1";

    private final String workoutIdTag = "workout_id";
    private final String timeTag = "time";
    private final String valueTag = "value";

    HeartRateStore(SQLiteDatabase database) {
        this.database = database;
    }

    protected boolean isTargetFile(File file) {
        // The length check keeps substring from throwing on short names. Any name starting with
        // the key matches, such as the SportHeartRateInfo(0).xml names that exportToXml produces.
        if (file.getName().length() < tableKey.length()) {
            return (false);
        }

        return (file.getName().substring(0, tableKey.length())
                .equalsIgnoreCase(tableKey));
    }

    protected void createTable(SQLiteDatabase database) {
        String sql = "create table " +
                tableName + "(" +
                "_id integer primary key autoincrement, " +
                "WorkoutID integer, " +
                "Time integer, " +
                "HeartRate integer" +
                ");";
        database.execSQL(sql);
    }

    protected void createIndexes(SQLiteDatabase database) {
        database.execSQL("CREATE INDEX " + tableKey + "_INDEX_ID ON " + tableKey + " (WorkoutID);");
        database.execSQL("CREATE INDEX " + tableKey + "_INDEX_TIME ON " + tableKey + " (Time);");
    }

    protected void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS "+ tableName);
    }

    void deleteByWorkoutId(long workoutId) {
        database.delete(tableName, "WorkoutID=" + workoutId, null);
    }

    // 운동 ID와 관계된 심박수 정보를 조회합니다.
    ArrayList<HeartRateSample> findByWorkoutId(long workoutId) {
        ArrayList<HeartRateSample> samples = new ArrayList<HeartRateSample>();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableName);
        builder.appendWhere("WorkoutID = " + workoutId);

        // The query has no projection, so every column comes back in createTable's order, which
        // readSample relies on.
        Cursor cursor = builder.query(database, null, null, null, null, null, "Time ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            samples.add(readSample(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return (samples);
    }

    // 시간의 범위에 있는 심박수 정보를 모두 조회합니다.
    ArrayList<HeartRateSample> findByTimeRange(long start, long end) {
        ArrayList<HeartRateSample> samples = new ArrayList<>();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableName);
        // BETWEEN includes both ends, so start 100 and end 200 return rows with Time 100 and Time
        // 200. Samples from every workout in the range are returned.
        builder.appendWhere("Time BETWEEN " + start + " AND " + end);

        Cursor cursor = builder.query(database, null, null, null, null, null, "Time ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            samples.add(readSample(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return samples;
    }

    boolean saveWorkout(long workoutId, List<HeartRateSample> samples) {
        // 모든 샘플에 운동 ID를 지정합니다.
        for (HeartRateSample sample : samples) {
            // This changes the caller's sample objects in place. The result is true even when
            // insertAll returns false for an empty list.
            sample.setWorkoutId(workoutId);
        }
        insertAll(samples);
        return true;
    }

    private boolean insertAll(List<HeartRateSample> samples) {
        // An empty list returns false before a statement is compiled or a transaction begins.
        if (samples.size() == 0) {
            return false;
        }

        // One compiled statement is rebound for each row, so the SQL is parsed once rather than
        // once per sample.
        SQLiteStatement stmt
                = database.compileStatement( "INSERT INTO " + tableName +" (WorkoutID, Time, HeartRate) VALUES (?, ?, ?);" );

        // Inside the transaction all rows commit together. If a step throws before
        // setTransactionSuccessful, endTransaction rolls every insert back.
        database.beginTransaction();
        try {
            for (HeartRateSample sample : samples) {
                // Samples still holding workout id 0 are skipped, including imported ones whose id
                // stayed 0 after reading and remapping.
                if (sample.getWorkoutId() == 0) continue;

                stmt.clearBindings();
                stmt.bindLong( 1, sample.getWorkoutId() );
                stmt.bindLong( 2, sample.getTime() );
                stmt.bindLong( 3, sample.getValue() );
                stmt.execute();
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            stmt.close();
        }

        return true;
    }

    ArrayList<File> exportToXml(ArrayList<Long> workoutIds, File path) {
        ArrayList<File> targets_list = new ArrayList<>();

        int index = 0;
        for (Long workout_id : workoutIds) {
            ArrayList<HeartRateSample> samples;
            // The lookup runs while holding this object's monitor; the file writing below runs
            // outside it.
            synchronized (this) {
                samples = findByWorkoutId(workout_id);
            }

            if (samples.isEmpty()) {
                continue;
            }


            // The index grows only for workouts that have samples. For example, ids [3, 7, 9] with
            // nothing stored for 7 give SportHeartRateInfo(0).xml for 3 and
            // SportHeartRateInfo(1).xml for 9.
            String fname = String.format( "%s(%d).xml", tableKey, index++);
            File file = new File(path, fname);
            writeXml(samples, file);
            // writeXml deletes the file when an IOException occurs, so this check leaves failed
            // writes out of the returned list.
            if (file.exists()) {
                targets_list.add(file);
            }
        }

        return targets_list;
    }

    private void writeXml(List<HeartRateSample> samples, File file) {
        BufferedWriter writer = null;
        try {
            // Recreating the file means the append-mode writer below starts from an empty file.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            writer = new BufferedWriter(new FileWriter(file, true));
            // The document is built by string concatenation on one line with no whitespace. Only
            // numbers go into element text, so nothing needs escaping.
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.append("<"+ tableKey + ">");
            writer.append("<"+ versionTag+">"+ versionValue +"</"+ versionTag +">");

            int id = 0;
            for (HeartRateSample sample : samples) {
                // The id attribute numbers samples from 0 within this file; importFromXml does not
                // read it.
                writer.append("<"+ heartRateTag+" "+ "id=\""+ String.valueOf(id) +"\">");
                writer.append("<"+ workoutIdTag+">"+ sample.getWorkoutId() +"</"+ workoutIdTag+">");
                writer.append("<"+ timeTag+">"+ sample.getTime() +"</"+ timeTag+">");
                writer.append("<"+ valueTag+">"+ sample.getValue() +"</"+ valueTag+">");
                writer.append("</"+ heartRateTag +">");
                id++;
            }

            writer.append("</"+ tableKey +">");

            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the half-written file is removed, which exportToXml detects through
            // file.exists.
            file.delete();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
    }


    boolean importFromXml(File from_file, ArrayList<WorkoutSummary2> summary_list) {
        ArrayList<HeartRateSample> sample_list = new ArrayList<>();

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(from_file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "utf-8");

            HeartRateSample sample = null;

            String workoutIdText = null;
            String timeText = null;
            String valueText = null;
            // Tracks which child the next text belongs to: 1 for workout_id, 2 for time, 3 for
            // value and 0 for anything else, so text under the root or Version is ignored.
            int id = 0;

            int event_type = parser.getEventType();
            while (event_type != XmlPullParser.END_DOCUMENT) {
                switch (event_type) {
                    case XmlPullParser.START_TAG:
                        String tag_name = parser.getName();
                        switch (tag_name) {
                            // These fields can serve as case labels because private final String
                            // fields set from literals are compile-time constants.
                            case heartRateTag:
                                sample = new HeartRateSample();

                                // Clearing the texts at each new HeartRate start keeps one
                                // sample's values from carrying into the next.
                                workoutIdText = null;
                                timeText = null;
                                valueText = null;
                                id = 0;

                                break;
                            case workoutIdTag:
                                id = 1;
                                break;
                            case timeTag:
                                id = 2;
                                break;
                            case valueTag:
                                id = 3;
                                break;
                            default:
                                id = 0;
                                break;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText();
                        if (id == 1) {
                            workoutIdText = text;
                        }
                        else if (id == 2) {
                            timeText = text;
                        }
                        else if (id == 3) {
                            valueText = text;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String name = parser.getName();
                        // </HeartRate> 태그를 만나면 리스트에 샘플을 추가.
                        if (name.equals(heartRateTag) &&
                                sample != null &&
                                workoutIdText != null &&
                                timeText != null &&
                                valueText != null) {

                            // Non-numeric text throws NumberFormatException, caught below like a
                            // parse error.
                            sample.setWorkoutId(Long.parseLong(workoutIdText, 10));
                            sample.setTime(Long.parseLong(timeText, 10));
                            sample.setValue(Integer.parseInt(valueText, 10));

                            sample_list.add(sample);
                        }
                        break;
                }

                event_type = parser.next();
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            e.printStackTrace();
        }

        // Closing after the catch releases the stream whether or not parsing failed; fis stays
        // null only if opening the file threw.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        if (sample_list.size() == 0) {
            return false;
        }

        for (HeartRateSample sample : sample_list) {
            // A result of 0 leaves the sample with the workout id read from the file; any other
            // result replaces it.
            final long workoutId = findWorkoutIdByMinPace(sample.getWorkoutId(), summary_list);
            if (workoutId == 0) {
                continue;
            }
            sample.setWorkoutId(workoutId);
        }

        // Rows are added to whatever is already stored for the workout, since nothing is deleted
        // first. The list is non-empty here, so insertAll returns true unless an exception
        // escapes.
        return insertAll( sample_list );
    }

    private HeartRateSample readSample(Cursor cursor) {
        HeartRateSample sample = new HeartRateSample();

        // Index 0 is _id, and indexes 1, 2 and 3 are WorkoutID, Time and HeartRate.
        sample.setWorkoutId(cursor.getLong(1));
        sample.setTime(cursor.getLong(2));
        sample.setValue(cursor.getInt(3));

        return sample;
    }
}
