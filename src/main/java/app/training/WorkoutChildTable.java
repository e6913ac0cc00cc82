package app.training;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * A table whose rows belong to a workout through SportID, with its backup file of the rows of
 * some workouts.
 */
abstract class WorkoutChildTable extends TableHelper {
    protected final SQLiteDatabase database;
    protected final String table;

    WorkoutChildTable(SQLiteDatabase database, String table) {
        this.database = database;
        this.table = table;
    }

    protected abstract void createTable(SQLiteDatabase db);

    protected void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX " + table + "_INDEX ON " + table + " (SportID);");
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    protected static String[] id(long sportId) {
        return new String[] { String.valueOf(sportId) };
    }

    void deleteBySportId(long sportId) {
        database.delete(table, "SportID=?", id(sportId));
    }

    ArrayList<File> exportToXml(ArrayList<Long> sportIds, File dir) {
        return XmlRows.write(dir, table, null, XmlRows.query(database, table,
                "SportID IN (" + XmlRows.marks(sportIds.size()) + ")", XmlRows.args(sportIds)));
    }

    boolean isTargetFile(File file) {
        return XmlRows.isFileOf(file, table);
    }

    /** Inserts the rows of the file under the new ids of their workouts (rows of unknown workouts are skipped). */
    boolean importFromXml(File file, ArrayList<WorkoutSummary2> workouts) {
        ArrayList<ContentValues> rows = XmlRows.read(file, table, null);
        if (rows == null) return false;
        for (ContentValues v : rows) {
            long sportId = findWorkoutIdByMinPace(v.getAsLong("SportID"), workouts);
            if (sportId == 0) continue;
            v.remove("_id");
            v.put("SportID", sportId);
            database.insert(table, null, v);
        }
        return true;
    }
}
