/*
 * Shows one training plan's summary as a list. newInstance stores the plan id in the arguments,
 * and onCreate reads it back. onActivityCreated builds the adapter, hides the list and starts or
 * restarts loader 701 with that id. The loader's result reaches onLoadFinished, which hands it to
 * SummaryAdapter.setItems and reveals the list. SummaryAdapter picks a row layout by item type and
 * fills the icon, title and value. onDestroyView passes loader 701 to AppUtils2.destroyLoader.
 */
package app.summary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import app.util.AppUtils2;

import com.branotix.fenvazo.R;

import java.util.List;

public class SummaryFragment
        extends ListFragment
        implements LoaderCallbacks<List<SummaryItem>> {

    private static final String TAG = SummaryFragment.class.getSimpleName();
    private boolean resumed;
    private long planId;
    SummaryAdapter adapter;
    /**
     * The "trainingPlanID" key is shared by the arguments, the saved state and the loader bundle,
     * so it must match in all four places that read or write it.
     */
    public static SummaryFragment newInstance(long pid) {
        SummaryFragment fragment = new SummaryFragment();

        Bundle args = new Bundle();
        args.putLong("trainingPlanID",pid);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle b = getArguments();
        if(b!=null){
            planId = b.getLong("trainingPlanID");

        }

        // Saved state is read after the arguments, so on recreation the value written by
        // onSaveInstanceState wins over the argument.
        if(savedInstanceState != null){
            planId = savedInstanceState.getLong("trainingPlanID");
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("trainingPlanID", planId);
    }

    /**
     * getView inflates its own layouts and never calls super.getView, so the simple_list_item_2
     * layout given to the constructor is not used for list rows.
     */
    public static class SummaryAdapter extends ArrayAdapter<SummaryItem> {

        private final LayoutInflater inflater;

        public SummaryAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Looks up the resource id at this index in a typed array resource and recycles the array
         * before returning. An index past the end falls back to 0.
         */
        public int getIconResourceId(int index){
            TypedArray icons = getContext().getResources().obtainTypedArray(2130837589);

            int resId = icons.getResourceId(index,0);
            icons.recycle();
            return resId;
        }

        /**
         * A null list leaves the adapter empty instead of failing in addAll.
         */
        public void setItems(List<SummaryItem> items) {
            clear();

            if (items != null) {
                addAll(items);
            }
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            SummaryItem item = getItem(position);

            // Each inflated row is tagged with the item type it was built for. A recycled row is
            // kept only when its tag matches the current item's type; otherwise a new layout is
            // inflated. For example, a recycled header row offered for a TYPE_DELTA item is
            // replaced.
            if (convertView == null) {
                if(item.type == SummaryItem.TYPE_STAT){
                    convertView = inflater.inflate(2131427723, parent, false);

                }else if(item.type == SummaryItem.TYPE_DELTA){
                    convertView = inflater.inflate(2131427724,parent,false);
                }else if(item.type == SummaryItem.TYPE_HEADER){
                    convertView = inflater.inflate(2131427722,parent,false);
                }
                convertView.setTag(item.type);

            }else{
                int tagValue = (Integer)convertView.getTag();
                if(tagValue != item.type){
                    if(item.type == SummaryItem.TYPE_STAT){
                        convertView = inflater.inflate(2131427723, parent, false);

                    }else if(item.type == SummaryItem.TYPE_DELTA){
                        convertView = inflater.inflate(2131427724,parent,false);
                    }else if(item.type == SummaryItem.TYPE_HEADER){
                        convertView = inflater.inflate(2131427722,parent,false);
                    }
                    convertView.setTag(item.type);
                }
            }

            // All three row layouts are read for the icon, first and summary views, so each layout
            // must contain those ids.
            ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
            imageView.setImageResource(getIconResourceId(item.iconIndex));

            TextView title = (TextView) convertView.findViewById(R.id.first);
            title.setText(item.title);

            TextView summary = (TextView) convertView.findViewById(R.id.summary);
            if(item.type == SummaryItem.TYPE_STAT){
                TextView secondLine = (TextView)convertView.findViewById(R.id.second);
                secondLine.setText(item.subtitle);
                // INVISIBLE rather than GONE keeps the second line's space, so rows with an empty
                // subtitle keep the same height.
                int textVisibility = item.subtitle.length()>0 ? View.VISIBLE : View.INVISIBLE;
                secondLine.setVisibility(textVisibility);

            }else if(item.type == SummaryItem.TYPE_DELTA){
                ImageView image = (ImageView) convertView.findViewById(R.id.up_down);
                // With no value, a fixed string is shown and the arrow is hidden. The early return
                // stops valueText from overwriting that string.
                if(item.value == SummaryItem.NO_VALUE){
                    summary.setText(getContext().getString(2131559010));
                    image.setVisibility(View.INVISIBLE);
                    return convertView;
                }else if(item.value != 0){
                    image.setVisibility(View.VISIBLE);
                    // The sign of the value picks the arrow drawable. A value of exactly zero
                    // hides the arrow.
                    image.setImageResource(item.value < 0 ?  2131165283 : 2131165286);
                }else{
                    image.setVisibility(View.INVISIBLE);
                }

            }else if(item.type == SummaryItem.TYPE_HEADER){
                //nothing to do
            }else{
                // Item types other than the three known ones return without setting the summary
                // text.
                return convertView;
            }
            summary.setText(item.valueText);


            return convertView;
        }

        /**
         * Every row, headers included, reports itself as enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

    }




    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    /**
     * The plan id comes from the bundle passed to initLoader or restartLoader, not from the planId
     * field.
     */
    @Override
    public Loader<List<SummaryItem>> onCreateLoader(int id, Bundle args) {
        long planId = args.getLong("trainingPlanID");

        return new SummaryLoader(
                getActivity(),
                planId);
    }

    /**
     * The list was hidden in onActivityCreated. It fades in when the fragment is resumed and
     * appears without animation otherwise.
     */
    @Override
    public void onLoadFinished(Loader<List<SummaryItem>> loader, List<SummaryItem> items) {
        adapter.setItems(items);
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<SummaryItem>> loader) {

    }
    /**
     * The adapter must exist before the loader starts, because onLoadFinished writes into it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        adapter = new SummaryAdapter(getActivity());
        setListAdapter(adapter);
        setListShown(false);
        int apiLevel = Build.VERSION.SDK_INT;
        if(apiLevel < 5){
            getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }

        // The selector is a fully transparent color, so pressed rows show no highlight.
        getListView().setDivider(new ColorDrawable(Color.parseColor("#D0D0D0")));
        getListView().setDividerHeight(1);
        getListView().setSelector(new ColorDrawable(Color.parseColor("#00ffffff")));
        setListShown(false);

        if(apiLevel < 5){
            getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("trainingPlanID",planId);

        // The loader manager belongs to the activity, so a loader 701 may already exist from an
        // earlier view. In that case restartLoader forces a fresh load with the current plan id
        // instead of reusing the old result.
        if(getActivity().getSupportLoaderManager().getLoader(701)==null){
            getActivity().getSupportLoaderManager().initLoader(701,bundle,this);
        }else{
            getActivity().getSupportLoaderManager().restartLoader(701,bundle,this);
        }

        getListView().setDivider(new ColorDrawable(Color.parseColor("#D0D0D0")));
        getListView().setDividerHeight(1);
        getListView().setSelector(new ColorDrawable(Color.parseColor("#00ffffff")));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void onDestroyView() {
        AppUtils2.destroyLoader(getActivity(),701);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // resumed is set false here and true in onResume. onLoadFinished checks the framework's
        // isResumed() instead.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();

    }

}
