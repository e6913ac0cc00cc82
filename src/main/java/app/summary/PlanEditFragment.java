/*
 * Edits the weekly layout of a training plan inside a wizard: which of seven days (index 0 Sunday
 * through 6 Saturday) are active, which active day is primary, the workout type of each day, a
 * plan name and a start date. showWeekData loads a TrainingPlan.WeekStats into the parallel arrays
 * dayActive, dayPrimary and weekTypes. refreshDayViews mirrors those arrays onto three rows of
 * views, and collectDayRecords writes them back into the loaded DayRecord array. Clicks arrive
 * through one onClick that maps each view to a day index, and dialog results return through the
 * TextInputDialog and SportTypeDialog listener callbacks. Name, date and Next-button state are
 * pushed into the PlanWizardFragment found in onCreateView, so that method must run before
 * anything else touches the views or the wizard.
 */
package app.summary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import display.DisplayUtils;
import logging.Logger;
import app.picker.SportTypeDialog;
import app.training.TrainingPlan;
import app.util.AppUtils2;
import app.util.TextInputDialog;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.training_plan.PlanWizardFragment;

import java.util.Calendar;

// used for authoring exercise plans
public class PlanEditFragment extends Fragment
    implements
        View.OnClickListener,
        TextInputDialog.TextInputListener,
        SportTypeDialog.WorkoutSelectListener {

    private static final String TAG = PlanEditFragment.class.getSimpleName();

    /**
     * Index of the primary day, or -1 when no day is active and so none can be primary;
     * setPrimaryDay and updatePrimary keep it pointing at the single true entry of dayPrimary.
     */
    private int selectedIndex = 0;
    /**
     * Number of active days in the last loaded plan, used as the minimum that
     * updateWarningVisibility requires; user toggles never change it.
     */
    private int activeCount = 0;
    private View rootView = null;
    /**
     * typeGroupView holds the active checks, type buttons and icons, and dayGroupView holds the
     * primary checks; both contain views with the same check ids, so lookups must be scoped to the
     * right container.
     */
    private View typeGroupView = null;
    private View dayGroupView = null;
    private Button editNameButton = null;
    private Button dateButton = null;
    public TextView nameView = null;
    private TextView dateView = null;
    private TextView warningView = null;
    private TextView countView = null;
    private TextView rangeOneView = null;
    private TextView rangeTwoView = null;

    /**
     * Check rows indexed by day; activeChecks come from typeGroupView and primaryChecks from
     * dayGroupView.
     */
    private CheckedTextView[] activeChecks = null;
    private boolean[] dayActive = null;

    private CheckedTextView[] primaryChecks = null;
    private boolean[] dayPrimary = null;

    private Button[] typeButtons = null;
    private ImageView[] typeIcons = null;

    /**
     * Start date as picked, with the month zero-based as Calendar and DatePicker use it;
     * pushDateToWizard converts it for the wizard.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /**
     * Day whose type dialog is open, read back in onWorkoutSelected; it stays -1 until the first
     * type button is pressed.
     */
    private int pendingIndex = -1;

    /**
     * The array passed to loadDays; collectDayRecords overwrites its fields in place and returns
     * this same array.
     */
    private TrainingPlan.DayRecord[] dayRecords = null;
    private WeekType[] weekTypes = null;
    private PlanWizardFragment wizard = null;
    public String summary = null;

    /**
     * The argument bundle is empty; all plan state arrives later through showWeekData.
     */
    public static PlanEditFragment newInstance() {
        PlanEditFragment fragment = new PlanEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // set the radio selection for a new primary day
    private void setPrimaryDay(int index) {
        // Inactive days cannot become primary. The swap runs only when the new day is not already
        // primary, so clicking the current primary day does nothing; selectedIndex must be a valid
        // index when this runs.
        if (dayActive[index] == false)
            return;
        if (dayPrimary[index] == false) {
            dayPrimary[index] = true;
            dayPrimary[selectedIndex] = false;
            primaryChecks[index].setChecked(true);
            primaryChecks[selectedIndex].setChecked(false);
            selectedIndex = index;
        }
    }
    /**
     * Flips one day, redraws all seven rows, lets updatePrimary move the primary mark if needed,
     * and then rechecks the active-day minimum.
     */
    private void toggleDay(int index) {
        dayActive[index] = !dayActive[index];
        refreshDayViews();
        updatePrimary(index);
        updateWarningVisibility();
    }
    /**
     * The day index is stored before the dialog opens because SportTypeDialog reports only the
     * chosen id and name, and onWorkoutSelected needs to know which day they belong to.
     */
    private void selectType(int index) {
        pendingIndex = index;
        showWeekTypeDialog();
    }
    /**
     * Copies the records into the arrays by position, so days may hold at most seven entries.
     * selectedIndex changes only if some record is primary, otherwise it keeps its earlier value,
     * and if several are primary the last one wins. Example: active flags on Monday, Wednesday and
     * Friday give activeCount 3.
     */
    private void loadDays(TrainingPlan.DayRecord[] days) {
        activeCount = 0;
        for (int i = 0; i < days.length; ++i) {
            dayActive[i] = days[i].active;
            dayPrimary[i] = days[i].primary;
            weekTypes[i].typeId = days[i].typeId;
            weekTypes[i].typeName = days[i].typeName;
            if (days[i].primary)
                selectedIndex = i;
            if (days[i].active) {
                activeCount++;
            }
        }
        dayRecords = days;
        refreshDayViews();
    }
    /**
     * Writes the edited state back into the array from loadDays, so it needs a prior showWeekData
     * with at least seven records, since indices 0 to 6 are written.
     */
    public TrainingPlan.DayRecord[] collectDayRecords() {
        for (int i = 0; i < 7; ++i) {
            dayRecords[i].active = dayActive[i];
            dayRecords[i].primary = dayPrimary[i];
            dayRecords[i].typeId = weekTypes[i].typeId;
            dayRecords[i].typeName = weekTypes[i].typeName;
        }
        return dayRecords;
    }

    /**
     * Primary row: through onClick, each check calls setPrimaryDay with its day index.
     */
    private void bindDayChecks() {
        primaryChecks = new CheckedTextView[7];
        primaryChecks[0] = (android.widget.CheckedTextView) dayGroupView.findViewById(R.id.check_Sunday);
        primaryChecks[1] = (android.widget.CheckedTextView) dayGroupView.findViewById(R.id.check_Monday);
        primaryChecks[2] = (android.widget.CheckedTextView) dayGroupView.findViewById(R.id.check_Tuesday);
        primaryChecks[3] = (android.widget.CheckedTextView) dayGroupView.findViewById(R.id.check_Wednesday);
        primaryChecks[4] = (android.widget.CheckedTextView) dayGroupView.findViewById(R.id.check_Thursday);
        primaryChecks[5] = (android.widget.CheckedTextView) dayGroupView.findViewById(R.id.check_Friday);
        primaryChecks[6] = (android.widget.CheckedTextView) dayGroupView.findViewById(R.id.check_Saturday);
        for (int i = 0; i < 7; ++i)
            primaryChecks[i].setOnClickListener(this);
    }
    /**
     * Active row, type buttons and type icons all come from typeGroupView; checks and buttons also
     * get dayTouchListener, so pressing one resets the others.
     */
    private void bindTypeViews() {
        activeChecks = new CheckedTextView[7];
        activeChecks[0] = (android.widget.CheckedTextView) typeGroupView.findViewById(R.id.check_Sunday);
        activeChecks[1] = (android.widget.CheckedTextView) typeGroupView.findViewById(R.id.check_Monday);
        activeChecks[2] = (android.widget.CheckedTextView) typeGroupView.findViewById(R.id.check_Tuesday);
        activeChecks[3] = (android.widget.CheckedTextView) typeGroupView.findViewById(R.id.check_Wednesday);
        activeChecks[4] = (android.widget.CheckedTextView) typeGroupView.findViewById(R.id.check_Thursday);
        activeChecks[5] = (android.widget.CheckedTextView) typeGroupView.findViewById(R.id.check_Friday);
        activeChecks[6] = (android.widget.CheckedTextView) typeGroupView.findViewById(R.id.check_Saturday);
        typeButtons = new Button[7];
        typeButtons[0] = (Button) typeGroupView.findViewById(R.id.buttonSunday);
        typeButtons[1] = (Button) typeGroupView.findViewById(R.id.buttonMonday);
        typeButtons[2] = (Button) typeGroupView.findViewById(R.id.buttonTuesday);
        typeButtons[3] = (Button) typeGroupView.findViewById(R.id.buttonWednesday);
        typeButtons[4] = (Button) typeGroupView.findViewById(R.id.buttonThursday);
        typeButtons[5] = (Button) typeGroupView.findViewById(R.id.buttonFriday);
        typeButtons[6] = (Button) typeGroupView.findViewById(R.id.buttonSaturday);
        typeIcons = new ImageView[7];
        typeIcons[0] = (ImageView) typeGroupView.findViewById(R.id.icon_sunday);
        typeIcons[1] = (ImageView) typeGroupView.findViewById(R.id.icon_monday);
        typeIcons[2] = (ImageView) typeGroupView.findViewById(R.id.icon_tuesday);
        typeIcons[3] = (ImageView) typeGroupView.findViewById(R.id.icon_wednesday);
        typeIcons[4] = (ImageView) typeGroupView.findViewById(R.id.icon_thursday);
        typeIcons[5] = (ImageView) typeGroupView.findViewById(R.id.icon_friday);
        typeIcons[6] = (ImageView) typeGroupView.findViewById(R.id.icon_saturday);
        for (int i = 0; i < 7; ++i) {
            activeChecks[i].setOnClickListener(this);
            activeChecks[i].setOnTouchListener(dayTouchListener);
            typeButtons[i].setOnClickListener(this);
            typeButtons[i].setOnTouchListener(dayTouchListener);
        }
    }

    /**
     * One mutable WeekType per day; this must run before loadDays or refreshDayViews read typeId.
     */
    private void initWeekTypes() {
        weekTypes = new WeekType[7];
        for (int i = 0; i < 7; ++i)
            weekTypes[i] = new WeekType();
    }

    /**
     * Workout type chosen for one day, filled by loadDays or onWorkoutSelected and copied out by
     * collectDayRecords.
     */
    public class WeekType {
        WeekType() {
        }

        public int typeId = 0;
        public String typeName = "";
    }
    /**
     * Allows Next only when at least activeCount days are active. Example: a plan is loaded with
     * three active days and the user turns one off; 2 < 3, so Next is disabled and warningView
     * shows the summary text prepared in showWeekData.
     */
    public void updateWarningVisibility()  {
        if (countActiveDays() >= activeCount) {
            wizard.setNextEnabled(true);
            warningView.setVisibility(View.GONE);
        }
        else {
            wizard.setNextEnabled(false);
            warningView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The wizard takes year, one-based month and day in counts[0..2]. Example: a pick of 15 March
     * arrives as month 2 and is stored as 3.
     */
    private void pushDateToWizard() {
        wizard.counts[0] = year;
        wizard.counts[1] = month + 1; // DatePicker uses 0-11
        wizard.counts[2] = day;
    }
    private void showDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                // The picked date is formatted for the label and stored in the fields before being
                // pushed, so the wizard holds the same date the label shows.
                Calendar cal = Calendar.getInstance();
                cal.set(y, m, d);
                String dateString = AppUtils2.formatDateFull(getActivity(), (cal.getTime()));
                dateView.setText(dateString);
		        year = y;
		        month = m;
        		day = d;
                pushDateToWizard();
            }
        }, year, month, day);
        // Keeps the picker's child views from taking focus, so its fields are not edited by
        // typing.
        dialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        Calendar cal = getMaxDate();
        // The earliest selectable moment is now minus one second, and the latest comes from
        // getMaxDate.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
        dialog.show();
    }
    /**
     * Takes today's year, month and day and adds six to the month, carrying into the next year
     * only when the sum exceeds 12, then lets Calendar.set interpret the month. Example: in August
     * the month 7 becomes 13, so the year goes up by one and the month becomes 1, which is
     * February of the next year.
     */
    private Calendar getMaxDate() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int mon = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        mon += 6; // future date limited to six months
        if (mon > 12) {
            year += 1;
            mon -= 12;
        }
        cal.set(year, mon, day);
        return cal;
    }
    /**
     * Each duration is divided by 60 with integer truncation before it is formatted with the
     * minutes string, e.g. 5430 becomes 90. The second range goes to the view labelled with
     * text_average.
     */
    private void showWeekStats(TrainingPlan.WeekStats recs) {
        int count = recs.count;
        int rangeOneLow = (int)(recs.rangeOneLow / 60L);
        int rangeOneHigh = (int)(recs.rangeOneHigh / 60L);
        int rangeTwoLow = (int)(recs.rangeTwoLow / 60L);
        int rangeTwoHigh = (int)(recs.rangeTwoHigh / 60L);
        String counts = String.format(getString(R.string.domain_counts), count);
        String rangeOneText = String.format(getString(R.string.domain_minutes),
                String.format("%d - %d", rangeOneLow, rangeOneHigh));
        String rangeTwoText = String.format(getString(R.string.domain_minutes),
                String.format("%d - %d", rangeTwoLow, rangeTwoHigh));
        countView.setText(String.format("%s : %s", getString(R.string.text_counts), counts));
        rangeOneView.setText(String.format("%s : %s", getString(R.string.text_range), rangeOneText));
        rangeTwoView.setText(String.format("%s : %s", getString(R.string.text_average), rangeTwoText));
    }
    /**
     * Keeps one primary day among the active days after day toggled has flipped. With no primary
     * (-1), the toggled day, which has just turned on, becomes primary. If no day remains active,
     * the mark is cleared and selectedIndex becomes -1. If the primary day itself went inactive, a
     * replacement is chosen below, and if the primary is still active nothing changes.
     */
    private void updatePrimary(int toggled) {
        if (selectedIndex == -1) {
            primaryChecks[toggled].setChecked(true);
            dayPrimary[toggled] = true;
            selectedIndex = toggled;
        }
        else if (countActiveDays() == 0) {
            dayPrimary[selectedIndex] = false;
            primaryChecks[selectedIndex].setChecked(false);
            selectedIndex = -1;
        }
            // we may have turned off the selected one
        else if (!dayActive[selectedIndex]) {
                // find the next active one
            if (!dayActive[toggled]) {
                // Adding 7 lets the countdown walk back through earlier days with wraparound via %
                // 7, covering all seven days before reaching zero. Example: Tuesday (2) turned off
                // while primary, with Monday and Friday active: 9 % 7 = 2 is off and 8 % 7 = 1 is
                // on, so Monday becomes primary. This branch runs only with at least one active
                // day, so a match is always found. If the toggled day itself is active, it is
                // chosen directly.
                toggled += 7;
                while (toggled > 0) {
                    if (dayActive[toggled % 7]) {
                        break;
                    }
                    toggled--;
                }
            }
            setPrimaryDay(toggled % 7);
        }
    }

    @Override
    public void onClick(View view) {
        // Matching is by view identity against fresh lookups. Because the same check ids exist in
        // both day containers, each lookup is scoped to its own container so a click reaches the
        // right row's handler.
        if (view == rootView.findViewById(R.id.button_edit_name))
            showEditNameDialog();
        else if (view == rootView.findViewById(R.id.button_data_picker))
            showDatePicker();

        // first day group
        else if (view == dayGroupView.findViewById(R.id.check_Sunday))
            setPrimaryDay(0);
        else if (view == dayGroupView.findViewById(R.id.check_Monday))
            setPrimaryDay(1);
        else if (view == dayGroupView.findViewById(R.id.check_Tuesday))
            setPrimaryDay(2);
        else if (view == dayGroupView.findViewById(R.id.check_Wednesday))
            setPrimaryDay(3);
        else if (view == dayGroupView.findViewById(R.id.check_Thursday))
            setPrimaryDay(4);
        else if (view == dayGroupView.findViewById(R.id.check_Friday))
            setPrimaryDay(5);
        else if (view == dayGroupView.findViewById(R.id.check_Saturday))
            setPrimaryDay(6);

            // second day group
        else if (view == typeGroupView.findViewById(R.id.check_Sunday))
            toggleDay(0);
        else if (view == typeGroupView.findViewById(R.id.check_Monday))
            toggleDay(1);
        else if (view == typeGroupView.findViewById(R.id.check_Tuesday))
            toggleDay(2);
        else if (view == typeGroupView.findViewById(R.id.check_Wednesday))
            toggleDay(3);
        else if (view == typeGroupView.findViewById(R.id.check_Thursday))
            toggleDay(4);
        else if (view == typeGroupView.findViewById(R.id.check_Friday))
            toggleDay(5);
        else if (view == typeGroupView.findViewById(R.id.check_Saturday))
            toggleDay(6);

            // third day group
        else if (view == typeGroupView.findViewById(R.id.buttonSunday))
            selectType(0);
        else if (view == typeGroupView.findViewById(R.id.buttonMonday))
            selectType(1);
        else if (view == typeGroupView.findViewById(R.id.buttonTuesday))
            selectType(2);
        else if (view == typeGroupView.findViewById(R.id.buttonWednesday))
            selectType(3);
        else if (view == typeGroupView.findViewById(R.id.buttonThursday))
            selectType(4);
        else if (view == typeGroupView.findViewById(R.id.buttonFriday))
            selectType(5);
        else if (view == typeGroupView.findViewById(R.id.buttonSaturday))
            selectType(6);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wizard is looked up first because pushDateToWizard below writes into it.
        wizard = PlanWizardFragment.find(getFragmentManager());
        rootView = inflater.inflate(R.layout.fragment_plan_edit, container, false);
        typeGroupView = rootView.findViewById(R.id.dayContainer);
        dayGroupView = rootView.findViewById(R.id.weekContainer);
        // All per-day arrays have seven slots, one per weekday from Sunday.
        dayActive = new boolean[7];
        dayPrimary = new boolean[7];
        initWeekTypes();    //  icons and names of configured day types
        bindTypeViews();    //  association of UI activeChecks with day types by name
        bindDayChecks();    //  primary-day radio enabler
        nameView = (TextView)rootView.findViewById(R.id.text_exercise_name);
        dateView = (TextView)rootView.findViewById(R.id.text_date_summary);
        warningView = (TextView)rootView.findViewById(R.id.text_warning_summary);
        editNameButton = (Button)rootView.findViewById(R.id.button_edit_name);
        editNameButton.setOnClickListener(this);
        editNameButton.setOnTouchListener(buttonTouchListener);
        dateButton = (Button)rootView.findViewById(R.id.button_data_picker);
        dateButton.setOnClickListener(this);
        dateButton.setOnTouchListener(buttonTouchListener);
        // dateView must be bound before resetToToday sets its text. The stats views bound after it
        // are used only by showWeekData, so that method must be called after onCreateView.
        resetToToday();
        pushDateToWizard();
        countView = (TextView)rootView.findViewById(R.id.text_day_count);
        rangeOneView = (TextView)rootView.findViewById(R.id.text_duration_range);
        rangeTwoView = (TextView)rootView.findViewById(R.id.text_duration_average);
        return rootView;
    }

    // drawable for a workout type, in its active or inactive form
    public static int getDayIcon(int type, boolean active) {
        // Each listed type maps to a pair of drawable ids, one for active and one for inactive;
        // type 0 and any unlisted type share the same pair.
        if (type == 0) {
            return !active ? 2131165844 : 2131165842;
        }
        else if (type == 4) {
            return active ? 2131165833 : 2131165834;
        }
        else if (type == 5) {
            return active ? 2131165835 : 2131165836;
        }
        else if (type == 6) {
            return active ? 2131165837 : 2131165838;
        }
        else if (type == 7) {
            return active ? 2131165839 : 2131165840;
        }
        else if (type == 2) {
            return active ? 2131165831 : 2131165832;
        }
        else if (type == 1) {
            return active ? 2131165848 : 2131165849;
        }
        else if (type == 8) {
            return active ? 2131165821 : 2131165822;
        }
        else if (type == 9) {
            return active ? 2131165823 : 2131165824;
        }
        else if (type == 3) {
            return active ? 2131165829 : 2131165830;
        }
        return !active ? 2131165844 : 2131165842;
    }

    @Override
    public void onCancelled(int dialogId) {
    }
    @Override
    public void onConfirmed(int dialogId, String input) {
        nameView.setText(input);
        wizard.title = input;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace(TAG, "onCreate");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.trace(TAG, "onDestroy");
    }
    @Override
    public void onDialogClosed() {
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)  {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * loadDays must come before the summary because it sets the activeCount the string uses. The
     * date is reset to today and pushed, so a reloaded plan starts from the current date. The
     * warning text is prepared but hidden until updateWarningVisibility shows it.
     */
    public void showWeekData(TrainingPlan.WeekStats recs) {
        showWeekStats(recs);
        resetToToday();
        pushDateToWizard();
        loadDays(recs.days);
        summary  = String.format(getString(R.string.full_plan_summary), activeCount);
        warningView.setText(summary);
        warningView.setVisibility(View.GONE);
    }
    private void resetToToday() {
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        String dateString = AppUtils2.formatDateFull(getActivity(), (cal.getTime()));
        dateView.setText(dateString);
    }
    private void showEditNameDialog() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The tag check keeps a second tap from stacking another name dialog while one is showing.
        if (fragmentManager.findFragmentByTag("EDIT_PLAN_NAME") == null) {
            Logger.d(TAG, "editPlanName()");
            int rows = 1;
            // Single-row input prefilled with the current wizard title.
            DialogFragment textDialog = TextInputDialog.newInstance(
                0, rows, getActivity().getResources().getString(R.string.name_label_title), wizard.title,
                 64, 1, getActivity().getResources().getString(android.R.string.ok), true);
            textDialog.show(fragmentManager, "EDIT_PLAN_NAME");
            textDialog.setCancelable(true);
        }
    }
    private int countActiveDays() {
        int count = 0;
        for (int i = 0; i < 7; ++i) {
            if (dayActive[i])
                count++;
        }
        return count;
    }
    /**
     * On a press, calls DisplayUtils.resetView on the other header button and skips ids that are
     * not found. It returns false so the normal click handling still follows.
     */
    private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int[] buttons = new int[]{
                R.id.button_edit_name,
                R.id.button_data_picker,
            };
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                for (int i = 0; i < 2; i++) {
                    View v = rootView.findViewById(buttons[i]);
                    if (v == view || v == null)
                        continue;
                    DisplayUtils.resetView(v);
                }
            }
            return false;
        }
    };

    /**
     * Same pattern as buttonTouchListener for the fourteen active checks and type buttons in
     * typeGroupView; the pressed view itself is skipped.
     */
    private View.OnTouchListener dayTouchListener = new View.OnTouchListener() {
        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int[] dayActiveChecks = new int[] {
                R.id.check_Sunday,
                R.id.check_Monday,
                R.id.check_Tuesday,
                R.id.check_Wednesday,
                R.id.check_Thursday,
                R.id.check_Friday,
                R.id.check_Saturday,
            };
            int [] dayTypeSelectors = new int[] {
                R.id.buttonSunday,
                R.id.buttonMonday,
                R.id.buttonTuesday,
                R.id.buttonWednesday,
                R.id.buttonThursday,
                R.id.buttonFriday,
                R.id.buttonSaturday,
            };
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                for (int i = 0; i < 7; i++) {
                    View v = typeGroupView.findViewById(dayActiveChecks[i]);
                    if (v == view || v == null)
                        continue;
                    DisplayUtils.resetView(v);
                }
                for (int i = 0; i < 7; i++) {
                    View v = typeGroupView.findViewById(dayTypeSelectors[i]);
                    if (v == view || v == null)
                        continue;
                    DisplayUtils.resetView(v);
                }
            }
            return false;
        }
    };
    /**
     * Opens the picker preset with the pending day's current type and name. It is not cancelable,
     * so back and outside taps do not dismiss it.
     */
    private void showWeekTypeDialog() {
        String title = getActivity().getResources().getString(R.string.training_week_title);
        int defaultValue = weekTypes[pendingIndex].typeId;
        String name = weekTypes[pendingIndex].typeName;
        FragmentManager fragmentManager = getChildFragmentManager();
        DialogFragment typeDialog = SportTypeDialog.newInstance(
              defaultValue,
              title,
              name);
          if (typeDialog != null && fragmentManager !=  null) {
              typeDialog.setCancelable(false);
              typeDialog.show(fragmentManager, "DIALOG_TRAINING_WEEK_TYPE");
          }
    }
    /**
     * Rebuilds all seven days from the arrays. Inactive days get the inactive icon and a grey,
     * non-clickable primary check, so a primary check cannot be clicked for an inactive day.
     */
    private void refreshDayViews() {
        for (int i = 0; i < 7; ++i) {
            activeChecks[i].setChecked(dayActive[i]);
            primaryChecks[i].setChecked(dayPrimary[i]);
            int type = weekTypes[i].typeId;
            if (dayActive[i]) {
                typeIcons[i].setImageResource(PlanEditFragment.getDayIcon(type, true));
                primaryChecks[i].setClickable(true);
                primaryChecks[i].setTextColor(Color.BLACK);
            }
            else {
                typeIcons[i].setImageResource(PlanEditFragment.getDayIcon(type, false));
                primaryChecks[i].setClickable(false);
                primaryChecks[i].setTextColor(getResources().getColor(R.color.text_light_grey));
            }
            primaryChecks[i].setHighlightColor(Color.WHITE);
        }
    }

    @Override
    public void onWorkoutSelected(int id, String name) {
        weekTypes[pendingIndex].typeName = name;
        weekTypes[pendingIndex].typeId = id;
        if (dayActive[pendingIndex])
            typeIcons[pendingIndex].setImageResource(PlanEditFragment.getDayIcon(id, true));
        else
            toggleDay(pendingIndex); // turn on if selected
    }
}
