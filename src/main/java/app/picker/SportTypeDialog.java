/*
 * Shows a picker dialog of twelve sport slots, seven outdoor (0–6) and five indoor (7–11), and
 * reports the slot the user checks. In workout mode the slot goes unchanged to an
 * EditDoneListener. Otherwise the incoming stored type index is turned into a slot by
 * mapItemIndex, and the result is turned back by mapTypeIndex and sent to a WorkoutSelectListener
 * with the current type name. The shared selectedFlags array drives the check marks, and
 * onCreateDialog must run first because it reads the arguments, builds that array and inflates the
 * views every handler uses. Child dialogs for heart-rate reminders, custom-name lists and text
 * entry call back into this fragment, which writes custom names to SportTypeSettings and refreshes
 * the checks.
 */
package app.picker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import display.DisplayUtils;
import app.fitness.AppSettings;
import app.heartrate.RemindHrDialog;
import logging.Logger;
import app.util.TextInputDialog;

public class SportTypeDialog extends DialogFragment
        implements View.OnClickListener, TypeDialogFragment.TypeSelectionListener, TextInputDialog.TextInputListener, RemindHrDialog.RemindConfirmListener
{
    private final static String TAG = SportTypeDialog.class.getSimpleName();

    /**
     * Slot index 0–11 once onCreateDialog has run; outside workout mode it is the argument after
     * mapItemIndex. Cancel handling and the initial scroll both read it.
     */
    private int itemIndex;
    private String title;
    private boolean isWorkout;
    private AlertDialog dialog;
    /**
     * Custom names captured when the dialog opens, taken from settings or, for a custom slot
     * outside workout mode, from typeName; cancel compares against these and writes them back.
     */
    private String outdoorCustomString, indoorCustomString;
    /**
     * Outside workout mode this is the label sent with onWorkoutSelected, and mapItemIndex uses
     * empty versus non-empty to choose between the "others" slot and the custom slot.
     */
    private String typeName;
    /**
     * Becomes true only when the text-input dialog returns a non-empty name; only then does cancel
     * try to restore the captured names.
     */
    private boolean customStringChanged;
    private SportTypeSettings settings;
    /**
     * Side of the custom dialog opened last; onConfirmed and saveAndUpdateTypeString use it to
     * decide which name list and label to change.
     */
    private boolean isOutdoor;
    private View contentView;

    private CheckedTextView outdoorRunWalkCheck, outdoorHikingCheck, outdoorOtherCheck, outdoorMountainBikeCheck,
            outdoorSkatingCheck, outdoorCustomCheck, outdoorCyclingCheck;
    private CheckedTextView indoorRunWalkCheck, indoorGymCheck, indoorYogaCheck, indoorOtherCheck, indoorCustomCheck;
    private TextView outdoorCustomText, indoorCustomText;

    /**
     * Twelve flags indexed by slot, with at most one true as built by buildSelection;
     * getSelectedIdx stops at the first true entry.
     */
    private boolean[] selectedFlags;

    // Listeners / callbacks

    public interface EditDoneListener
    {
        /**
         * Receives the slot index 0–11 as is, with no translation to a stored type index.
         */
        void onEditDone(int idx);
    }

    public interface WorkoutSelectListener
    {
        /**
         * idx is the stored type index produced by mapTypeIndex, and label is the current
         * typeName, which is empty for non-custom choices.
         */
        void onWorkoutSelected(int idx, String label);
        /**
         * Called only on cancel, and only on a parent fragment; unlike the other notifiers it
         * never falls back to the activity.
         */
        void onDialogClosed();
    }

    // Factory methods

    public static SportTypeDialog newWorkoutInstance(int idx, String title)
    {
        Logger.d(TAG, "DialogType newInstance");
        SportTypeDialog frag = new SportTypeDialog();
        Bundle args = new Bundle();
        args.putInt("itemIndex", idx);
        args.putString("sTitle", title);
        args.putString("sTypeName", "");
        args.putBoolean("isWorkout", true);
        frag.setArguments(args);
        return frag;
    }
    /**
     * Non-workout mode: idx is a stored type index that onCreateDialog translates with
     * mapItemIndex, and typeName picks between the "others" and custom slots.
     */
    public static SportTypeDialog newInstance(int idx, String title, String typeName)
    {
        SportTypeDialog frag = new SportTypeDialog();
        Bundle args = new Bundle();
        args.putInt("itemIndex", idx);
        args.putString("sTitle", title);
        args.putString("sTypeName", typeName);
        args.putBoolean("isWorkout", false);
        frag.setArguments(args);
        return frag;
    }

    // Constructor

    public SportTypeDialog()
    {
        // Keeps the same fragment instance across configuration changes, so fields such as
        // selectedFlags and the captured names survive a rotation.
        setRetainInstance(true);
    }

    // Remind-hr preference check

    private boolean isRemindEnabled(int typeIdx)
    {
        // Same key format as the one handed to RemindHrDialog, so a flag that dialog stores is
        // read here. A missing flag counts as false, and selectSportType then shows the reminder
        // first.
        String key = String.format("KEY_SPORT_TYPE_REMIND_%d", typeIdx);
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(key, false);
    }

    // Button touch feedback

    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        @SuppressLint("NewApi")
        public boolean onTouch(View view, MotionEvent event)
        {
            // Holds both the label buttons and the check views, 24 ids in all, so pressing either
            // kind clears the pressed look of every other option.
            int[] allButtons = {
                    R.id.SPORT_OUTDOOR_RUNNING_WALKING,
                    R.id.SPORT_OUTDOOR_CYCLING,
                    R.id.SPORT_OUTDOOR_HIKING,
                    R.id.SPORT_OUTDOOR_MOUNTAIN_BIKING,
                    R.id.SPORT_OUTDOOR_SKATING,
                    R.id.SPORT_OUTDOOR_OTHERS,
                    R.id.SPORT_OUTDOOR_OTHERS_CUSTOM,
                    R.id.SPORT_INDOOR_RUNNING_WALKING,
                    R.id.SPORT_INDOOR_GYM,
                    R.id.SPORT_INDOOR_YOGA,
                    R.id.SPORT_INDOOR_OTHERS,
                    R.id.SPORT_INDOOR_OTHERS_CUSTOM,
                    R.id.SPORT_OUTDOOR_RUNNING_WALKING_CHECKED,
                    R.id.SPORT_OUTDOOR_CYCLING_CHECKED,
                    R.id.SPORT_OUTDOOR_HIKING_CHECKED,
                    R.id.SPORT_OUTDOOR_MOUNTAIN_BIKING_CHECKED,
                    R.id.SPORT_OUTDOOR_SKATING_CHECKED,
                    R.id.SPORT_OUTDOOR_OTHERS_CHECKED,
                    R.id.SPORT_OUTDOOR_OTHERS_CUSTOM_CHECKED,
                    R.id.SPORT_INDOOR_RUNNING_WALKING_CHECKED,
                    R.id.SPORT_INDOOR_GYM_CHECKED,
                    R.id.SPORT_INDOOR_YOGA_CHECKED,
                    R.id.SPORT_INDOOR_OTHERS_CHECKED,
                    R.id.SPORT_INDOOR_OTHERS_CUSTOM_CHECKED
            };

            // On touch down, every other option view is reset
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    int size = allButtons.length;
                    for (int i = 0; i < size; i++)
                    {
                        View otherBtn = contentView.findViewById(allButtons[i]);
                        if (otherBtn != view) DisplayUtils.resetView(otherBtn);
                    }
                    break;
                }
            }
            // Returning false leaves the event unconsumed, so the view's own press handling and
            // its click listener still run.
            return false;
        }
    };

    // Selection helpers

    private boolean[] buildSelection(int idx)
    {
        // Exactly one flag is true for idx 0–11; any other idx leaves all twelve false.
        boolean[] flags = new boolean[12];
        for (int i = 0; i < 12; i++)
        {
            flags[i] = (i == idx);
        }
        return flags;
    }

    /**
     * Turns a stored type index into a slot and is the inverse of mapTypeIndex. Example: type 4
     * gives slot 1 and mapTypeIndex(1) gives 4 again. Types 2 and 3 each cover two slots, and an
     * unknown type falls back to slot 0.
     */
    private int mapItemIndex(int pos) {
        if (pos == 0) return 0;
        else if (pos == 4) return 1;
        else if (pos == 5) return 2;
        else if (pos == 6) return 3;
        else if (pos == 7) return 4;
        else if (pos == 2) {
            // typeName is never null here because onCreateDialog replaces null with "" before it
            // calls this method.
            if (typeName.equals("")) return 5;
            else return 6;
        } else if (pos == 1) return 7;
        else if (pos == 8) return 8;
        else if (pos == 9) return 9;
        else if (pos == 3) {
            if (typeName.equals("")) return 10;
            else return 11;
        }
        return 0;
    }

    /**
     * With updateOnly true only the check marks change and the dialog stays open; with false the
     * slot is also reported, which dismisses the dialog once a listener is found.
     */
    private void applySelection(int pos, boolean updateOnly)
    {
        selectedFlags = buildSelection(pos);
        updateCheckStates();
        if (!updateOnly)
        {
            if (isWorkout)
            {
                notifyEditDone(pos);
            }
            else
            {
                notifyWorkoutSelected(pos);
            }
        }
    }

    private int getSelectedIdx()
    {
        int i;
        // Linear scan for the first true flag; it relies on selectedFlags holding a true entry.
        for (i = 0; !selectedFlags[i]; i++);
        Logger.d(TAG, "getSelectedIdx = " + i);
        return i;
    }

    // Type index mapping

    // Maps a list position back to the stored sport type index
    private int mapTypeIndex(int pos) {
        switch (pos)
        {
            default:
            case 0: return 0;
            case 1: return 4;
            case 2: return 5;
            case 3: return 6;
            case 4: return 7;
            case 5:
            case 6: return 2;
            case 7: return 1;
            case 8: return 8;
            case 9: return 9;
            case 10:
            case 11:
                return 3;
        }
    }

    // Listener notifiers

    private void notifyParentClosed()
    {
    	Fragment fragment = getParentFragment();
        if (fragment instanceof SportTypeDialog.WorkoutSelectListener)
        {
        	((SportTypeDialog.WorkoutSelectListener) fragment).onDialogClosed();
        }
    }

    private void notifyEditDone(int pos)
    {
        Logger.d(TAG, "editDone idx = " + pos);

        // Tries the parent fragment first, then the activity. If neither implements the listener
        // it returns without dismissing, and the dialog stays open.
        Object fragment = getParentFragment();
        if (!(fragment instanceof SportTypeDialog.EditDoneListener))
        {
            fragment = getActivity();
            if (!(fragment instanceof SportTypeDialog.EditDoneListener))
            {
                return;
            }
        }

        ((SportTypeDialog.EditDoneListener) fragment).onEditDone(pos);
        // Dismissal happens only after the listener has been called.
        dialog.dismiss();
    }

    private void notifyWorkoutSelected(int pos)
    {
        // The slot is converted before lookup, so the listener always gets a stored type index,
        // never a slot.
        int idx = mapTypeIndex(pos);
        Object fragment = getParentFragment();
        if (!(fragment instanceof SportTypeDialog.WorkoutSelectListener))
        {
            fragment = getActivity();
            if (!(fragment instanceof SportTypeDialog.WorkoutSelectListener))
            {
                return;
            }
        }

        ((SportTypeDialog.WorkoutSelectListener) fragment).onWorkoutSelected(idx, typeName);
        dialog.dismiss();
    }

    // UI initialization

    private void initViews()
    {
        contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_sport_type, null);

        // buttons[i] and checks[i] belong to the same slot i, in the order selectedFlags and
        // updateCheckStates use; the three lists must change together.
        int[] buttons = {
                R.id.SPORT_OUTDOOR_RUNNING_WALKING,
                R.id.SPORT_OUTDOOR_CYCLING,
                R.id.SPORT_OUTDOOR_HIKING,
                R.id.SPORT_OUTDOOR_MOUNTAIN_BIKING,
                R.id.SPORT_OUTDOOR_SKATING,
                R.id.SPORT_OUTDOOR_OTHERS,
                R.id.SPORT_OUTDOOR_OTHERS_CUSTOM,
                R.id.SPORT_INDOOR_RUNNING_WALKING,
                R.id.SPORT_INDOOR_GYM,
                R.id.SPORT_INDOOR_YOGA,
                R.id.SPORT_INDOOR_OTHERS,
                R.id.SPORT_INDOOR_OTHERS_CUSTOM
        };
        int[] checks = {
                R.id.SPORT_OUTDOOR_RUNNING_WALKING_CHECKED,
                R.id.SPORT_OUTDOOR_CYCLING_CHECKED,
                R.id.SPORT_OUTDOOR_HIKING_CHECKED,
                R.id.SPORT_OUTDOOR_MOUNTAIN_BIKING_CHECKED,
                R.id.SPORT_OUTDOOR_SKATING_CHECKED,
                R.id.SPORT_OUTDOOR_OTHERS_CHECKED,
                R.id.SPORT_OUTDOOR_OTHERS_CUSTOM_CHECKED,
                R.id.SPORT_INDOOR_RUNNING_WALKING_CHECKED,
                R.id.SPORT_INDOOR_GYM_CHECKED,
                R.id.SPORT_INDOOR_YOGA_CHECKED,
                R.id.SPORT_INDOOR_OTHERS_CHECKED,
                R.id.SPORT_INDOOR_OTHERS_CUSTOM_CHECKED
        };

        // Label and check get the same touch and click listeners, so onClick must tell them apart
        // by view identity.
        for (int i = 0; i < buttons.length; i++)
        {
            Button btn = (Button) contentView.findViewById(buttons[i]);
            btn.setOnTouchListener(touchListener);
            btn.setOnClickListener(this);

            CheckedTextView cb = (CheckedTextView) contentView.findViewById(checks[i]);
            cb.setOnTouchListener(touchListener);
            cb.setOnClickListener(this);
        }

        outdoorRunWalkCheck = (CheckedTextView) contentView.findViewById(checks[0]);
        outdoorCyclingCheck = (CheckedTextView) contentView.findViewById(checks[1]);
        outdoorHikingCheck = (CheckedTextView) contentView.findViewById(checks[2]);
        outdoorMountainBikeCheck = (CheckedTextView) contentView.findViewById(checks[3]);
        outdoorSkatingCheck = (CheckedTextView) contentView.findViewById(checks[4]);
        outdoorOtherCheck = (CheckedTextView) contentView.findViewById(checks[5]);
        outdoorCustomCheck = (CheckedTextView) contentView.findViewById(checks[6]);

        indoorRunWalkCheck = (CheckedTextView) contentView.findViewById(checks[7]);
        indoorGymCheck = (CheckedTextView) contentView.findViewById(checks[8]);
        indoorYogaCheck = (CheckedTextView) contentView.findViewById(checks[9]);
        indoorOtherCheck = (CheckedTextView) contentView.findViewById(checks[10]);
        indoorCustomCheck = (CheckedTextView) contentView.findViewById(checks[11]);

        outdoorCustomText = (TextView) contentView.findViewById(R.id.SPORT_OUTDOOR_OTHER_CUSTOM_NAME);
        String customName;
        if (isWorkout) customName = SportTypeSettings.getWorkoutOutdoorName(getActivity());
        else customName = SportTypeSettings.getOutdoorName(getActivity());

        // A single space is the stored value for "no custom name"; the placeholder text is shown
        // in the muted colour, and a real name is shown in black.
        if (customName.equals(" "))
        {
            outdoorCustomText.setText(R.string.workout_custom_name);
            outdoorCustomText.setTextColor(getActivity().getResources().getColor(R.color.common_seekbar_min_size_text));
        }
        else
        {
            outdoorCustomText.setText(customName);
            outdoorCustomText.setTextColor(getActivity().getResources().getColor(R.color.common_black));
        }

        indoorCustomText = (TextView) contentView.findViewById(R.id.SPORT_INDOOR_OTHER_CUSTOM_NAME);
        String indoorName;
        if (isWorkout) indoorName = SportTypeSettings.getWorkoutIndoorName(getActivity());
        else indoorName = SportTypeSettings.getIndoorName(getActivity());

        if (indoorName.equals(" "))
        {
            indoorCustomText.setText(R.string.workout_custom_name);
            indoorCustomText.setTextColor(getActivity().getResources().getColor(R.color.common_seekbar_min_size_text));
        }
        else
        {
            indoorCustomText.setText(indoorName);
            indoorCustomText.setTextColor(getActivity().getResources().getColor(R.color.common_black));
        }

        // Draws the checks from selectedFlags, so onCreateDialog has to build that array before
        // calling initViews.
        updateCheckStates();

        updateCustomButtons();
    }

    private void updateCheckStates()
    {
        outdoorRunWalkCheck.setChecked(selectedFlags[0]);
        outdoorCyclingCheck.setChecked(selectedFlags[1]);
        outdoorHikingCheck.setChecked(selectedFlags[2]);
        outdoorMountainBikeCheck.setChecked(selectedFlags[3]);
        outdoorSkatingCheck.setChecked(selectedFlags[4]);
        outdoorOtherCheck.setChecked(selectedFlags[5]);
        outdoorCustomCheck.setChecked(selectedFlags[6]);

        indoorRunWalkCheck.setChecked(selectedFlags[7]);
        indoorGymCheck.setChecked(selectedFlags[8]);
        indoorYogaCheck.setChecked(selectedFlags[9]);
        indoorOtherCheck.setChecked(selectedFlags[10]);
        indoorCustomCheck.setChecked(selectedFlags[11]);
    }

    /**
     * A custom check with no stored name is made non-clickable, so its click never reaches
     * onClick; the user has to enter a name through the custom button first.
     */
    private void updateCustomButtons() {
        String name;
        if (isWorkout) name = SportTypeSettings.getWorkoutOutdoorName(getActivity());
        else name = SportTypeSettings.getOutdoorName(getActivity());
        Logger.d(TAG, "check outdoor string = " + name);
        if (name.equals(" ")) {
            outdoorCustomCheck.setClickable(false);
        } else {
            outdoorCustomCheck.setClickable(true);
        }

        if (isWorkout) name = SportTypeSettings.getWorkoutIndoorName(getActivity());
        else name = SportTypeSettings.getIndoorName(getActivity());
        Logger.d(TAG, "check indoor string = " + name);
        if (name.equals(" ")) {
            indoorCustomCheck.setClickable(false);
        } else {
            indoorCustomCheck.setClickable(true);
        }
    }

    // Dialog creation

    @Override
    public Dialog onCreateDialog(Bundle savedState)
    {
    	Activity activity = getActivity();
        // Arguments are read again on every onCreateDialog call, so the starting state always
        // comes from the factory values.
        itemIndex = getArguments().getInt("itemIndex");
        title = getArguments().getString("sTitle");
        typeName = getArguments().getString("sTypeName");
        if (typeName == null) typeName = "";
        isWorkout = getArguments().getBoolean("isWorkout");
        // Only non-workout callers pass a stored type index; workout callers already pass a slot.
        if (!isWorkout) itemIndex = mapItemIndex(itemIndex);
        customStringChanged = false;

        selectedFlags = buildSelection(itemIndex);

        settings = SportTypeSettings.load(activity);
        outdoorCustomString = isWorkout ? settings.workoutOutdoorName : settings.outdoorName;
        indoorCustomString = isWorkout ? settings.workoutIndoorName : settings.indoorName;

        // A caller-supplied name overrides the stored custom name for the custom slot. Example:
        // type 2 with typeName "Kayak" maps to slot 6, so outdoorCustomString becomes "Kayak".
        if (!isWorkout && !typeName.isEmpty()) {
            if (itemIndex == 6) outdoorCustomString = typeName;
            else if (itemIndex == 11) indoorCustomString = typeName;
        }

        // Settings are synced before initViews so the labels and clickable states read the updated
        // names.
        syncCustomStrings();
        initViews();

        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                            // Reports whichever slot is checked right now, including one checked
                            // through selectSportType while the reminder was shown without being
                            // reported.
                            int idx = getSelectedIdx();
                            if (isWorkout) notifyEditDone(idx);
                            else notifyWorkoutSelected(idx);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The names captured at open are restored only when a new name was typed
                        // during this session. Any slot other than 6 is treated as indoor, and
                        // checkCustomString restores only when the slot matches that side.
                        if (customStringChanged)
                        {
                            boolean isOutdoor = (itemIndex == 6);
                            checkCustomString(isOutdoor);
                        }
                        notifyParentClosed();
                    }
                }).create();

        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        // contentView already exists at this point, which the delayed scroll needs.
        setInitialScroll();

        return dialog;
    }

    private void syncCustomStrings()
    {
        // Workout mode copies a non-blank non-workout name into an empty workout name; otherwise
        // the captured names are written to settings, or the workout names fill empty non-workout
        // ones. Whether initCustomString runs depends on the captured strings, not on values just
        // written.
        if (isWorkout)
        {
            if (settings.workoutOutdoorName.equals(" ") && !settings.outdoorName.equals(" "))
            {
                SportTypeSettings.setWorkoutOutdoorName(getActivity(), settings.outdoorName);
            }
            if (settings.workoutIndoorName.equals(" ") && !settings.indoorName.equals(" "))
            {
                SportTypeSettings.setWorkoutIndoorName(getActivity(), settings.indoorName);
            }
        }
        else
        {
            if (!outdoorCustomString.equals(" "))
            {
                SportTypeSettings.setOutdoorName(getActivity(), outdoorCustomString);
            }
            else if (settings.outdoorName.equals(" ") && !settings.workoutOutdoorName.equals(" "))
            {
                SportTypeSettings.setOutdoorName(getActivity(), settings.workoutOutdoorName);
            }

            if (!indoorCustomString.equals(" "))
            {
                SportTypeSettings.setIndoorName(getActivity(), indoorCustomString);
            }
            else if (settings.indoorName.equals(" ") && !settings.workoutIndoorName.equals(" "))
            {
                SportTypeSettings.setIndoorName(getActivity(), settings.workoutIndoorName);
            }
        }

        if (!outdoorCustomString.equals(" "))
        {
            initCustomString(true);
        }
        if (!indoorCustomString.equals(" "))
        {
            initCustomString(false);
        }
    }

    /**
     * When the lookup for the side returns -1, the captured name for that side is added to its
     * name list.
     */
    private void initCustomString(boolean isOutdoor) {
        Logger.d(TAG, "findTrainCustomString() isOutdoor = " + isOutdoor);

        if (isOutdoor) {
            Logger.d(TAG, "outdoorDefCustomString = " + outdoorCustomString);
            int idx = SportTypeSettings.findOutdoorNameIndex(getActivity(), isWorkout);
            if (idx == -1) {
                SportTypeSettings.addOutdoorName(getActivity(), outdoorCustomString);
            }
        } else {
            Logger.d(TAG, "indoorDefCustomString = " + indoorCustomString);
            int idx = SportTypeSettings.findIndoorNameIndex(getActivity(), isWorkout);
            if (idx == -1) {
                SportTypeSettings.addIndoorName(getActivity(), indoorCustomString);
            }
        }
    }

    // Lifecycle

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedState)
    {
        super.onActivityCreated(savedState);
    }

    // RemindHrDialog callback

    @Override
    public void onRemindConfirmed(int idx)
    {
        // idx is the slot passed to RemindHrDialog.newInstance; updateOnly keeps the dialog open,
        // so the user still confirms with OK.
        applySelection(idx, true);
    }

    // TypeDialogFragment callback

    @Override
    public void onTypeSelected(String typeStr)
    {
    	Logger.d(TAG, "Custom String = " + typeStr);
        // A name chosen from the existing custom list becomes the current name for the side in
        // isOutdoor, and its custom slot is checked.
        saveAndUpdateTypeString(typeStr);
    }

    // TextInputDialog callback

    @Override
    public void onConfirmed(int dialogId, String value)
    {
        Logger.d(TAG, "onEditTextDone text = " + value);
        // 19 is the id showEditTextDialog gives to TextInputDialog; other ids and empty input are
        // ignored, so customStringChanged stays false for them.
        if (dialogId == 19){
            if (!TextUtils.isEmpty(value)) {
                // The new name joins the list of the side opened last and then becomes that side's
                // current name.
                if (isOutdoor) SportTypeSettings.addOutdoorName(getActivity(), value);
                else SportTypeSettings.addIndoorName(getActivity(), value);

                saveAndUpdateTypeString(value);
                customStringChanged = true;
            }
        }
    }

    @Override
    public void onCancelled(int id) {
    }

    @Override
    public void onAddNewRequested()
    {
        // Reached when the custom-name list asks for a new entry, so the user goes on to the
        // text-input dialog.
        showEditTextDialog();
    }

    // Scroll to current item

    private void setInitialScroll()
    {
        // Slots 0–3 are left at the top; later slots are scrolled into view.
        if (itemIndex > 3) scrollToSelected();
    }

    private void scrollToSelected() {
        // The Handler is tied to the creating thread, which is the UI thread here. The worker
        // sleeps 100 ms and posts the scroll back, so the scroll view is touched only on the UI
        // thread after layout has had time to run.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scView = (ScrollView) contentView.findViewById(R.id.scrollview_sport_type_list);
                        // Example: slot 7 gives y = (7 + 1) × 50 = 400 pixels. The last slot, 11,
                        // goes to the scroll view's bottom instead.
                        int y = (itemIndex + 1) * 50;
                        if (itemIndex == 11) y = scView.getBottom();
                        scView.scrollTo(0, y);
                    }
                });
            }
        }).start();

    }

    // Click handler

    @Override
    public void onClick(View v)
    {
        // Each standard option accepts its label or its check. For the custom options only the
        // check selects the stored name, while the label button opens a custom-name dialog.
        if (v == contentView.findViewById(R.id.SPORT_OUTDOOR_RUNNING_WALKING) ||
                v == contentView.findViewById(R.id.SPORT_OUTDOOR_RUNNING_WALKING_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_OUTDOOR_RUNNING_WALKING");
            // Running/walking and hiking, outdoors and indoors, clear the type name and report at
            // once, with no reminder.
            saveCustomString("");
            applySelection(0, false);
        }
        else if (v == contentView.findViewById(R.id.SPORT_OUTDOOR_CYCLING) ||
                v == contentView.findViewById(R.id.SPORT_OUTDOOR_CYCLING_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_OUTDOOR_CYCLING");
            String title = getActivity().getResources().getString(R.string.workout_sport_cycling);
            // The third argument is the stored type index of the slot, mapTypeIndex(1) = 4, and it
            // names the reminder preference key.
            selectSportType(title, 1, 4);
        }
        else if (v == contentView.findViewById(R.id.SPORT_OUTDOOR_HIKING) ||
                v == contentView.findViewById(R.id.SPORT_OUTDOOR_HIKING_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_OUTDOOR_HIKING");
            saveCustomString("");
            applySelection(2, false);
        }
        else if (v == contentView.findViewById(R.id.SPORT_OUTDOOR_MOUNTAIN_BIKING) ||
                v == contentView.findViewById(R.id.SPORT_OUTDOOR_MOUNTAIN_BIKING_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_OUTDOOR_MOUNTAIN_BIKING");
            String title = getActivity().getResources().getString(R.string.workout_sport_mountain_biking);
            selectSportType(title, 3, 6);
        }
        else if (v == contentView.findViewById(R.id.SPORT_OUTDOOR_SKATING) ||
                v == contentView.findViewById(R.id.SPORT_OUTDOOR_SKATING_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_OUTDOOR_SKATING");
            String title = getActivity().getResources().getString(R.string.workout_sport_skating);
            selectSportType(title, 4, 7);
        }
        else if (v == contentView.findViewById(R.id.SPORT_OUTDOOR_OTHERS) ||
                v == contentView.findViewById(R.id.SPORT_OUTDOOR_OTHERS_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_OUTDOOR_OTHERS");
            String title = getActivity().getResources().getString(R.string.workout_sport_others_outdoor);
            selectSportType(title, 5, 2);
        }
        else if (v == contentView.findViewById(R.id.SPORT_OUTDOOR_OTHERS_CUSTOM_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_OUTDOOR_OTHERS_CUSTOM");
            // The stored custom name becomes the current type name, so a non-workout listener gets
            // it as the label.
            saveCustomString(isWorkout ? SportTypeSettings.getWorkoutOutdoorName(getActivity()) : SportTypeSettings.getOutdoorName(getActivity()));
            applySelection(6, false);
        }
        else if (v == contentView.findViewById(R.id.SPORT_INDOOR_RUNNING_WALKING) ||
                v == contentView.findViewById(R.id.SPORT_INDOOR_RUNNING_WALKING_CHECKED))
        {
            Logger.d(TAG, "onClick : SPORT_INDOOR_RUNNING_WALKING");
            saveCustomString("");
            applySelection(7, false);
        }
        else if (v == contentView.findViewById(R.id.SPORT_INDOOR_GYM) ||
                v == contentView.findViewById(R.id.SPORT_INDOOR_GYM_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_INDOOR_GYM");
            String title = getActivity().getResources().getString(R.string.workout_sport_gym);
            selectSportType(title, 8, 8);
        }
        else if (v == contentView.findViewById(R.id.SPORT_INDOOR_YOGA) ||
                v == contentView.findViewById(R.id.SPORT_INDOOR_YOGA_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_INDOOR_YOGA");
            String title = getActivity().getResources().getString(R.string.workout_sport_yoga);
            selectSportType(title, 9, 9);
        }
        else if (v == contentView.findViewById(R.id.SPORT_INDOOR_OTHERS) ||
                v == contentView.findViewById(R.id.SPORT_INDOOR_OTHERS_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_INDOOR_OTHERS");
            String title = getActivity().getResources().getString(R.string.workout_sport_others_indoor);
            selectSportType(title, 10, 3);
        }
        else if (v == contentView.findViewById(R.id.SPORT_INDOOR_OTHERS_CUSTOM_CHECKED))
        {
            Logger.d(TAG,"onClick : SPORT_INDOOR_OTHERS_CUSTOM");
            saveCustomString(isWorkout ? SportTypeSettings.getWorkoutIndoorName(getActivity()) : SportTypeSettings.getIndoorName(getActivity()));
            applySelection(11, false);
        }
        else if (v == contentView.findViewById(R.id.SPORT_OUTDOOR_OTHERS_CUSTOM))
        {
            Logger.d(TAG, "onClick : SPORT_OUTDOOR_OTHERS");
            showCustomTypeDialog(true);
        }
        else if (v == contentView.findViewById(R.id.SPORT_INDOOR_OTHERS_CUSTOM))
        {
            Logger.d(TAG, "onClick : SPORT_INDOOR_OTHERS");
            showCustomTypeDialog(false);
        }
    }

    /**
     * If the reminder flag for remindIdx is false, the slot is checked locally and the reminder
     * dialog is shown without reporting; otherwise the slot is reported and the dialog dismissed.
     */
    private void selectSportType(String title, int idx, int remindIdx)
    {
        // Any custom type name is cleared first, because a standard type reports an empty label.
        saveCustomString("");
        if (!isRemindEnabled(remindIdx))
        {
            selectedFlags = buildSelection(idx);
            updateCheckStates();
            showRemindDialog(idx, title, remindIdx);
        }
        else
        {
            applySelection(idx, false);
        }
    }

    // Custom type dialog

    private void showCustomTypeDialog(boolean isOutdoor)
    {
        // Stores the side for the callbacks that follow. With no name yet the user goes straight
        // to text entry; otherwise the list picker opens, and its tag check stops a second copy on
        // a repeated tap.
        this.isOutdoor = isOutdoor;
        String outdoor = isWorkout ? SportTypeSettings.getWorkoutOutdoorName(getActivity()) : SportTypeSettings.getOutdoorName(getActivity());
        String indoor = isWorkout ? SportTypeSettings.getWorkoutIndoorName(getActivity()) : SportTypeSettings.getIndoorName(getActivity());

        boolean needEdit = (isOutdoor && outdoor.equals(" ")) || (!isOutdoor && indoor.equals(" "));
        if (needEdit)
        {
            showEditTextDialog();
        }
        else
        {
            FragmentManager fm = getChildFragmentManager();
            Fragment existing = fm.findFragmentByTag("DIALOG_CUSTOM");
            if (existing == null)
            {
                Logger.d(TAG, "showDialogTypeCustom isOutdoor = " + isOutdoor);
                DialogFragment dialog = TypeDialogFragment.newInstance(isOutdoor, isWorkout);
                dialog.show(fm, "DIALOG_CUSTOM");
                dialog.setCancelable(true);
            }
        }
    }

    private void showEditTextDialog()
    {
        FragmentManager fm = getChildFragmentManager();
        Fragment existing = fm.findFragmentByTag("EDIT_TYPE");
        if (existing == null)
        {
            Logger.d(TAG, "showDialogEditText");
            // 19 is the dialog id that onConfirmed checks for.
            DialogFragment dialog = TextInputDialog.newInstance(19, 1,
                    getActivity().getResources().getString(R.string.workout_training_add_new_type), "",
                    64, 1, getActivity().getResources().getString(android.R.string.ok), true);
            dialog.show(fm, "EDIT_TYPE");
            dialog.setCancelable(true);
        }
    }

    // Remind HR dialog

    private void showRemindDialog(int selectedIdx, String title, int remindIdx)
    {
        FragmentManager fm = getChildFragmentManager();
        Fragment existing = fm.findFragmentByTag("DIALOG_REMIND_HR");
        if (existing == null)
        {
            DialogFragment dialog = RemindHrDialog.newInstance(selectedIdx, title,
                    getActivity().getResources().getString(R.string.workout_sport_remind_heartrate),
                    String.format("KEY_SPORT_TYPE_REMIND_%d", remindIdx));
            // Not cancelable, so the reminder has to be answered through its own buttons.
            dialog.setCancelable(false);
            dialog.show(fm, "DIALOG_REMIND_HR");
        }
    }

    // Custom string save / update / restore

    private void saveCustomString(String typeName)
    {
        // Workout mode stores the name in AppSettings and leaves the typeName field alone;
        // otherwise only the field changes, and it later goes out with onWorkoutSelected. Passing
        // "" clears it.
        if (isWorkout)
        {
            Logger.d(TAG, "saveCustomString() : " + typeName + " isOutdoor = " + isOutdoor);
            AppSettings.getInstance(getActivity()).setWorkoutTypeName(typeName);
        }
        else
        {
            this.typeName = typeName;
        }
    }

    private void saveAndUpdateTypeString(String typeName)
    {
        Logger.d(TAG, "saveAndUpdateTypeString() : " + typeName + " isOutdoor = " + isOutdoor);

        // The custom name for the side in isOutdoor is stored, its label set in black and its
        // custom slot checked. The dialog stays open and nothing is reported.
        saveCustomString(typeName);

        int idx;
        if (isOutdoor)
        {
            if (isWorkout)
            {
                SportTypeSettings.setWorkoutOutdoorName(getActivity(), typeName);
            }
            else
            {
                SportTypeSettings.setOutdoorName(getActivity(), typeName);
            }
            outdoorCustomText.setText(typeName);
            outdoorCustomText.setTextColor(getActivity().getResources().getColor(R.color.common_black));
            idx = isWorkout ? 6 : 6;
        }
        else
        {
            if (isWorkout)
            {
                SportTypeSettings.setWorkoutIndoorName(getActivity(), typeName);
            }
            else
            {
                SportTypeSettings.setIndoorName(getActivity(), typeName);
            }
            indoorCustomText.setText(typeName);
            indoorCustomText.setTextColor(getActivity().getResources().getColor(R.color.common_black));
            idx = isWorkout ? 11 : 11;
        }

        applySelection(idx, true);
    }

    /**
     * Restores only when the stored name differs from the one captured at open and itemIndex is
     * that side's custom slot (6 outdoor, 11 indoor).
     */
    private void checkCustomString(boolean isOutdoor) {
        Logger.d(TAG, "checkCustomString() isOutdoor = " + isOutdoor);

        if (isOutdoor) {
            String storedName = isWorkout ? SportTypeSettings.getWorkoutOutdoorName(getActivity()) : SportTypeSettings.getOutdoorName(getActivity());
            if (!outdoorCustomString.equals(storedName)) {
                if (itemIndex == 6) {
                    restoreCustomString(true);
                }
            }
        } else {
            String storedName = isWorkout ? SportTypeSettings.getWorkoutIndoorName(getActivity()) : SportTypeSettings.getIndoorName(getActivity());
            if (!indoorCustomString.equals(storedName)) {
                if (itemIndex == 11) {
                    restoreCustomString(false);
                }
            }
        }
    }

    /**
     * Writes the captured name back as the side's current name, in workout mode also through
     * saveCustomString, then sets that side's name count to 1 and adds the captured name again.
     */
    private void restoreCustomString(boolean isOutdoor) {
        Logger.d(TAG, "restoreCustomString() isOutdoor = " + isOutdoor);

        if (isOutdoor) {
            Logger.d(TAG, "outdoorDefCustomString = " + outdoorCustomString);

            if (isWorkout)
            {
                saveCustomString(outdoorCustomString);
                SportTypeSettings.setWorkoutOutdoorName(getActivity(), outdoorCustomString);
            }
            else
            {
                SportTypeSettings.setOutdoorName(getActivity(), outdoorCustomString);
            }
            SportTypeSettings.setOutdoorNameCount(getActivity(), 1);
            SportTypeSettings.addOutdoorName(getActivity(), outdoorCustomString);
        } else {
            Logger.d(TAG, "indoorDefCustomString = " + indoorCustomString);

            if (isWorkout)
            {
                saveCustomString(indoorCustomString);
                SportTypeSettings.setWorkoutIndoorName(getActivity(), indoorCustomString);
            }
            else
            {
                SportTypeSettings.setIndoorName(getActivity(), indoorCustomString);
            }
            SportTypeSettings.setIndoorNameCount(getActivity(), 1);
            SportTypeSettings.addIndoorName(getActivity(), indoorCustomString);
        }
    }
}
