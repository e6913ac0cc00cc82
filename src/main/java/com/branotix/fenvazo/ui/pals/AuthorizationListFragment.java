/*
 * Lists the user's friends with one checkbox per row and lets the user ask to flip a friend's
 * authorization. A FriendListLoader, run under the activity's loader manager with id 807, fills
 * the AuthorizationAdapter. Tapping a checkbox finds the entry by the row position stored in the
 * checkbox tag and opens an AccountDialogFragment with the friend id and the opposite action. When
 * the dialog reports back through onResult, reload hides the list and restarts the same loader,
 * and onLoadFinished refills and shows it.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import app.club.FriendListLoader;
import app.fitness.FriendEntry;
import logging.Logger;
import com.branotix.fenvazo.R;

/**
 * Serves both as the loader callback for the friend list and as the result listener for the
 * authorize dialog, so a dialog result leads straight back into a reload.
 */
public class AuthorizationListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<FriendEntry>>, AccountDialogFragment.ResultListener {
    private static final String logTag = AuthorizationListFragment.class.getSimpleName();

    AuthorizationAdapter adapter;

    /**
     * Passes the friend id and the action to the dialog as two strings, in that order. The tag
     * lookup in the child fragment manager means a second tap while the dialog is still attached
     * opens nothing new.
     */
    private void showAuthorizeDialog(String uid, int action) {
        String tag = "DIALOG_REQUEST_AUTHORIZE";

        String[] params = new String[2];
        params[0] = String.valueOf(uid);    // person uid
        params[1] = String.valueOf(action);

        FragmentManager manager = getChildFragmentManager();
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev == null) {
            AccountDialogFragment.newInstance(AccountDialogFragment.CMD_REQUEST_AUTHORIZE, params).show(manager, tag);
        }
    }

    public static AuthorizationListFragment newInstance() {
        AuthorizationListFragment fragment = new AuthorizationListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        View.OnClickListener clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the row position set in getView. Rows are recycled, so the tag is
                // rewritten on every bind and matches the row on screen.
                Integer position = (Integer)view.getTag();

                // Finds the entry by that position in the list FriendEntry.loadList returns, not
                // in the adapter's items.
                FriendEntry entry = (FriendEntry) FriendEntry.loadList(getContext()).get(position);
                // The action follows bit 0 of status, the same bit the checkbox shows.
                int action = (entry.status & 1) == 1 ? 0 : 1;      // toggle the current state

                showAuthorizeDialog(entry.id, action);
            }
        };
        // The same handler goes to every row's checkbox, and it tells rows apart only through the
        // tag.
        adapter = new AuthorizationAdapter(getActivity(), clickHandler);
        setListAdapter(adapter);
        // Keeps the list hidden behind the progress view until onLoadFinished shows it.
        setListShown(false);

        // explicitly set some properties of the list
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        getListView().setSelector(2131165712);

        // initialize loader
        Bundle bundle = new Bundle();
        // initLoader reuses a loader already registered under 807 with the activity, so a
        // recreated fragment reattaches to it instead of starting a new load. onCreateLoader never
        // reads the empty bundle.
        getActivity().getSupportLoaderManager().initLoader(807, bundle, this);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Ignores id and args; every load is a new FriendListLoader bound to the host activity.
     */
    public Loader<ArrayList<FriendEntry>> onCreateLoader(int id, Bundle args) {
        return new FriendListLoader(getActivity());
    }

    public void onLoadFinished(Loader<ArrayList<FriendEntry>> loader, ArrayList<FriendEntry> data) {
        Logger.info(logTag, "onLoadFinished ");
        adapter.setItems(data);
        // Animates the list in only while resumed; before that it is shown without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
     }

    public void onLoaderReset(Loader<ArrayList<FriendEntry>> loader) {
        // Empties the adapter so no rows keep showing data from the reset loader.
        adapter.setItems(null);
    }

    /**
     * Hides the list and restarts loader 807, so any earlier result is replaced. The null args are
     * fine because onCreateLoader does not read them.
     */
    public void reload() {
        Logger.info(logTag, "reload ");
        setListShown(false);

        getActivity().getSupportLoaderManager().restartLoader(807, null, this);
    }

    @Override
    public void onResult(int requestCode, int resultCode, Object data) {
        // resultCode and data are not checked, so any result for the authorize request reloads the
        // list.
        if (requestCode == AccountDialogFragment.CMD_REQUEST_AUTHORIZE) {
            reload();
        }
    }

    //-------------------------------
    // Inner Class
    //-------------------------------
    static public class AuthorizationAdapter extends ArrayAdapter<FriendEntry> {
        private View.OnClickListener clickListener = null;
        private final LayoutInflater inflater;

        public AuthorizationAdapter(Context context, View.OnClickListener listener) {
            super(context, 2131427626);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            clickListener = listener;
        }

        /**
         * Replaces the contents by clearing first and then adding. Null leaves the adapter empty,
         * which onLoaderReset relies on.
         */
        public void setItems(ArrayList<FriendEntry> data) {
            clear();
            if (data != null) {
				addAll(data);
			}
        }

        public int getCount() {
            return super.getCount();
        }

        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        /**
         * Reuses convertView when one is given, so every field on the row, including the checkbox
         * tag and listener, is set again on each call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendEntry rec = getItem(position);

            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(2131427626, parent, false);
            }

            ImageView star = (ImageView)view.findViewById(R.id.starImage);
            // The star is hidden on every row.
            star.setVisibility(View.GONE);

            TextView textView = (TextView)view.findViewById(R.id.friendNameLabel);
            textView.setText(rec.name);

            CheckBox checkBox  = (CheckBox)view.findViewById(R.id.authorizeChkBox);
            // Checked exactly when bit 0 of status is 1, the same test the click handler uses to
            // pick the action.
            checkBox.setChecked((rec.status & 1) == 1 ? true : false);
            checkBox.setTag(position);
            checkBox.setOnClickListener(clickListener);

            return view;
        }
    }

}
