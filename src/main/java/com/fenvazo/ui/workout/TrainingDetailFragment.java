/*
 * Shows one training day as a scrolling list of header and item rows, and lets its host recolor it
 * for day mode and mark the current step. newInstance stores the training id, date and flags as
 * arguments, and onCreate reads them back, with saved state taking precedence. onActivityCreated
 * installs a TrainingListAdapter and starts loader 702, whose TrainingListLoader result arrives in
 * onLoadFinished and is pushed into the adapter. After that, setDayMode and highlightPosition
 * update the adapter, and they change the ListView itself only while the resumed flag is set by
 * onResume and cleared by onPause.
 */
package com.fenvazo.ui.workout;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.branotix.fenvazo.R;

import app.util.AppUtils2;

import java.util.List;

public class TrainingDetailFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<TrainingListBuilder.ListItem>> {

    private static final String TAG = TrainingDetailFragment.class.getSimpleName();
    
	/**
	 * These fields are filled from arguments or saved state and are the inputs handed to the
	 * loader in onActivityCreated.
	 */
	private long trainingId;
	private boolean dayMode;
	/**
	 * When true, highlightPosition returns at once and onLoadFinished disables the adapter's
	 * highlight.
	 */
	private boolean noFocus = false;
	
	/**
	 * These start at -1 but are overwritten by onCreate whenever arguments exist.
	 */
	private int year = -1;
	private int month = -1;
	private int day = -1;
	
	/**
	 * The keys written here are the same ones onCreate and onSaveInstanceState use, so renaming
	 * one means renaming all three.
	 */
	public static TrainingDetailFragment newInstance(long trainingInfoId, int year, int month, int dayOfMonth, boolean dayMode, boolean noFocus) {

		TrainingDetailFragment f = new TrainingDetailFragment();
		
		Bundle args = new Bundle();		
		
		args.putLong("m_trainingInfoId", trainingInfoId);		
		args.putBoolean("m_dayMode", dayMode);
		args.putBoolean("m_noFocus", noFocus);
		args.putInt("m_year", year);
		args.putInt("m_month", month);
		args.putInt("m_day", dayOfMonth);
		
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			trainingId = args.getLong("m_trainingInfoId");
			dayMode = args.getBoolean("m_dayMode");
			noFocus = args.getBoolean("m_noFocus");
			
			year = args.getInt("m_year");
			month = args.getInt("m_month");
			day = args.getInt("m_day");
		}

		// Saved state is read after the arguments, so values saved before recreation override
		// those the instance was created with.
		if (savedInstanceState != null) {
			trainingId = savedInstanceState.getLong("m_trainingInfoId");
			dayMode = savedInstanceState.getBoolean("m_dayMode");
			noFocus = savedInstanceState.getBoolean("m_noFocus");

			year = savedInstanceState.getInt("m_year");
			month = savedInstanceState.getInt("m_month");
			day = savedInstanceState.getInt("m_day");
		}
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Created in onActivityCreated and null before that, which is why setDayMode checks it before
	 * use.
	 */
	TrainingListAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		adapter = new TrainingListAdapter(getActivity());
		setListAdapter(adapter);
		// The progress indicator stays up until onLoadFinished reveals the list.
		setListShown(false);						
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			 getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}
		
		// The divider and the selector both have zero alpha, so rows show no separator line or
		// press highlight, although the 1-pixel divider height still leaves a gap.
		getListView().setDivider(new ColorDrawable(Color.parseColor("#00D0D0D0")));
		getListView().setDividerHeight(1);
		getListView().setSelector(new ColorDrawable(Color.parseColor("#00ffffff")));
		
		Bundle args = new Bundle();
		args.putLong("trainingID", trainingId);	
		args.putInt("m_year", year);
		args.putInt("m_month", month);
		args.putInt("m_day", day);
		
		// Loader 702 lives in the activity's loader manager, so one may survive from an earlier
		// instance of this fragment. restartLoader replaces it so the new args and this callback
		// take effect, while initLoader creates it the first time.
		if (getActivity().getSupportLoaderManager().getLoader(702) == null) {
			getActivity().getSupportLoaderManager().initLoader(702, args, this);
		} else {
			getActivity().getSupportLoaderManager().restartLoader(702, args, this);
		}	
		
		setListShown(false);
		
		// This is the same background choice setDayMode makes: white in day mode, black otherwise.
		if (dayMode) {
			getListView().setBackground(new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getListView().setBackground(new ColorDrawable(Color.parseColor("#000000")));
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}		
	
	@Override
	public void onDestroyView() {
		// Loader 702 is handed to AppUtils2 for destruction before the view goes away, pairing
		// with its creation in onActivityCreated.
		AppUtils2.destroyLoader(getActivity(), 702);
		    	
		super.onDestroyView();
	}	

	/**
	 * True between onResume and onPause; setDayMode and highlightPosition touch the ListView only
	 * while it is set.
	 */
	private boolean resumed;
	
	@Override
	public void onPause() {
		
		this.resumed = false;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		
		this.resumed = true;
		super.onResume();
	}	
	
	/**
	 * Called to ask the fragment to save its current dynamic state, so it
	 * can later be reconstructed in a new instance of its process is
	 * restarted.  If a new instance of the fragment later needs to be
	 * created, the data you place in the Bundle here will be available
	 * in the Bundle given to {@link #onCreate(Bundle)},
	 * {@link #onCreateView}, and {@link #onActivityCreated(Bundle)}.
	 * 
	 * <p>This corresponds to {@link Activity#onSaveInstanceState(Bundle)
	 * Activity.onSaveInstanceState(Bundle)} and most of the discussion there
	 * applies here as well.  Note however: <em>this method may be called
	 * at any time before {@link #onDestroy()}</em>.	There are many situations
	 * where a fragment may be mostly torn down (such as when placed on the
	 * back stack with no UI showing), but its state will not be saved until
	 * its owning activity actually needs to save its state.
	 * 
	 * @param outState Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the same keys that onCreate reads back.
		outState.putLong("m_trainingInfoId", trainingId);
		outState.putBoolean("m_dayMode", dayMode);
		outState.putBoolean("m_noFocus", noFocus);
		
		outState.putInt("m_year", year);
		outState.putInt("m_month", month);
		outState.putInt("m_day", day);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Renders TrainingListBuilder.ListItem rows, inflating a header or an item layout by each
	 * item's type. The dimmed, highlightIndex and highlightDisabled settings affect only colors,
	 * and each setter calls notifyDataSetChanged so visible rows are redrawn.
	 */
	public static class TrainingListAdapter extends ArrayAdapter<TrainingListBuilder.ListItem> {

		private final LayoutInflater inflater;
		private boolean dimmed;
		private int highlightIndex = 0;
		private boolean highlightDisabled = false;
		
		public TrainingListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Replaces the contents; a null list leaves the adapter empty.
		 */
		public void setItems(List<TrainingListBuilder.ListItem> items) {
			clear();
			if (items != null) {
				addAll(items);
			}
		}		
		
		public void setDimmed(boolean dimmed) {
			this.dimmed = dimmed;
			notifyDataSetChanged();
		}
		
		/**
		 * highlightIndex counts item rows, not list rows, and getView adds 2 for the header rows.
		 * 65535 is turned into getCount()-3: with 10 rows the index becomes 7, and getView
		 * highlights list row 9, the last one.
		 */
		public void setHighlightIndex(int position) {
			if (position == 65535) {
				position = this.getCount()-3;
			}
			highlightIndex = position;
			this.notifyDataSetChanged();
		}
		
		public void setHighlightDisabled(boolean disabled) {
			highlightDisabled = disabled;
			this.notifyDataSetChanged();
		}
			
		@Override
		public int getCount() {
			return super.getCount();
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			// Converts the item index to a list position, because buildDetailItems puts two header
			// rows before any items, so index 0 lands on position 2. A value of -1 matches no
			// position, which turns highlighting off.
			int highlightRows = highlightDisabled?-1:highlightIndex+2;
			TrainingListBuilder.ListItem itemView = getItem(position);
			
			// The adapter reports a single view type, so a recycled view may hold either layout.
			// The Integer tag records which layout it holds, and a mismatch forces a fresh
			// inflation.
			if (convertView == null) {
				if (itemView.type == TrainingListBuilder.HEADER_TYPE) {
					convertView = inflater.inflate(R.layout.training_detail_header_view, parent, false);
				} else if (itemView.type == TrainingListBuilder.ITEM_TYPE) {
					convertView = inflater.inflate(R.layout.training_detail_list_view, parent, false);
				}
				convertView.setTag(new Integer(itemView.type));
			} else {
				Integer tag = (Integer)convertView.getTag();
				if (tag == null || tag.intValue() != itemView.type) {
					if (itemView.type == TrainingListBuilder.HEADER_TYPE) {
						convertView = inflater.inflate(R.layout.training_detail_header_view, parent, false);
					} else if (itemView.type == TrainingListBuilder.ITEM_TYPE) {
						convertView = inflater.inflate(R.layout.training_detail_list_view, parent, false);
					}				
				}
			}
			// Dimmed rows use dark gray text and other rows white, and the highlighted item row is
			// drawn in blue over both.
			if (itemView.type == TrainingListBuilder.HEADER_TYPE) {
				TextView textView = (TextView)convertView.findViewById(R.id.training_info_header);
				textView.setText(itemView.text);
				textView.setTextColor(dimmed?Color.parseColor("#4F4F4F"):Color.parseColor("#FFFFFF"));
			} else if (itemView.type == TrainingListBuilder.ITEM_TYPE) {
				
				TextView positionView = (TextView)convertView.findViewById(R.id.position_view);
				// itemView.position is the 0-based item index shown 1-based, so 0 appears as "1.".
				positionView.setText(String.format("%d.", (itemView.position + 1)));
				positionView.setTextColor(dimmed?Color.parseColor("#4F4F4F"):Color.parseColor("#FFFFFF"));
				
				TextView textView = (TextView)convertView.findViewById(R.id.training_info_list_view);
				textView.setText(itemView.text);
				textView.setTextColor(dimmed?Color.parseColor("#4F4F4F"):Color.parseColor("#FFFFFF"));
				
				if (position == highlightRows) {
					textView.setTextColor(Color.parseColor("#3F48CC"));
					positionView.setTextColor(Color.parseColor("#3F48CC"));
				}
			}
			return convertView;
		}
	}
	
	@Override
	public Loader<List<TrainingListBuilder.ListItem>> onCreateLoader(int id, Bundle args) {
		
		// Reads the bundle built in onActivityCreated, where the id key is trainingID rather than
		// the m_trainingInfoId key used for fragment arguments.
		long trainingId = args.getLong("trainingID");
				
		int year = args.getInt("m_year");
		int month = args.getInt("m_month");
		int day = args.getInt("m_day");
		
		return new TrainingListLoader(getActivity(), trainingId, year, month, day);
	}

	@Override
	public void onLoadFinished(Loader<List<TrainingListBuilder.ListItem>> loader, List<TrainingListBuilder.ListItem> data) {
		
		// A null result, or one arriving after the view is gone, is dropped and leaves the list
		// hidden.
		if (data == null || getView() == null) {
			return;
		}
		
		adapter.setItems(data);
		// Dimming follows dayMode and highlighting is disabled when noFocus is set, and both are
		// reapplied on every load.
		adapter.setDimmed(dayMode);
		adapter.setHighlightDisabled(noFocus);
		
		// The list should now be shown.
		if (isResumed()) {
			// The list animates in only when the fragment is resumed and otherwise appears
			// immediately.
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<TrainingListBuilder.ListItem>> loader) {

	}

	
	/**
	 * Safe to call before the view exists. The field is stored for onActivityCreated and
	 * onLoadFinished to use, the background changes only while resumed, and the adapter is dimmed
	 * if it has been created.
	 */
	public void setDayMode(boolean dayMode) {
		this.dayMode = dayMode;
		
		if (resumed) {
			if (dayMode) {
				getListView().setBackground(new ColorDrawable(Color.parseColor("#FFFFFF")));
			} else {
				getListView().setBackground(new ColorDrawable(Color.parseColor("#000000")));
			}
		}
		
		TrainingListAdapter adapter = this.adapter;
		if (adapter != null) {
			adapter.setDimmed(dayMode);
		}		
	}
	
	/**
	 * While resumed, the list scrolls so the step sits at the top, for example position 0 scrolls
	 * to list row 2. The adapter then receives the raw position and applies its own offset.
	 */
	public void highlightPosition(int position) {
		
		if (noFocus) {
			return;
		}
		
		if (resumed) {
			
			// Offset by the two header rows
			int scrollPosition;
			// 65535 scrolls to getCount()-3 instead of applying the +2 offset.
			if (position == 65535) {
				scrollPosition = adapter.getCount()-3;
			} else {
				scrollPosition = position + 2;
			}
			
			getListView().smoothScrollToPositionFromTop(scrollPosition, 0);
		}
				
		TrainingListAdapter adapter = this.adapter;
		if (adapter != null) {
			adapter.setHighlightIndex(position);
		}
	}
}
