/*
 * Keeps the track points of workouts (time, position, altitude, speed, distance, flag, heart rate,
 * duration) in the SQLite table SportWaypointInfo and backs them up as XML, one file per workout
 * that has points. Export reads each workout's points in time order through readWaypoints and
 * writes them with writeXmlFile to files named SportWaypointInfo(n).xml. Import pull-parses one
 * such file into points, remaps their workout ids against the supplied workouts and stores them in
 * one transaction through insertWaypoints. insertWaypointsForWorkout stores a list under a workout
 * id given by the caller. All methods use the database handle passed to the constructor.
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
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SportWaypointTable extends TableHelper {

    /**
     * These strings are the XML element names written by writeXmlFile; importFile matches the same
     * names as literals in its switch, so renaming one here also requires changing that switch.
     */
    private final String workoutIdColumn = "workout_id";//锻炼id
    private final String timeColumn = "time";//时间
    private final String latitudeColumn = "latitude";
    private final String logTag = SportWaypointTable.class.getSimpleName();
    private final String tableName = "SportWaypointInfo";
    private final String xmlRootName = "SportWaypointInfo";
    private final String versionTag = "Version";
    private final String entryTag = "WaypointInfo";
    /**
     * Written into every file, but importFile never compares it.
     */
    private final String versionValue = "1";
    private final String longitudeColumn = "longitude";//经度
    private final String altitudeColumn = "altitude";//海拔
    private final String speedColumn = "speed";//速度
    private final String distanceColumn = "distance";//距离
    private final String flagColumn = "flag";
    private final String heartRateColumn = "heart_rate";//心跳
    private final String durationColumn = "duration";//时长
    private SQLiteDatabase database;

    SportWaypointTable(SQLiteDatabase sqLiteDatabase) {
        this.database = sqLiteDatabase;
    }
    /**
     *
     * @param wayptList 所有的路标
     * @return 是否执行成功
     */
    private boolean insertWaypoints(List<SportWaypoint> wayptList) {
        // A point whose workout id is 0 is skipped silently, and the method still returns true
        // even when every point was skipped; false is returned only for an empty list.
        boolean result;
        if (wayptList.size() == 0) {
            result = false;
        } else {
            //生成sql，为了占位符，防止sql注入
            SQLiteStatement stat = this.database.compileStatement("INSERT INTO " + this.tableName + " (" +
                    "WorkoutID, Time, Latitude, Longitude, Altitude, Speed, Distance, WayptFlag, HeartRate, Duration" +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            // One transaction per batch: if any execute throws, endTransaction rolls back every
            // row already executed and the exception propagates to the caller.
            this.database.beginTransaction();
            try {
            for (SportWaypoint waypt : wayptList) {
                if (waypt.getWorkoutId() != 0) {
                    stat.clearBindings();
                    stat.bindLong(1, waypt.getWorkoutId());
                    stat.bindLong(2, waypt.getTime());
                    stat.bindDouble(3, waypt.getLatitude());
                    stat.bindDouble(4, waypt.getLongitude());
                    stat.bindDouble(5, waypt.getAltitude());
                    stat.bindLong(6, waypt.getSpeed());
                    stat.bindLong(7, waypt.getDistance());
                    stat.bindLong(8, waypt.getFlag());
                    stat.bindLong(9, waypt.getHeartRate());
                    stat.bindLong(10, waypt.getDuration());
                    stat.execute();
                }
            }
            this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
                stat.close();
            }
            result = true;
        }

        return result;
    }

    /**
     *
     * @param cursor 从sqlite中读取
     */
    private SportWaypoint readWaypoint(Cursor cursor) {
        // Fixed positions 1 to 10 follow the column order in onCreateTable, with _id at 0 skipped;
        // heart rate is read as int, the other integer columns as long.
        SportWaypoint waypt = new SportWaypoint();
        waypt.setWorkoutId(cursor.getLong(1));
        waypt.setTime(cursor.getLong(2));
        waypt.setLatitude(cursor.getDouble(3));
        waypt.setLongitude(cursor.getDouble(4));
        waypt.setAltitude(cursor.getDouble(5));
        waypt.setSpeed(cursor.getLong(6));
        waypt.setDistance(cursor.getLong(7));
        waypt.setFlag(cursor.getLong(8));
        waypt.setHeartRate(cursor.getInt(9));
        waypt.setDuration(cursor.getLong(10));
        return waypt;
    }

    /**
     * Builds the XML by string concatenation; doubles use Java's default text, so 0.00001 becomes
     * 1.0E-5, which Double.parseDouble in importFile reads back unchanged.
     */
    private void writeXmlFile(List<SportWaypoint> wayptList, File xmlFile) {
        BufferedWriter fileOut = null;
        try {
            // The old file is removed and recreated because the writer below opens in append mode;
            // without this an export would be appended to a previous one.
            if (xmlFile.exists()) {
                xmlFile.delete();
            }
            //生成文件写入输出流
            xmlFile.createNewFile();
            fileOut = new BufferedWriter(new FileWriter(xmlFile, true));
            fileOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            fileOut.append("<" + this.xmlRootName + ">");
            fileOut.append("<" + this.versionTag + ">" + this.versionValue + "</" + this.versionTag + ">");
            long waypointId = 0L;
            for (SportWaypoint waypoint : wayptList) {
                // The id attribute counts from 0 within each file; importFile ignores it.
                fileOut.append("<" + this.entryTag + " " + "id" + "=\"" + Long.toString(waypointId) + "\">");
                fileOut.append("<" + this.workoutIdColumn + ">" + waypoint.getWorkoutId() + "</" + this.workoutIdColumn + ">");
                fileOut.append("<" + this.timeColumn + ">" + waypoint.getTime() + "</" + this.timeColumn + ">");
                fileOut.append("<" + this.latitudeColumn + ">" + waypoint.getLatitude() + "</" + this.latitudeColumn + ">");
                fileOut.append("<" + this.longitudeColumn + ">" + waypoint.getLongitude() + "</" + this.longitudeColumn + ">");
                fileOut.append("<" + this.altitudeColumn + ">" + waypoint.getAltitude() + "</" + this.altitudeColumn + ">");
                fileOut.append("<" + this.speedColumn + ">" + waypoint.getSpeed() + "</" + this.speedColumn + ">");
                fileOut.append("<" + this.distanceColumn + ">" + waypoint.getDistance() + "</" + this.distanceColumn + ">");
                fileOut.append("<" + this.flagColumn + ">" + waypoint.getFlag() + "</" + this.flagColumn + ">");
                fileOut.append("<" + this.heartRateColumn + ">" + waypoint.getHeartRate() + "</" + this.heartRateColumn + ">");
                fileOut.append("<" + this.durationColumn + ">" + waypoint.getDuration() + "</" + this.durationColumn + ">");
                fileOut.append("</" + this.entryTag + ">");
                waypointId++;
            }
            fileOut.append("</" + this.xmlRootName + ">");
            // Flush and close happen only on the success path; the catch block closes the writer
            // after a failure.
            fileOut.flush();
            fileOut.close();
        } catch (IOException e) {
            // A failed write closes the writer and deletes the partial file, so exportFiles, which
            // checks exists, does not return it.
            e.printStackTrace();
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            xmlFile.delete();
        }

    }

    /**
     * Every point is stored under the given workoutId whatever its own id holds, and no point is
     * skipped; returns false only for an empty list.
     */
    boolean insertWaypointsForWorkout(long workoutId, List<SportWaypoint> wayptList) {
        boolean result;
        if (wayptList.size() == 0) {
            result = false;
        } else {
            //生成sql，为了占位符，防止sql注入
            SQLiteStatement stat = this.database.compileStatement("INSERT INTO " + this.tableName + " (" +
                    "WorkoutID, Time, Latitude, Longitude, Altitude, Speed, Distance, WayptFlag, HeartRate, Duration" +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            this.database.beginTransaction();
            try {
            for (SportWaypoint waypt : wayptList) {
                stat.clearBindings();
                stat.bindLong(1, workoutId);
                stat.bindLong(2, waypt.getTime());
                stat.bindDouble(3, waypt.getLatitude());
                stat.bindDouble(4, waypt.getLongitude());
                stat.bindDouble(5, waypt.getAltitude());
                stat.bindLong(6, waypt.getSpeed());
                stat.bindLong(7, waypt.getDistance());
                stat.bindLong(8, waypt.getFlag());
                stat.bindLong(9, waypt.getHeartRate());
                stat.bindLong(10, waypt.getDuration());
                stat.execute();
            }
            this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
                stat.close();
            }
            result = true;
        }

        return result;
    }

    protected void onCreateIndex(SQLiteDatabase db) {
        // The index on WorkoutID serves readWaypoints and deleteForWorkout, which both filter by
        // that column.
        String indexSql = "CREATE INDEX " + this.tableName + "_INDEX ON " + this.tableName + " (WorkoutID);";
        db.execSQL(indexSql);
    }

    protected void onCreateTable(SQLiteDatabase db) {
        // Column order sets the cursor positions used in readWaypoint, with _id at 0 and WorkoutID
        // at 1.
        String tableSql = "create table SportWaypointInfo(_id integer primary key autoincrement, WorkoutID integer, " +
                "Time integer, Latitude double, Longitude double, Altitude double, Speed integer, Distance integer, WayptFlag integer, " +
                "HeartRate integer, Duration integer);";
        db.execSQL(tableSql);
    }

    void deleteForWorkout(long workoutId) {
        this.database.delete(this.tableName, "WorkoutID=" + Long.toString(workoutId), null);
    }

    protected void onDropTable(SQLiteDatabase db) {
        // 移除表格
        String dropSql = "DROP TABLE IF EXISTS " + this.tableName;
        db.execSQL(dropSql);
    }

    /**
     * Writes one file per workout that has points; num grows only when a file was written, so
     * names stay contiguous: workouts with 3, 0 and 5 points give SportWaypointInfo(0).xml and
     * SportWaypointInfo(1).xml.
     */
    ArrayList<File> exportFiles(ArrayList<Long> workoutIdList, File directory) {
        ArrayList<File> fileList = new ArrayList<>();
        int num = 0;
        Iterator iterator = workoutIdList.iterator();
        while (true) {
            // 判断是否还有下一个元素
            if (!iterator.hasNext()) {
                break;
            }

            Long workoutId = (Long) iterator.next();
            ArrayList<SportWaypoint> waypointList;
            // Only the read holds the lock on this table object; the file write below runs outside
            // it.
            synchronized (this) {
                waypointList = this.readWaypoints(workoutId);
            }
            if (!waypointList.isEmpty()) {
                String name = String.format("%s(%d).xml", this.xmlRootName, num);
                File f = new File(directory, name);
                this.writeXmlFile(waypointList, f);
                // writeXmlFile reports no result, so the file's existence is the success test,
                // relying on it deleting the file after an I/O error.
                if (f.exists()) {
                    fileList.add(f);
                    num++;
                }
            }
        }
        return fileList;
    }

    /**
     * Returns false only when no point was parsed; otherwise returns true whatever the insert
     * does. A parse or number error stops reading but keeps points already finished: if the third
     * entry has a bad number, the first two are still stored.
     */
    boolean importFile(File file, ArrayList<WorkoutSummary2> workouts) {
        ArrayList<SportWaypoint> waypointList = new ArrayList<>();
        FileInputStream inStream = null;
        try {
            // 文件读取
            inStream = new FileInputStream(file);
            // 流解析工具
            XmlPullParser parser = Xml.newPullParser();
            // 输入流设置
            parser.setInput(inStream, "utf-8");
            SportWaypoint entry = null;
            // 当前文本所属的字段编号，0 表示其他标签
            int field = 0;
            String workoutId = null;
            String timestamp = null;
            String latitude = null;
            String longitude = null;
            String altitude = null;
            String speed = null;
            String distance = null;
            String wptFlag = null;
            String heartRate = null;
            String duration = null;
            // Events are handled in file order; the field chosen at a start tag decides which
            // string the following text fills.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        switch (name) {
                            case "WaypointInfo":
                                // Each new entry resets all ten strings, so a value missing from
                                // this entry is not carried over from the previous one.
                                entry = new SportWaypoint();
                                field = 0;
                                workoutId = null;
                                timestamp = null;
                                latitude = null;
                                longitude = null;
                                altitude = null;
                                speed = null;
                                distance = null;
                                wptFlag = null;
                                heartRate = null;
                                duration = null;
                                break;
                            case "workout_id":
                                field = 1;
                                break;
                            case "time":
                                field = 2;
                                break;
                            case "latitude":
                                field = 3;
                                break;
                            case "longitude":
                                field = 4;
                                break;
                            case "altitude":
                                field = 5;
                                break;
                            case "speed":
                                field = 6;
                                break;
                            case "distance":
                                field = 7;
                                break;
                            case "flag":
                                field = 8;
                                break;
                            case "heart_rate":
                                field = 9;
                                break;
                            case "duration":
                                field = 10;
                                break;
                            default:
                                // Version, the root and unknown tags set field 0, so their text is
                                // dropped.
                                field = 0;
                                break;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        // A malformed number throws NumberFormatException here, caught below like
                        // a parse error.
                        if (name.equals("WaypointInfo") && entry != null) {
                            if (workoutId != null) {
                                entry.setWorkoutId(Long.parseLong(workoutId, 10));
                            }
                            if (timestamp != null) {
                                entry.setTime(Long.parseLong(timestamp, 10));
                            }
                            if (latitude != null) {
                                entry.setLatitude(Double.parseDouble(latitude));
                            }
                            if (longitude != null) {
                                entry.setLongitude(Double.parseDouble(longitude));
                            }
                            if (altitude != null) {
                                entry.setAltitude(Double.parseDouble(altitude));
                            }
                            if (speed != null) {
                                entry.setSpeed(Long.parseLong(speed, 10));
                            }
                            if (distance != null) {
                                entry.setDistance(Long.parseLong(distance, 10));
                            }
                            if (wptFlag != null) {
                                entry.setFlag(Long.parseLong(wptFlag, 10));
                            }
                            if (heartRate != null) {
                                entry.setHeartRate(Integer.parseInt(heartRate, 10));
                            }
                            if (duration != null) {
                                entry.setDuration(Long.parseLong(duration, 10));
                            }
                            waypointList.add(entry);
                        }
                        break;
                    // field is not reset at an end tag, so text between a field's end tag and the
                    // next start tag would replace that field's value; files from writeXmlFile
                    // have no such text.
                    case XmlPullParser.TEXT:
                        String text = parser.getText();
                        if (field == 1) {
                            workoutId = text;
                        }
                        if (field == 2) {
                            timestamp = text;
                        }
                        if (field == 3) {
                            latitude = text;
                        }
                        if (field == 4) {
                            longitude = text;
                        }
                        if (field == 5) {
                            altitude = text;
                        }
                        if (field == 6) {
                            speed = text;
                        }
                        if (field == 7) {
                            distance = text;
                        }
                        if (field == 8) {
                            wptFlag = text;
                        }
                        if (field == 9) {
                            heartRate = text;
                        }
                        if (field == 10) {
                            duration = text;
                        }
                        break;
                }
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (waypointList.size() == 0) {
            return false;
        }

        Iterator iter = waypointList.iterator();

        while (iter.hasNext()) {
            SportWaypoint wayptTemp = (SportWaypoint) iter.next();
            // findWorkoutIdByMinPace looks up a replacement id from the exported id and the
            // workouts list; a result of 0 keeps the exported id.
            long workoutId = this.findWorkoutIdByMinPace(wayptTemp.getWorkoutId(), workouts);
            if (workoutId != 0L) {
                wayptTemp.setWorkoutId(workoutId);
            }
        }

        // The insert's result is ignored; a point whose id is still 0 is skipped inside
        // insertWaypoints.
        this.insertWaypoints(waypointList);
        return true;
    }

    protected boolean isBackupFile(File file) {
        boolean bool;
        // The length check keeps substring from throwing on short names; "Sport.xml" is false,
        // while "sportwaypointinfo(3).XML" matches because the prefix comparison ignores case.
        if (file.getName().length() < this.xmlRootName.length()) {
            bool = false;
        } else {
            bool = file.getName().substring(0, this.xmlRootName.length()).equalsIgnoreCase(this.xmlRootName);
        }
        return bool;
    }

    /**
     * Points come back ordered by Time ascending, so exported files list them chronologically; a
     * workout with no points yields an empty list, which exportFiles skips.
     */
    ArrayList<SportWaypoint> readWaypoints(long workoutId) {
        ArrayList<SportWaypoint> waypointList = new ArrayList<>();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(this.tableName);
        queryBuilder.appendWhere("WorkoutID = " + workoutId);
        Cursor cursor = queryBuilder.query(this.database, null, null, null, null, null, "Time ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            waypointList.add(this.readWaypoint(cursor));
            cursor.moveToNext();
        }
        // 关闭游标释放内存
        cursor.close();
        return waypointList;
    }
}
