/*
 * Shows a month as a seven-column grid: one header row of weekday names, then six week rows that
 * start on the Sunday on or before the 1st. setDisplayDate normalizes the shown month and computes
 * the grid start. When the month changes, it posts a load to a per-fragment worker thread, which
 * builds 31-entry event and task flag arrays from DataManager records up to today. Results are
 * published through the main handler, and DayAdapter then rebinds the cells: it colors event days,
 * shows task markers and highlights the selected and current day. Cell clicks, month navigation
 * and the picker dialog report back through DateSelectListener.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.training.DataManager;
import app.training.DayRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import util.NetworkUtils;

/**
 * Holds the month state shared by the adapter and the loader. The loaders read displayDate and
 * todayDate on the worker thread, while the flag arrays are written and read only on the main
 * thread.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MonthViewFragment extends Fragment implements View.OnClickListener, View.OnLayoutChangeListener {

	// Header labels indexed by grid position 0 to 6, Sunday first, to match the DAY_OF_WEEK offset
	// used for gridStartDate.
	private static final String[] DAY_NAMES = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	private static final String TAG = MonthViewFragment.class.getSimpleName();
	private TextView titleView;
	private ImageView prevButton;
	private ImageView nextButton;
	// Read from the unit setting in onCreateView. The value 3 switches cells to literal colors
	// instead of resource colors.
	private int themeStyle;

	// onDateClicked receives the date of a tapped in-month cell. onDateChanged receives
	// displayDate, the 1st of the month, after prev, next or the picker changes the month.
	// onTitleClicked fires when the title is tapped.
	static public interface DateSelectListener {
		public void onDateClicked(Date date);
		public void onDateChanged(Date date);
		public void onTitleClicked();
	}

	// Month picker whose fragment reference is set by setCalendar. MonthViewFragment.onCreate sets
	// it again when it finds the dialog under the "MonthPicker" tag after recreation.
	static public class MonthPickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

		private NumberPicker yearPicker;
		private NumberPicker monthPicker;
		private MonthViewFragment fragment;

		void setCalendar(MonthViewFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			yearPicker.clearFocus();
			monthPicker.clearFocus();
			GregorianCalendar cal = new GregorianCalendar();
			// The day is pinned to 1 so that the month change cannot roll over: on the 31st,
			// choosing month 2 would otherwise resolve to early March. The picker month is
			// 1-based, so a picker value of 3 becomes Calendar month 2, which is March.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.YEAR, yearPicker.getValue());
			cal.set(Calendar.MONTH, monthPicker.getValue() - 1);
			// With reload false, data is reloaded only when the chosen month differs from the one
			// shown.
			fragment.setDisplayDate(cal.getTime(), false);
			fragment.notifyDateChanged();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putInt("dispYear", (int) yearPicker.getValue());
			outState.putInt("dispMonth", (int) monthPicker.getValue());
		}
	}

	// Adapter for 49 cells: positions 0 to 6 are weekday headers, and 7 to 48 are six weeks of
	// days counted from gridStartDate. Each cell's Button carries its Date, or null, as its tag,
	// and click handling, styling and the task marker all read that tag.
	private class DayAdapter extends BaseAdapter implements View.OnClickListener {

		private final String TAG = DayAdapter.class.getName();
		/**
		 * Set after the first measured getView, so fitTextSize runs once and every cell shares the
		 * two sizes.
		 */
		private boolean textSizeMeasured = false;
		private int headerTextSize;
		private int numberTextSize;

		/**
		 * Shrinks from the button's current pixel size one step at a time until "00" fits both the
		 * row height and the column width, then continues from that size until "Mon " fits. Each
		 * pass stores the size it tests before decrementing, so the stored value is the first size
		 * that fits. For example, starting at 40 with 30 fitting, numberTextSize ends at 30, size
		 * drops to 29 and is raised back to 30 for the header pass.
		 */
		private void fitTextSize(int rowHeight, int colWidth, Button button) {
			Paint paint = new Paint();
			int size = (int) button.getTextSize();
			int height = 0;
			int width = 0;
			do {
				paint.setTextSize(size);
				Paint.FontMetricsInt fm = paint.getFontMetricsInt();
				height = fm.bottom - fm.top;
				width = (int) paint.measureText("00");
				numberTextSize = size;
				--size;
			} while (height > rowHeight || width > colWidth);
			++size;
			do {
				paint.setTextSize(size);
				Paint.FontMetricsInt fm = paint.getFontMetricsInt();
				height = fm.bottom - fm.top;
				width = (int) paint.measureText("Mon ");
				headerTextSize = size;
				--size;
			} while (height > rowHeight || width > colWidth);
		}

		/**
		 * Returns false for null dates (header and out-of-month cells), for flags not yet loaded
		 * and for dates outside the shown month. Otherwise the day of month indexes the 31-entry
		 * array, so day 1 reads index 0.
		 */
		private boolean hasEventOn(Date date) {
			if (date == null)
				return false;

			if (eventDays == null) {
				return false;
			}

			if (AppUtils.isSameMonth(date, displayDate) == false)
				return false;

			return eventDays[NetworkUtils.getDayOfMonth(date) - 1];
		}

		/**
		 * Same checks as hasEventOn, applied to taskDays.
		 */
		private boolean hasTaskOn(Date date) {
			if (date == null)
				return false;

			if (taskDays == null) {
				return false;
			}

			if (AppUtils.isSameMonth(date, displayDate) == false)
				return false;

			return taskDays[NetworkUtils.getDayOfMonth(date) - 1];
		}

		/**
		 * Refreshes todayDate and rebinds day cells 7 to 48, using each child index as the adapter
		 * position. This matches only while the grid has all 49 cells laid out as children from
		 * position 0.
		 */
		private void refreshVisibleItems() {
			Calendar cal = Calendar.getInstance();
			todayDate = cal.getTime();
			int firstIndex = 7;
			int count = 6 * 7;
			for (int i = firstIndex; i < firstIndex + count; i++) {
				View view = gridView.getChildAt(i);
				if (view == null)
					continue;
				DayViewHolder holder = (DayViewHolder) view.getTag();
				bindCell(i, holder);
			}
		}

		/**
		 * Header cells get a weekday name (Sunday in red), no listener and a visible background.
		 * Day cells get gridStartDate plus (position - 7) days, so position 7 is the grid's first
		 * Sunday and position 15 is eight days later. Only days in the shown month keep their date
		 * and listener; the others are grayed and given a null tag, so they cannot be selected or
		 * marked.
		 */
		private void bindCell(int position, DayViewHolder holder) {
			Button dayButton = (Button) holder.dayButton;
			View background = holder.background;
			int textColor = getResources().getColor(2131034258);
			if(themeStyle == 3){
				textColor = Color.parseColor("#FFFFFF");
			}
			// Day cells keep the background GONE; only header cells make it visible.
			int visibility = View.GONE;
			// Falls back to fixed scaled sizes until getView has measured the grid.
			if (textSizeMeasured)
				dayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberTextSize);
			else
				dayButton.setTextSize(16);
			String text;
			Date date = null;
			View.OnClickListener clickListener = null;
			if (position < 7) {
				text = DAY_NAMES[position];
				if (position == 0) {
					textColor = Color.RED;
				}
				if (textSizeMeasured)
					dayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
				else
					dayButton.setTextSize(13);
				clickListener = null;
				visibility = View.VISIBLE;
			} else {

				date = NetworkUtils.addDays(position - 7, gridStartDate);

				text = "" + NetworkUtils.getDayOfMonth(date);
				if (AppUtils.isSameMonth(date, displayDate)) {
					if (hasEventOn(date)) {
						if(themeStyle == 3){
							textColor = Color.parseColor("#3FCD79");
						} else {
							textColor = getResources().getColor(2131034259);
						}
					}
					clickListener = this;
				} else {
					if(themeStyle == 3){
						textColor = Color.parseColor("#7FC0C0C0");
					} else {
						textColor = Color.LTGRAY;
					}
					date = null;
				}
			}
			dayButton.setText(text);
			dayButton.setTextColor(textColor);
			// The tag is the only place the cell's date is kept for onClick, applyCellStyle and
			// updateMarker.
			dayButton.setTag(date);
			if (clickListener != null)
				dayButton.setOnClickListener(clickListener);
			else
				dayButton.setClickable(false);
			background.setVisibility(visibility);
			applyCellStyle(dayButton);
			updateMarker(holder);
		}

		/**
		 * Picks the background in order of priority: selected day, then today, then a day with
		 * events, then the plain id. The current day is also set bold whether or not it is
		 * selected. For themeStyle 0 to 3, the today and event branches end on the same id as the
		 * initial value, so their own ids apply only to other theme values.
		 */
		private void applyCellStyle(View view) {
			if (view == null)
				return;
			Date date = (Date)view.getTag();
			boolean asButton = view instanceof Button;
			if (asButton) {
				// Resets to normal first because cells are rebound in place, so a cell that no
				// longer matches today does not stay bold.
				Typeface font = Typeface.defaultFromStyle(Typeface.NORMAL);
				((Button) view).setTypeface(font);
			}
			// Background drawable depends on selection, today, events and theme
			int drawableId = 2131165462;
			if (NetworkUtils.isSameDay(date, selectedDate)) {
				drawableId = 2131165461;
				if (themeStyle == 0 || themeStyle == 1 || themeStyle == 2) {
					drawableId = 2131165463;
				}

				if (themeStyle == 3) {
					drawableId = 2131165463;
				}
				if (NetworkUtils.isSameDay(date, todayDate)) {
					if (asButton) {
						Typeface font = Typeface.defaultFromStyle(Typeface.BOLD);
						((Button) view).setTypeface(font);
					}
				}

			} else if (NetworkUtils.isSameDay(date, todayDate)) {
				drawableId = 2131165466;
				if (themeStyle == 0 || themeStyle == 1 || themeStyle == 2) {
					drawableId = 2131165462;
				}
				if (themeStyle == 3) {
					drawableId = 2131165462;
				}
				if (asButton) {
					Typeface font = Typeface.defaultFromStyle(Typeface.BOLD);
					((Button) view).setTypeface(font);
				}
			} else if (hasEventOn(date)) {
				drawableId = 2131165464;
				if (themeStyle == 0 || themeStyle == 1 || themeStyle == 2) {
					drawableId = 2131165462;
				}
				if (themeStyle == 3) {
					drawableId = 2131165462;
				}
			} else {
				drawableId = 2131165468;
			}

			view.setBackgroundResource(drawableId);
		}

		/**
		 * INVISIBLE rather than GONE keeps the marker's space. A null tag always hides the marker.
		 */
		private void updateMarker(DayViewHolder holder) {
			View dayButton = holder.dayButton;
			View marker = holder.marker;
			if (dayButton == null) {
				return;
			}
			int visibility = View.INVISIBLE;
			if (hasTaskOn((Date) dayButton.getTag())) {
				visibility = View.VISIBLE;
			}
			marker.setVisibility(visibility);
		}

		@Override
		public int getCount() {
			// One header row plus six week rows of seven cells. This covers any month: at most 6
			// leading days plus 31 days fill 37 cells.
			return 7 + 6 * 7;
		}

		@Override
		public String getItem(int position) {
			// Cell data lives in view tags, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Stored as the cell view's tag so that recycled views skip the findViewById lookups.
		 */
		class DayViewHolder {
			Button dayButton;
			View background;
			View marker;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			DayViewHolder holder = null;
			if (view == null) {
				int unitSetting = AppUtils2.getUnitSetting(getActivity());
				int layout = 2131427387;
				if (unitSetting != 0) {
					layout = 2131427388;
				}
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(layout, parent, false);
				holder = new DayViewHolder();
				holder.dayButton = view.findViewById(2131231088);
				holder.background = view.findViewById(2131231480);
				holder.marker = view.findViewById(2131231479);
				view.setTag(holder);
			} else {
				holder = (DayViewHolder) view.getTag();
			}

			int height = parent.getHeight();
			int width = parent.getWidth();
			int rowHeight = (int) (height / 7);
			int colWidth = (int) (width / 7);
			// Until the grid has been measured, the cell is returned unsized and unbound.
			if (rowHeight == 0)
				return view;
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = rowHeight;
			Button dayButton = (Button) holder.dayButton;

			if (!textSizeMeasured) {
				fitTextSize(rowHeight, colWidth, dayButton);
				textSizeMeasured = true;
			}

			int textSize = position < 7 ? headerTextSize : numberTextSize;
			dayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			bindCell(position, holder);
			return view;
		}

		/**
		 * Only in-month day cells get this listener, so the tag is a Date. The selection is stored
		 * and the visible cells are rebound to move the highlight before the listener is told.
		 */
		@Override
		public void onClick(View v) {
			Date date = (Date) v.getTag();
			selectedDate = date;
			refreshVisibleItems();
			if (listener != null)
				listener.onDateClicked(date);
		}
	}

	private DateSelectListener listener;
	// Highlighted day, set by setCurrentDate, by a cell click or from saved state. It may lie
	// outside the shown month.
	private Date selectedDate;
	// The 1st of the shown month once setDisplayDate has run; the worker reads it to bound the
	// query.
	private Date displayDate;
	// Used to bold the current day and to stop loading at records dated after today; refreshed by
	// each refreshVisibleItems.
	private Date todayDate;
	// 31 flags indexed by day of month minus 1. The array is null until the first load publishes
	// and is replaced only on the main thread.
	private boolean[] eventDays;

	// Same layout as eventDays, filled by computeTaskDays.
	private boolean[] taskDays;

	public MonthViewFragment() {

	}

	// Cancellation flag shared with the worker. loadDataAsync sets it and loadData clears it when
	// it starts, so a newer request that arrives mid-load makes the loops break. The stale result
	// is then dropped both before and after it is posted to the main thread.
	private volatile boolean loading = false;

	// Marks days of the shown month that have a record hasCompCalories accepts. The loop breaks at
	// the first record dated after today, which skips all later records only if getItemsInRange
	// returns them in ascending date order. Returns null when the fragment has no activity, and a
	// partial array when cancelled, which loadData then discards.
	private boolean[] computeEventDays() {
		long monthStart = NetworkUtils.toMillis(NetworkUtils.startOfMonth(displayDate));
		long monthEnd = NetworkUtils.toMillis(NetworkUtils.endOfMonth(displayDate));
		boolean[] days = new boolean[31];
		if (getActivity() == null)
			return null;
		DataManager manager = new DataManager(getActivity());
		List<DayRecord> events = manager.getItemsInRange(monthStart, monthEnd, 1L);
		for (DayRecord event : events) {

			if (loading == true)
				break;

			if (event.hasCompCalories(manager) == false)
				continue;

			Date date = NetworkUtils.toDate(event.getDate());
			if (NetworkUtils.compareDates(date, todayDate) > 0)
				break;
			days[NetworkUtils.getDayOfMonth(date) - 1] = true;
		}
		return days;
	}

	// Same pass as computeEventDays, but keeps the records for which updateCompFlags returns true,
	// passing it the activity that was null-checked.
	private boolean[] computeTaskDays() {
		long monthStart = NetworkUtils.toMillis(NetworkUtils.startOfMonth(displayDate));
		long monthEnd = NetworkUtils.toMillis(NetworkUtils.endOfMonth(displayDate));
		boolean[] days = new boolean[31];
		FragmentActivity activity = getActivity();
		if (activity == null)
			return null;
		DataManager manager = new DataManager(getActivity());
		List<DayRecord> events = manager.getItemsInRange(monthStart, monthEnd, 1L);
		for (DayRecord event : events) {

			if (loading == true)
				break;

			if (event.updateCompFlags(activity, manager) == false)
				continue;

			Date date = NetworkUtils.toDate(event.getDate());
			if (NetworkUtils.compareDates(date, todayDate) > 0)
				break;
			days[NetworkUtils.getDayOfMonth(date) - 1] = true;
		}
		return days;
	}

	private GridView gridView;
	private DayAdapter gridAdapter;

	// Records today and selects the given date; through setDisplayDate, this also shows that
	// date's month and starts a load.
	public static MonthViewFragment newInstance(Date date) {
		MonthViewFragment fragment = new MonthViewFragment();
		GregorianCalendar calendar = new GregorianCalendar();
		fragment.todayDate = calendar.getTime();
		calendar.setTime(date);
		fragment.setCurrentDate(date);
		return fragment;
	}

	private void notifyDateChanged() {
		if (this.listener != null) {
			this.listener.onDateChanged(displayDate);
		}
	}

	// Hides the overlay and rebinds the cells so that new flags or a changed grid start show up.
	private void onDataLoaded() {
		setLoadingVisible(false);
		if (gridAdapter != null) {
			gridAdapter.refreshVisibleItems();
		}
	}

	// Setting loading first cancels any pass already running on the worker. The new pass is then
	// posted to the worker thread with no delay.
	private void loadDataAsync() {
		loading = true;
		setLoadingVisible(true);
		android.os.Handler handler = workerHandler;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				loadData();
			}
		};
		int delay = 0;
		boolean discard = true;
		NetworkUtils.postDelayed(handler, runnable, delay, discard);
	}

	// Does nothing until onCreateView has found the overlay.
	private void setLoadingVisible(boolean visible) {
		View gridOverlay = this.gridOverlay;
		if (gridOverlay == null)
			return;
		int visibility = View.INVISIBLE;
		if (visible)
			visibility = View.VISIBLE;
		gridOverlay.setVisibility(visibility);
	}

	// Runs on the worker thread. It clears the flag for this pass, computes both arrays, and gives
	// up if a newer request has set the flag in the meantime.
	private void loadData() {
		loading = false;
		final boolean[] events = computeEventDays();
		final boolean[] tasks = computeTaskDays();
		if (loading)
			return;
		android.os.Handler mainHandler = this.mainHandler;
		android.os.Handler handler = mainHandler;
		// Results are published through the main handler, so the adapter reads the arrays on the
		// same thread that writes them. The second check drops a result that was overtaken while
		// it was queued.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (loading)
					return;
				eventDays = events;
				taskDays = tasks;
				onDataLoaded();
			}
		};
		int delay = 0;
		boolean discard = true;
		NetworkUtils.postDelayed(handler, runnable, delay, discard);

	}

	// Normalizes the date to the 1st of its month. With reload true, data is always reloaded; with
	// false, it is reloaded only when a flag array is missing or the month differs from the one
	// shown, and otherwise the cells are just rebound. Returns false only for a null date.
	public boolean setDisplayDate(Date date, boolean reload) {
		if (date == null)
			return false;
		date = NetworkUtils.startOfMonth(date);
		boolean monthChanged = true;
		if (reload == false) {
			monthChanged = eventDays == null || taskDays == null || AppUtils.isSameMonth(displayDate, date) == false;
		}
		displayDate = date;

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(displayDate);
		// DAY_OF_WEEK is 1 for Sunday, so the grid starts on the Sunday on or before the 1st. A
		// month that starts on a Wednesday (4) moves back 3 days; one that starts on a Sunday does
		// not move.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		gridStartDate = NetworkUtils.addDays(1 - dayOfWeek, displayDate);
		// The title does not exist yet when this is called from newInstance or onCreate.
		if (titleView != null)
			titleView.setText(DateFormat.format("yyyy-MM", displayDate));
		if (monthChanged) {
			loadDataAsync();
		} else {
			onDataLoaded();
		}
		return true;
	}

	public void setDateSelectListener(DateSelectListener listener) {
		this.listener = listener;
	}

	public void setCurrentDate(Date date) {
		selectedDate = date;
		setDisplayDate(date, false);
	}

	private View gridOverlay;
	private Date gridStartDate;
	// One worker thread per fragment instance, started in the initializer below and quit in
	// onDestroy.
	private HandlerThread workerThread = new HandlerThread("com.example.calendar");
	// Bound to the looper of the thread that constructs the fragment, and load results are
	// published there.
	private android.os.Handler mainHandler = new android.os.Handler();
	private android.os.Handler workerHandler;

	{
		// Runs before the constructor body and after the workerThread field initializer, so
		// workerHandler exists before newInstance triggers the first load.
		workerThread.start();
		workerHandler = new android.os.Handler(workerThread.getLooper());
	}

	// displayDate is always the 1st, so adding or subtracting a month never overflows the day. A
	// tap on the title hands off to the listener without changing any state.
	@Override
	public void onClick(View ev) {
		int adder = 0;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(displayDate);
		if (ev == prevButton) {
			adder = -1;
		} else if (ev == nextButton) {
			adder = 1;
		} else if (ev == titleView) {
			if (listener != null)
				listener.onTitleClicked();

			return;
		} else {
			return;
		}
		cal.add(Calendar.MONTH, adder);
		setDisplayDate(cal.getTime(), false);
		notifyDateChanged();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Restores the dates before today is refreshed; the restored displayDate is normalized
		// again and reloaded as needed.
		if (savedState != null) {
			displayDate = (Date) savedState.getSerializable("mDispDate");
			selectedDate = (Date) savedState.getSerializable("mCurDate");
			setDisplayDate(displayDate, false);
		}
		todayDate = Calendar.getInstance().getTime();
		// Reconnects a month picker that survived recreation so that its callback reaches this
		// instance.
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		MonthPickerDialog pickerDialog = (MonthPickerDialog) fragmentManager.findFragmentByTag("MonthPicker");
		if (pickerDialog != null) {
			pickerDialog.setCalendar(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);
		// The layout is picked by themeStyle: 0 and 3 have their own layouts, and all other values
		// share the default one.
		int layout = 2131427390;
		themeStyle = AppUtils2.getUnitSetting(this.getActivity());
		if(themeStyle == 0){
			layout = 2131427389;
		} else if(themeStyle == 3){
			layout = 2131427391;
		}
		View rootView = inflater.inflate(layout, parent, false);
		prevButton = (ImageView) rootView.findViewById(2131231869);
		prevButton.setOnClickListener(this);
		titleView = (TextView) rootView.findViewById(2131231203);
		titleView.setText(DateFormat.format("yyyy-MM", displayDate));
		titleView.setOnClickListener(this);
		// Lets onLayoutChange fit the title text once the title's width is known.
		titleView.addOnLayoutChangeListener(this);
		nextButton = (ImageView) rootView.findViewById(2131231742);
		nextButton.setOnClickListener(this);
		gridView = (GridView) rootView.findViewById(2131231087);
		gridAdapter = new DayAdapter();
		gridView.setAdapter(gridAdapter);
		gridOverlay = rootView.findViewById(2131231872);
		return rootView;
	}

	// Starting from the current text size, shrinks the text one pixel at a time until the
	// formatted month fits the title's width, measured with a default Paint. The listener is
	// removed first, so this runs once per view.
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		Paint paint = new Paint();
		int height = (int) titleView.getTextSize();
		int width = (int) (right - left);
		titleView.removeOnLayoutChangeListener(this);
		int textWidth = -1;
		String text = DateFormat.format("yyyy-MM", displayDate).toString();
		do {
			float fontHeight = height;
			paint.setTextSize(fontHeight);
			textWidth = (int) paint.measureText(text);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHeight);
			--height;
		} while (textWidth > width);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Stops the worker's looper, so queued loads are not run.
	@Override
	public void onDestroy() {
		workerThread.quit();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones read back in onCreate.
		outState.putSerializable("mDispDate", displayDate);
		outState.putSerializable("mCurDate", selectedDate);
	}
}
