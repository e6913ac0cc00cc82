/*
 * Keeps the cached files of each workout as rows keyed by SportID and Name, and uses the database
 * handle, table name and id helper that WorkoutChildTable supplies. update replaces a same-named
 * item, and findBySportId reads the items back in row order.
 */
package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The SportCacheInfo table: the files kept for a workout (name, size and path), as CacheItems.
 */
class SportCacheTable extends WorkoutChildTable {
    SportCacheTable(SQLiteDatabase database) {
        super(database, "SportCacheInfo");
    }

    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table SportCacheInfo(_id integer primary key autoincrement, SportID integer, Name text, Size integer, Path text);");
    }

    /** Saves the item for the workout, replacing one of the same name. */
    boolean update(long sportId, CacheItem item) {
        // The delete runs first so that at most one row remains per workout and name. If the
        // insert then fails, the old row is already gone and false is returned.
        database.delete(table, "SportID=? AND Name=?", new String[] { String.valueOf(sportId), item.getName() });
        ContentValues v = new ContentValues();
        v.put("SportID", sportId);
        v.put("Name", item.getName());
        v.put("Size", item.getSize());
        v.put("Path", item.getPath());
        if (database.insert(table, null, v) == -1) return false;
        // The timestamp is set to the workout id, matching what findBySportId does for the items
        // it reads.
        item.setTimestamp(sportId);
        return true;
    }

    ArrayList<CacheItem> findBySportId(long sportId) {
        ArrayList<CacheItem> list = new ArrayList<>();
        // The columns come in the order Name, Size, Path, which is what the indices 0 to 2 below
        // read. Sorting by _id gives insertion order, so a replaced item moves to the end because
        // it is re-inserted with a new id.
        Cursor c = database.query(table, new String[] { "Name", "Size", "Path" }, "SportID=?", id(sportId), null, null, "_id ASC");
        while (c.moveToNext()) {
            CacheItem item = new CacheItem();
            item.setName(c.getString(0));
            item.setSize(c.getLong(1));
            item.setPath(c.getString(2));
            item.setTimestamp(sportId);
            list.add(item);
        }
        c.close();
        return list;
    }
}
