/*
 * Lays out a training plan as a scrolling list of day rows under month folder rows, positioning
 * row views owned by the fragment at chart-derived y values, ten rows per view height. setScrollY
 * turns the scroll offset into a base row and a header folder row, and layoutItems, run from
 * onDraw, binds and places the visible rows. Touches go to handleSwapDrag while the fragment's
 * mode is LM_SWAPING and to handleTapEvent otherwise. A long press switches to that mode. Dragging
 * then swaps the day with its neighbour in both planItems and the plan's day list, and lifting the
 * finger saves the order.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.summary.PlanEditFragment;
import app.picker.SportTypeDialog;
import app.training.TrainingPlan;
import app.util.TextInputDialog;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.inspect.InspectUtils;
import com.branotix.fenvazo.ui.inspect.TimeChartView;

import java.util.Collections;
import java.util.List;

import util.NetworkUtils;

/// Chart view listing the days of a training plan under month folder rows.
/// Handles taps, the check box and info button, and long press to swap days by dragging.
public class PlanChartView extends TimeChartView {
	private static final String logTag = PlanChartView.class.getName();

	/**
	 * Owning fragment: supplies the row views, list mode, base row (todayRow), dialog state and
	 * the training plan being edited.
	 */
	TrainingPlanFragment2	fragment;
	
	/**
	 * Days keyed by row index; a day's key is the row it occupies.
	 */
	PlanAttr.DayMap planItems;

	/**
	 * Content-space y (touch y plus scrollPos) where the swap drag began; -1 means no drag anchor
	 * has been set.
	 */
	private float dragStartY = -1;

	private int selectedIndex;			// position of selected item
	private int folderIndex;			// position of the folder row shown at the top
	
	/**
	 * Pixel height of one row, recomputed in updateLayout and used to turn scroll offsets into row
	 * indices.
	 */
	private double unitHeight;
	/**
	 * Drag distance in content pixels since dragStartY; zero means no swap drag is shown, and
	 * findDraggedItem zeroes it to cancel one.
	 */
	private float dragOffset;
	
	/**
	 * Horizontal bounds of the check box, read from the first row view in updateLayout and applied
	 * to every row.
	 */
	private int checkBoxLeft;
	private int checkBoxRight;
	private int infoButtonLeft;
	private int infoButtonRight;
	
	private boolean checkArmed;		// set on start of touch if user might press the OK check box
	private boolean infoArmed;		// set on start of touch if user might press the info button
	/**
	 * Last touch action seen, so resetSelection can tell a finished gesture (idle) from one still
	 * in progress (scrolling).
	 */
	private int lastAction;
	/**
	 * Delay before a held row enters swap mode: twice the system long-press timeout.
	 */
	private int longPressTimeout;
	
	public PlanChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectedIndex = -1;
		// Starting as ACTION_UP makes resetSelection choose LM_IDLE before any touch arrives.
		lastAction = MotionEvent.ACTION_UP;
	}

	// Returns the device-pixel height of one full item row (top edge of day 1 to top edge of day 2).
	private double computeUnitHeight() {
		return toScreenY(1.) - toScreenY(0.);
	}

	/**
	 * Drops the selected row and sets the list mode: idle if the last touch ended, scrolling
	 * otherwise.
	 */
	private void resetSelection() {
		selectedIndex = -1;
		setListMode(lastAction == MotionEvent.ACTION_UP ? PlanAttr.ScrollState.LM_IDLE : PlanAttr.ScrollState.LM_SCROLLING);
	}

	// Handles touches outside of swap mode: taps on rows, the check box and the info button,
	// and the long press that starts swapping.
	private boolean handleTapEvent(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();
		// Row i covers chart y in [i, i+1): y 3.7 gives round(3.2) = 3, and y 3.0 gives round(2.5)
		// = 3.
		int index = (int) Math.round(fromScreen(touchX, touchY).y - 0.5);
		
		Handler handler = this.getHandler();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			planItems.selectDays(-1);
			setListMode(PlanAttr.ScrollState.LM_IDLE);
	
			PlanAttr.PlanDay f = planItems.getDay(index);
			if (f != null) {
				selectedIndex = index;
				
				// The check box only arms for a normal day active today without an exercise; the
				// info zone only for days without an exercise dated today or later. Other touches
				// select the row and may start a long press.
				if (checkBoxLeft <= touchX && touchX <= checkBoxRight && f.kind == PlanAttr.DayKind.NORMAL && f.isActiveToday() && !f.hasExercise()) {
					checkArmed = true;
				} else if (infoButtonLeft <= touchX && touchX <= infoButtonRight && !f.hasExercise() && f.dayId >= NetworkUtils.currentDayId()) {
					infoArmed = true;
				} else {
					setItemState(selectedIndex, PlanAttr.SelectMode.SELECT);
					if (f.hasExercise()) {
						// A day with an exercise gets selected = false, so the long-press runnable
						// below only unhighlights it instead of starting a swap.
						f.selected = false;
					}
					
					// With a plan status other than 1, no long press is scheduled, so swapping
					// can't begin.
					if (fragment.trainingInfo.getStatus() != 1) {
						return false;
					}
					
					NetworkUtils.postDelayed(
							handler,
							new Runnable() {
								@Override
								public void run() {
									// Runs after longPressTimeout; it acts only if the finger
									// stayed on the same row, since a move to another row or a
									// lift clears selectedIndex or removes this callback.
									if (selectedIndex != -1 && selectedIndex == index) {
										if (!f.selected) {
											setItemState(selectedIndex, PlanAttr.SelectMode.UNSELECT);
											selectedIndex = -1;
										} else {
											checkArmed = infoArmed = false;
											if (getListMode() == PlanAttr.ScrollState.LM_IDLE) {
												setListMode(PlanAttr.ScrollState.LM_SWAPING);
											}
											// Anchors the drag in content space so later scrolling
											// is counted in dragOffset.
											dragStartY = touchY + scrollPos;
											planItems.selectDays(selectedIndex);
											refresh();
											getItemView(selectedIndex).setAlpha(.5f);
										}
									} else {
										selectedIndex = -1;
									}

								}
							},
							"long press",
							longPressTimeout,
							true);
				}
			}
			break;
		
		case MotionEvent.ACTION_MOVE:
			// Leaving the pressed row cancels both the tap and the pending long press.
			if (selectedIndex != index) {
				selectedIndex = -1;
			}
			break;
			
		case MotionEvent.ACTION_UP:
			try {
				fragment.waitForScrollStop();
				// The "long press" token matches the one given when posting, so a lift before the
				// timeout stops the swap mode from starting.
				handler.removeCallbacksAndMessages("long press");
				setListMode(PlanAttr.ScrollState.LM_IDLE);
		
				PlanAttr.PlanDay day = planItems.getDay(index);
				// A tap only counts when the finger lifts on the row it went down on.
				if (selectedIndex == -1 || selectedIndex != index) {
					selectedIndex = -1;
					return false;
				} else {
					if (checkArmed) {
						fragment.showPlanStatus();
					} else if (infoArmed) {
						showItemDialog(day);
					} else {
						fragment.onItemClicked(day);
					}
					
					invalidate();
				}
	
			} finally {
				// Runs even on the early return, so armed flags never carry into the next gesture.
				checkArmed = infoArmed = false;
			}
			break;
			
		}

		invalidate();
		return false;
	}

	private void trySwapWithNeighbor() {
		PlanAttr.PlanDay selected = planItems.getDay(selectedIndex);
		PlanAttr.PlanDay dragged = findDraggedItem();

		// dragOffset is zeroed whenever findDraggedItem returns null, so this check also guards
		// against a missing neighbour.
		if (dragOffset != 0f) {
			float srcY = (float) toScreenY(selectedIndex);
			float dstY = (float) toScreenY(dragged.key);

			float distance = dstY - srcY;

			// Swaps once the drag reaches half the gap between rows. With rows 100 px apart, a 50
			// px drag down swaps; dragStartY then moves by 100 and dragOffset becomes 50 − 100 =
			// −50, so the row stays under the finger relative to its new slot.
			if (Math.abs(distance) / 2 <= Math.abs(dragOffset)) {
				swapItems(selected, dragged);

				// The key is read after putDay has stored the day at its new row, so the highlight
				// follows the moved day.
				selectedIndex = selected.key;
				setItemState(selectedIndex, PlanAttr.SelectMode.SELECT);
				setItemState(dragged.key, PlanAttr.SelectMode.UNSELECT);

				dragStartY += distance;
				dragOffset -= distance;
			}
		}
	}

	private boolean handleSwapDrag(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {

		case MotionEvent.ACTION_MOVE:
			if (dragStartY >= 0) {
				// Adding scrollPos keeps the offset right when the list scrolls during the drag.
				dragOffset = y + scrollPos - dragStartY;
			}
			trySwapWithNeighbor();

			break;
				
		case MotionEvent.ACTION_UP:
			// Lifting the finger saves the new order, then clears all drag state and day
			// selection.
			fragment.saveOrder();

			setListMode(PlanAttr.ScrollState.LM_IDLE);
			
			dragStartY = -1;
			dragOffset = 0;
			selectedIndex = -1;
			planItems.selectDays(-1);

			break;
		}		
		
		refresh();
		// Always consumes the event, so nothing else handles touches in swap mode.
		return true;
	}
	
	private void showItemDialog(PlanAttr.PlanDay info) {
		// The flag is set below only for the sport type dialog; the text dialog is kept to one
		// copy by its fragment tag instead.
		if (fragment.dialogShown) {
			return;
		}
		
		TrainingPlan.DayData exercise = info.getFirstExercise();
		if (exercise == null) {
			return;
		}
		
		// days of an inactive plan or before today only open a dialog when they have an exercise
		if (!info.isPlanActive() || info.dayId < NetworkUtils.currentDayId()) {
			if (!info.hasExercise()) {
				return;
			}
		}

		FragmentManager fm = fragment.getChildFragmentManager();
		// Days with an exercise open a non-cancelable multi-line text dialog prefilled with the
		// subtitle. Other days open the sport type dialog, with the day stored in
		// fragment.selectedItem.
		if (info.hasExercise()) {
			if (fm.findFragmentByTag("workout_desc") == null) {
				DialogFragment dlg = TextInputDialog.newInstance(
					1, 
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
					getStringRes(2131558732), 
					info.getSubtitleText(), 
					64, 
					0,
					true);
				dlg.setCancelable(false);
				dlg.show(fm, "workout_desc");
			}					
		} else {
			fragment.dialogShown = true;
			DialogFragment dlg = SportTypeDialog.newInstance(exercise.workoutType, getStringRes(2131559867), exercise.typeName);
			fragment.selectedItem = info;
			dlg.show(fm, "DIALOG_WORK_TYPE");
		}
	}
	
	// Positions and binds the day row views of the visible range.
	private void layoutItems() {
		if (chartRange == null) {
			return;
		}
		
		if (planItems == null) {
			return;
		}
		
		PlanAttr.DayKind prevKind = PlanAttr.DayKind.NORMAL;
		PlanAttr.PlanDay dragged = findDraggedItem();
		int draggedIndex = dragged != null ? dragged.key : -1;

		final int upperIndex = getBaseIndex();
		// Eleven rows are processed, from the base row down to ten below it.
		int lowerIndex = upperIndex + 10;

		// Runs bottom to top so each upper row's bringToFront puts it above the rows below.
		// prevKind therefore holds the kind of the row just below.
		for (int i = lowerIndex; i >= upperIndex; --i) {
			// The top slot shows the folder found by setScrollY rather than the base row's own
			// day. It is pinned at getTopY unless the row below it is a folder, in which case it
			// stays at its own position.
			PlanAttr.PlanDay day = planItems.getDay(i == upperIndex ? folderIndex : i);

			float y = (float) (i != upperIndex || prevKind == PlanAttr.DayKind.FOLDER ? toScreenY(i) : getTopY());
			if (day != null) {
				View view = getItemView(i);
				view.setAlpha(1.f);
				if (day.kind == PlanAttr.DayKind.FOLDER) {
					bindFolderView(view, day, y);
				} else {
					// During a drag the selected row and its neighbour are skipped here and drawn
					// after the loop with their offsets.
					if (dragOffset == 0 || (i != selectedIndex && i != draggedIndex)) {
						bindItemView(view, day, y);
					}
				}
				
				view.bringToFront();
				prevKind = day.kind;
			}
		}
		
		// The selected row is drawn shifted by the drag offset and the neighbour shifted the
		// opposite way, both half transparent and on top.
		if (dragOffset != 0) {
			View view = getItemView(selectedIndex);
			bindItemView(view, planItems.getDay(selectedIndex), (float) toScreenY(selectedIndex) + dragOffset);
			view.findViewById(R.id.trophy).setVisibility(View.VISIBLE);
			view.setAlpha(.5f);
			view.bringToFront();
			
			float pdy = (float) toScreenY(draggedIndex);
			view = getItemView(draggedIndex);
			bindItemView(view, dragged, pdy - dragOffset);
			view.findViewById(R.id.trophy).setVisibility(View.VISIBLE);
			view.setAlpha(.5f);
			view.bringToFront();
		}
		
		getItemView(0).bringToFront();
		fragment.setLoadingVisible(false);
	}
	
	private void bindFolderView(View view, PlanAttr.PlanDay day, float y) {
		view.findViewById(R.id.day_layout).setVisibility(View.GONE);
		view.findViewById(R.id.rest_day_layout).setVisibility(View.GONE);
		view.findViewById(R.id.par_item_sum).setVisibility(View.VISIBLE);
		view.findViewById(R.id.trophy).setVisibility(View.GONE);

		view.setY(y);
		// Position is set on every call, but texts are rebound only when the tagged day changes;
		// reload clears tags to force a rebind.
		if (view.getTag() != day) {
			view.setTag(day);
			view.setVisibility(View.VISIBLE);
			
			((TextView) view.findViewById(R.id.folder_date_month)).setText(InspectUtils.monthNames[NetworkUtils.monthIndex(day.dayId) - 1]);
			((TextView) view.findViewById(R.id.folder_summary)).setText(day.getSubtitle());
			((TextView) view.findViewById(R.id.folder_distance)).setText(day.getDurationText());
		}
	}
	
	private int getBaseIndex() {
		return fragment.todayRow;
	}
	
	private PlanAttr.ScrollState getListMode() {
		return fragment.getMode();
	}
	
	// Binds one day row: summary, title, record values, icon and action button.
	private void bindItemView(View view, PlanAttr.PlanDay day, float y) {
		// Rows above the base row are hidden rather than placed.
		if (day.key - getBaseIndex() < 0) {	// skip scrolled-up item
			view.setVisibility(View.INVISIBLE);
			return;
		}
		
		view.setY(y);
		view.findViewById(R.id.trophy).setVisibility(View.GONE);
		if (day.isActiveToday()) {
			setItemState(day.key, PlanAttr.SelectMode.TODAY);
		}
		
		// Position and today highlight are refreshed on every call; the rest only when the tagged
		// day changes.
		if (view.getTag() == day) {
			return;
		}
		// The tag must be set before getInnerView, which reads it to choose the rest or day
		// layout.
		view.setTag(day);

		View inner = getInnerView(view);

		view.findViewById(R.id.day_layout).setVisibility(View.GONE);
		view.findViewById(R.id.rest_day_layout).setVisibility(View.GONE);
		view.findViewById(R.id.par_item_sum).setVisibility(View.GONE);

		inner.setVisibility(View.VISIBLE);
		view.setVisibility(View.VISIBLE);

		((TextView) inner.findViewById(R.id.day_summary)).setText(day.getSubtitle());
		((TextView) inner.findViewById(R.id.day_distance)).setText(day.getDurationText());

		if (day.kind == PlanAttr.DayKind.NORMAL) {
			View legendView = inner.findViewById(R.id.legend);
			legendView.setBackground(day.renderChart(legendView));
			((TextView) inner.findViewById(R.id.day_type2)).setText(day.getLabel());
		}
		
		TextView text = (TextView) inner.findViewById(R.id.rest_day_title);
		text.setText(day.getTitle());
		
		long recordId = day.getRecordId();

		View recView = inner.findViewById(R.id.record_box);
		TextView recTime = (TextView) inner.findViewById(R.id.rec_time);
		TextView recDistance = (TextView) inner.findViewById(R.id.rec_distance);
		ImageView recIcon = (ImageView) inner.findViewById(R.id.expand_click_area);
		
		TrainingPlan.DayData firstExercise = day.getFirstExercise();
		if (firstExercise != null) {
			recIcon.setBackgroundResource(PlanEditFragment.getDayIcon(firstExercise.workoutType, true));
		}

		// A record id of -1 means no record: the title is shown instead of time and distance.
		if (recordId != -1) {
			recTime.setText(PlanAttr.formatHms(day.weekSlot));
			recDistance.setText(PlanAttr.formatHundredMeters(day.totalDistance));
			text.setVisibility(View.GONE);
			recView.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.VISIBLE);
			if (recView != null) {
				recView.setVisibility(View.GONE);
			}
		}
		
		ImageButton trainingAction = (ImageButton) inner.findViewById(R.id.training_action);
		int bigPadding = (int) InspectUtils.dpToPx(35f);
		int smallPadding = (int) InspectUtils.dpToPx(25f);
		
		int value = 0;
		ViewGroup.LayoutParams layoutParams = trainingAction.getLayoutParams();
		// Rest days keep value 0, which removes the button background. Days with an exercise get a
		// 25 dp button, days active today a 35 dp one whose image depends on checkArmed, and other
		// days a wrap-content one.
		if (day.kind != PlanAttr.DayKind.REST) {
			if (day.hasExercise()) {
				value = 2131165787;
				layoutParams.width = layoutParams.height = smallPadding;
			} else
			if (day.isActiveToday()) {
				value = checkArmed ? 2131165446 : 2131165450;
				layoutParams.width = layoutParams.height = bigPadding;
			} else {
				value = 2131165284;
				layoutParams.width = layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}
		
		trainingAction.setBackgroundResource(value);
		trainingAction.setLayoutParams(layoutParams);
	}
	
	// Computes the index of the item to use as the scroll top: the folder at or above the first
	// day on/after today, but no more than the day count minus 10.
	private int findTopIndex() {
		int currentWhen = NetworkUtils.currentDayId();

		int count = planItems.getDayCount();
		int currentIndex = 0;
		// Finds the first day dated today or later, clamped to the last day when all are past.
		while (currentIndex < count && planItems.getDay(currentIndex).dayId < currentWhen) {
			currentIndex++;
		}
		currentIndex = Math.min(count - 1, currentIndex);

		int baseIndex = currentIndex;
		// Walks up to the nearest folder; baseIndex ends at -1 when none is found.
		while (baseIndex >= 0 && planItems.getDay(baseIndex).kind != PlanAttr.DayKind.FOLDER) {
			--baseIndex;
		}

		// Keeps a full page of 10 rows below the top; with 15 days and the folder at 9 this gives
		// 5. The result is held at 0 with fewer than 10 days or no folder above.
		return Math.max(0, Math.min(count - 10, baseIndex));
	}

	private View getItemView(int index) {
		return fragment.getRowView(index);
	}
	
	/**
	 * Returns the neighbour the selected day would swap with, or null. It zeroes dragOffset if
	 * either row lies in the top or bottom tenth of the usable height, if the neighbour is
	 * missing, or if its selected flag is unset or it has an exercise. It is called on every
	 * layout, so any redraw can cancel a drag.
	 */
	private PlanAttr.PlanDay findDraggedItem() {
		double y = toScreenY(selectedIndex);
		double step = (viewHeight - margins.bottom) / 10;
		
		if (y < step || y > viewHeight - step) {		// cancel drag mode
			dragOffset = 0;
		}
		
		PlanAttr.PlanDay dragged = null;
		if (dragOffset != 0) {
			// A negative offset means dragging up, so the previous day is the candidate.
			dragged = dragOffset < 0 ? planItems.getPreviousDay(selectedIndex) : planItems.getNextDay(selectedIndex);
			if (dragged == null || !dragged.selected || dragged.hasExercise()) {
				dragOffset = 0;															// ignore not swappable days and days with an exercise
			}
		}
		
		if (dragged != null) {
			if (dragOffset != 0) {
				y = toScreenY(dragged.key);
				if (y < step || y > viewHeight - step) {	// cancel drag mode
					dragOffset = 0;
				}
			}
			return dragOffset == 0 ? null : dragged;
		} else {
			return null;				
		}				
	}
	
	private View getInnerView(View view) {
		Object tag = view.getTag();
		if (tag instanceof PlanAttr.PlanDay) {
			PlanAttr.PlanDay info = (PlanAttr.PlanDay) tag;
			// Returns null for an untagged view.
			return view.findViewById(info.kind == PlanAttr.DayKind.REST ? R.id.rest_day_layout : R.id.day_layout);
		} else {
			return null;
		}
	}

	private void refresh() {
		layoutItems();
	}

	private void setItemState(int index, PlanAttr.SelectMode mode) {
		fragment.setRowHighlight(index, mode);
	}
	
	private void swapItems(PlanAttr.PlanDay f, PlanAttr.PlanDay s) {
		int fPos = f.key, sPos = s.key;
		
		TrainingPlan.PlanDay fData = f.dayData, sData = s.dayData;
		// The plan's own day list is swapped only when both days carry plan data; the row map is
		// swapped in every case.
		if (fData != null && sData != null) {
			List data = fragment.trainingInfo.getDays();
			Collections.swap(data, data.indexOf(fData), data.indexOf(sData));
		}
		
		planItems.putDay(sPos, f);
		planItems.putDay(fPos, s);
	}
	
	private void setBaseIndex(int baseIndex) {
		fragment.todayRow = baseIndex;
	}
	
	private void setListMode(PlanAttr.ScrollState mode) {
		fragment.applyMode(mode);
	}
	
	@Override
	protected void updateLayout() {
		if (fragment == null) {
			return;
		}
		
		viewWidth = getWidth();
		viewHeight = getHeight();
		
		margins.left = 0;
		margins.right = 0;
		margins.top = 0;
		// Makes viewHeight − 1 − bottom a multiple of 10 so ten rows divide the usable height
		// evenly: a height of 1005 gives 4, leaving 1000.
		margins.bottom = (viewHeight - 1) % 10;
		
		Context context = getContext();
		// The chart's vertical range of 10 units is what makes ten rows fill the view, and
		// unitHeight depends on it, so it must be set first.
		chartRange = new InspectUtils.ChartPadding(0, 0, viewWidth, 10);
		unitHeight = computeUnitHeight();

		textPaint = createTextPaint(context);
		axisPaint = createAxisPaint(context);
		
		Rect rect = new Rect();
		// Needs the fragment's first row view to be laid out; its check box bounds stand in for
		// the check box on every row.
		fragment.rowViews[0].findViewById(R.id.check_box).getGlobalVisibleRect(rect);
		
		checkBoxLeft = rect.left;
		checkBoxRight = rect.right;

		ViewConfiguration.get(context);
		longPressTimeout = 2 * ViewConfiguration.getLongPressTimeout();
		
		// The info button zone lies between 80 dp and 60 dp from the right edge.
		infoButtonLeft = viewWidth - (int) InspectUtils.dpToPx(80f);
		infoButtonRight = viewWidth - (int) InspectUtils.dpToPx(60f);
	}

	public int getScrollOffset() {
		return scrollPos;
	}

	public void reload() {
		// Clears selection, cached day data and view tags so every row is rebound on the next
		// layout.
		planItems.selectDays(-1);
		
		int dayCount = planItems.getDayCount(); 
		for (int i = 0; i < dayCount; ++i) {
			planItems.getDay(i).clearCaches();
		}
		
		View[] rowViews = fragment.rowViews;
		for (View view : rowViews) {
			view.setTag(null);
		}
		
		// The initial scroll is applied once per ready flag: to the top index when the plan status
		// is 1, otherwise to row 0.
		if (fragment.ready) {
			setScrollY((int) Math.round((fragment.trainingInfo.getStatus() == 1 ? findTopIndex() : 0) * unitHeight));
			fragment.ready = false;
		}
		
		post(new Runnable() {
			@Override
			public void run() {
				// The spacer gives the fragment's scroll view one row of height per day: a 1000 px
				// view with 30 days gets 3000 px.
				double partHeight = viewHeight / 10. * planItems.getDayCount();
				
				fragment.setSpacerHeight((int) Math.ceil(partHeight));
				invalidate();
				
				// Posted again so the scroll position is applied after the spacer's new height has
				// been laid out.
				post(new Runnable() {
					@Override
					public void run() {
						fragment.scrollView.setScrollY(scrollPos);
					}
				});
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is painted on the canvas; drawing only repositions and binds the row views.
		layoutItems();
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getY();

		boolean ret;
		if (event.getPointerCount() > 1) {
			event.setAction(MotionEvent.ACTION_UP);		// a multi-touch gesture ends the current down/move handling
		}
		
		lastAction = event.getAction();
		if (getListMode() == PlanAttr.ScrollState.LM_SWAPING) {
			ret = handleSwapDrag(event);
		} else {
			ret = handleTapEvent(event);
		}
		
		// After a multi-touch, the selection is dropped; lastAction is then ACTION_UP, so the list
		// returns to idle.
		if (event.getPointerCount() > 1) {
			resetSelection();
		}

		return ret;
	}
	
	void requestRedraw() {
		invalidate();
	}

	@Override
	public void setScrollY(int scrollY) {
		// super.setScrollY is not called; the offset lives only in scrollPos and moves rows
		// through layoutItems.
		scrollPos = scrollY;

		if (planItems == null) {
			return;
		}
		
		// Converts the offset to the row at the top: with unitHeight 100, scrollY 350 gives row 3.
		int currentWhen = (int) (scrollY / unitHeight);
		int currentIndex = currentWhen;
		
		for (; currentIndex >= 0; --currentIndex) {
			PlanAttr.PlanDay f = planItems.getDay(currentIndex);
			// Hitting a missing day stops here, keeping scrollPos but leaving base row, folder and
			// layout unchanged.
			if (f == null) {
				return;
			} else if (f.kind == PlanAttr.DayKind.FOLDER) {
				folderIndex = currentIndex;
				break;
			}
		}
		
		setBaseIndex(currentWhen);
		resetSelection();
		refresh();
	}
}
