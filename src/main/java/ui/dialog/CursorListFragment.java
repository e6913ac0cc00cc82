/*
 * List fragment registered as cursor loader callbacks, but onCreateLoader returns null and the
 * finish and reset callbacks do nothing, so no cursor reaches the list through them.
 */
package ui.dialog;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

public class CursorListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    static final String[] PROJECTION = new String[] { "_id", "title" };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public static int loaderId = 1113;

}
