/*
 * Asks for a number through one or two NumberPickers in an AlertDialog and hands the picked value
 * to the host activity. The caller sets the mode, and optionally outputType and the preference,
 * before the dialog is created. onCreateDialog then picks the layout, the range and the start
 * value for that mode. Once a value has been saved, it starts from the stored height (mode 2) or
 * weight (mode 3) in AppSettings, converted to feet and inches or to pounds under the imperial
 * unit system. onValueChange keeps the result label current, the OK handler reports selectedValue
 * through SeekResultListener, and onDismiss writes a list index into the target preference.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.branotix.fenvazo.R;

import app.fitness.AppSettings;

public class SettingSeekFragment extends DialogFragment implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter
{
	// Picker ranges: { default value, max, min }
	public static final int[] RANGE_DEFAULT = { 50,  100, 0 };
	/**
	 * Modes 11 and 12 index displayValues relative to this array's minimum, so changing its 3
	 * shifts which labels they show.
	 */
	public static final int[] RANGE_MODE_1 = {  8,   18, 3  };
    public static final int[] RANGE_MODE_11 = { 18,   18, 3  };
    public static final int[] RANGE_MODE_12 = { 3,   18, 3  };
	/**
	 * Whole centimetres for metric height and whole feet for imperial height; the second picker
	 * supplies the fraction.
	 */
	public static final int[] RANGE_CM = {160,  230, 45 };
    public static final int[] RANGE_FEET = {5,    8, 1  };
	public static final int[] RANGE_KG = {70,  160, 10 };
    public static final int[] RANGE_LB = { 140,  352, 20  };
    // Ranges of the second picker
    public static final int[] RANGE_DECIMAL = { 0,  9, 0 };
    public static final int[] RANGE_INCHES = { 0,  11, 0  };
    public static final int[] RANGE_MODE_4 = { 20, 120, 1 };
	/**
	 * Same layout as the other ranges; mode 32 always starts at its first entry, even after a
	 * save.
	 */
	public static final int[] RANGE_TIME = { 2105, 2300, 935 };

    /**
     * Every result is sent with this code; REQUEST_ALT_3 holds the same value.
     */
    public static int REQUEST_PICK_URI = 1121;
	public static int REQUEST_ALT_1 = 1126;
	public static int REQUEST_ALT_2 = 1127;
	public static int REQUEST_ALT_3 = REQUEST_PICK_URI;
	
	/**
	 * True when AppSettings reports "imperial" in any letter case. It is evaluated at each call,
	 * so a change of setting between calls takes effect.
	 */
	public static boolean isImperial(Context context){
		return AppSettings.getInstance(context).getUnitSystem().compareToIgnoreCase("imperial") == 0;
	}
	
	/** Shows the picker value multiplied by ten. */
	@Override
	public String format(int value) {
	    // For example, 7 becomes "70", matching the mode 11 and 12 labels and the times-ten value
	    // that OK stores for modes of 10 and over other than 32.
	    return String.format("%d", value * 10);
	}
	 /**
     * Receives the value picked when the OK button is clicked.
     */
    SeekResultListener listener;
    Activity currentActivity;
	/**
	 * Range of the primary picker, copied by onCreateDialog from the range array of the current
	 * mode.
	 */
	private int maxValue;
	private int minValue;
	
	// Members
    View dialogView = null;
	/**
	 * Preference that onDismiss updates; when it is null, onDismiss looks one up by key.
	 */
	private Preference  targetPreference;	
	/**
	 * Becomes 1 after OK when outputType is neither 0 nor 1, and 0 after the negative button;
	 * onDismiss uses it to choose between selectedValue and index 0.
	 */
	private int choice = 0;
	
	private final int initialMin = 0;
    private final int initialMax = 100;
    private final int initialStep = 0;
	
	private NumberPicker primaryPicker;
	private NumberPicker secondaryPicker;
	/**
	 * Defaults to 32, the time range, when setMode is never called.
	 */
	private int mode = 32;
	private int currentValue;
	/**
	 * False until OK is pressed once; while it is false, onCreateDialog starts from the range
	 * defaults instead of the stored value.
	 */
	private boolean valueSaved;
	/**
	 * For modes below 10 only the primary picker is read, so the second picker's fraction is not
	 * part of this value.
	 */
	private int selectedValue;
	private Uri pickedUri;
	private Activity hostActivity;
	/**
	 * Static, so every instance shares it: it holds the mode of the last dialog created and is
	 * reset to 0 on OK.
	 */
	public static int currentMode;
	
	/**
	 * Set to 1 only for modes 2 and 3 and never set back to 0 here; onStart and the OK handler use
	 * it to know whether secondaryPicker exists.
	 */
	public int useSecondPicker = 0;
	
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private final int modeThree = 3;
    private final int modeFour = 4;
    
    private final int modeEleven = 11;
    private final int modeTwelve = 12;
    
    private final int modeTwentyOne = 21;
    private final int modeThirtyOne = 31;
    private final int modeThirtyTwo = 32;
    
    /**
     * Sixteen labels for picker values 3 to 18 in modes 11 and 12; for example, value 8 maps to
     * index 5 and shows "80".
     */
    String[] displayValues = { "30", "40", "50", "60", "70", "80", "90", "100", "110", "120", "130", "140", "150", "160",
            "170", "180" };
	
	public void setActivity(Activity activity)
	{
		hostActivity = activity;
	}
	
	/** Sets which kind of value the dialog asks for. */
	public void setMode(int modeNew)
	{
		mode = modeNew;
	}
	
	public void setPreference(Preference p)
	{
		targetPreference = p;
	}
	
	/**
	 * In onValueChange, 0 and 1 make the label show the primary value times ten, and 2, the
	 * default, shows it unchanged. On OK, any value other than 0 or 1 also sets choice to 1.
	 */
	private int outputType = 2;
	
	public void setOutputType(int type){
		// Sets how the picked value is reported
		outputType = type;
	}
	
	
	/**
	 * Keeps the returned data URI only for REQUEST_PICK_URI with non-null data; other results are
	 * ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_PICK_URI)
		{
			if (data != null)
			{
				pickedUri = data.getData();
			}
		}
	}
	
	public interface SeekResultListener{
        void onResult(int requestCode, int resultCode, Intent resultData);
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host does not implement SeekResultListener.
            listener = (SeekResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " (SettingSeekFragment) must implement OnArticleSelectedListener");
        }
    }
	
	private float floatValue = 0f;
	private Float boxedValue;
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
    	// set # picker 
    	int layoutResId = R.layout.seek_2_pickers;
    	
    	// Mode 2 uses the two-picker layout or its imperial variant, mode 3 uses the two-picker
    	// layout, and every other mode uses the one-picker layout.
    	if (mode == modeTwo)
    	{
    		useSecondPicker = 1;
    		
    		if (isImperial(getActivity())) layoutResId = R.layout.seek_2i_pickers;
        }
    	else if (mode == modeThree)
    	{
    		useSecondPicker = 1;
        }
    	else
    	{
    		layoutResId = R.layout.seek_1_picker;
    	}
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        getActivity().getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

    	int properties_01[] = null;
        View view = inflater.inflate(layoutResId, null);
        dialogView = view;
        
    	AppSettings aps = AppSettings.getInstance(getActivity());
    	boolean hasDisplayedValues = false;

    	if(mode == modeOne) {
            // After a save, the start value stays as it was at the previous creation, because OK
            // does not copy the picked value into currentValue.
            if (!valueSaved) {
                currentValue = RANGE_MODE_1[0];
            }
            minValue = RANGE_MODE_1[2];
            maxValue = RANGE_MODE_1[1];
    	}else if(mode == modeThirtyTwo){
    		// Default value
    		currentValue = RANGE_TIME[0];

    		minValue = RANGE_TIME[2];
    		maxValue = RANGE_TIME[1];
    		
    	}else if(mode == modeEleven || mode == modeTwelve){
            if(mode == modeEleven){
                currentValue = RANGE_MODE_11[0];
                minValue = RANGE_MODE_11[2];
                maxValue = RANGE_MODE_11[1];
                if(maxValue==0) minValue = maxValue;
            }else if(mode == modeTwelve){
                currentValue = RANGE_MODE_12[0];
                minValue = RANGE_MODE_12[2];
                maxValue = RANGE_MODE_12[1];
                if(minValue==0) maxValue = minValue;
            }
            // Makes the picker show labels from displayValues instead of plain numbers.
            hasDisplayedValues = true;
        }else if(mode == modeTwo || mode == modeThree) {
    		// Two pickers: whole part and fraction
    		if(mode == modeTwo){
    			// Stored height; the metric branch uses it as centimetres, and the imperial branch
    			// converts it to inches and then feet.
    			floatValue = aps.getHeight();
        		if(isImperial(getActivity())){
        			TextView u = (TextView) view.findViewById(R.id.units);
        			if(u != null) {
        				// The units label shows a foot mark between the feet and inches pickers.
        				u.setText("'");
        			}
        			float ft;
        			// Before the first save, the stored height is ignored and the picker starts at
        			// 5 feet.
        			if(!valueSaved){
        				ft = RANGE_FEET[0];
            			floatValue = ft;
            		}else{
            			// For example, 180 cm becomes 70.87 inches and 5.9 feet, so the feet
            			// picker starts at 5; floatValue keeps the inch total for the inches
            			// picker.
            			floatValue = floatValue / 2.54F;
            			ft = floatValue / 12.0F;
            		}
        			boxedValue = ft;
                    currentValue = boxedValue.intValue();
            		
                    maxValue = RANGE_FEET[1];
                    minValue = RANGE_FEET[2];
            		properties_01 = RANGE_INCHES;
        		}else{
        			TextView u = (TextView) view.findViewById(R.id.units);
        			if(u != null) u.setText(".");
            		if(!valueSaved){
            			floatValue = RANGE_CM[0];
            		}
            		boxedValue = floatValue;
                    // Rounds to one decimal and then drops it by integer division: 172.46 gives
                    // round(1724.6) = 1725, and 1725 / 10 = 172 whole centimetres.
                    currentValue = Math.round(boxedValue*10) / 10;
                    
                    maxValue = RANGE_CM[1];
                    minValue = RANGE_CM[2];
            		properties_01 = RANGE_DECIMAL;
        		}
    		}else if(mode == modeThree){
    			floatValue = aps.getWeight();
    			if(isImperial(getActivity())){
        			if(!valueSaved){
            			floatValue = RANGE_LB[0];
            		}else{
            			// Divides the stored weight by the kilograms in one pound; for example, 70
            			// kg gives about 154.32 lb.
            			floatValue = floatValue / 0.45359236F;
            		}
                    maxValue = RANGE_LB[1];
                    minValue = RANGE_LB[2];
    			}else{
            		if(!valueSaved){
            			floatValue = RANGE_KG[0];
            		}
                    maxValue = RANGE_KG[1];
                    minValue = RANGE_KG[2];
    			}
                boxedValue = floatValue;
                // Whole part for the primary picker, as in metric height: 154.32 gives 1543 / 10 =
                // 154.
                currentValue = Math.round(boxedValue*10) / 10;
                properties_01 = RANGE_DECIMAL;
    		}

    	}else if(mode == modeFour){
    		if(!valueSaved){
    			currentValue = RANGE_MODE_4[0];
    		}
    		
    		minValue = RANGE_MODE_4[2];
    		maxValue = RANGE_MODE_4[1];
    	}else{
    		if(!valueSaved){
    			currentValue = RANGE_DEFAULT[0];
    		}

    		minValue = RANGE_DEFAULT[2];
    		maxValue = RANGE_DEFAULT[1];
    	}
    	
        primaryPicker = (NumberPicker) view.findViewById(R.id.picker_one);
        primaryPicker.setMaxValue(maxValue);
        primaryPicker.setMinValue(minValue);
        primaryPicker.setValue(currentValue);


        primaryPicker.setOnValueChangedListener(this);
        // At creation only modes 11, 12 and 21 block child focus; onStart blocks it later for
        // every mode.
        if(mode == modeEleven || mode == modeTwelve || mode == modeTwentyOne) {
			primaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }
        // The time picker stops at its ends instead of wrapping from maximum back to minimum.
        if(mode == modeThirtyTwo) primaryPicker.setWrapSelectorWheel(false);

        // Modes 11 and 12 show their labels from displayValues
        if(hasDisplayedValues){
        	// One label per picker value: 18 - 3 + 1 = 16 labels, starting at displayValues index
        	// minValue - 3 = 0.
        	int count = maxValue - minValue + 1;
        	String[] shownValues = new String[count];
        	for(int index = 0; index < count; index++){
        		shownValues[index] = displayValues[minValue - RANGE_MODE_1[2] + index];
        	}
        	primaryPicker.setDisplayedValues(shownValues);
        }
        
		// Only modes 2 and 3 meet both conditions, so only they configure picker_two.
		if(properties_01 != null && useSecondPicker == 1){
        	if(mode == modeTwo && isImperial(getActivity())){
        		secondaryPicker = (NumberPicker) view.findViewById(R.id.picker_two);
        		secondaryPicker.setMaxValue(properties_01[1]);
            	secondaryPicker.setMinValue(properties_01[2]);
            	
            	int i;
            	if(!valueSaved){
            		i = properties_01[0];
            	}
            	else{
            		// Inches left over after the whole feet: with 70.87 inches and 5 feet, this
            		// gives 70.87 - 60 = 10.
            		i = Float.valueOf(floatValue - (currentValue*12)).intValue();
            	}
            	
            	secondaryPicker.setValue(i);
        		secondaryPicker.setOnValueChangedListener(this);
            	if(mode == modeEleven || mode == modeTwelve || mode == modeTwentyOne) {
        			secondaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                }
        	}else{
        		secondaryPicker = (NumberPicker) view.findViewById(R.id.picker_two);
        		secondaryPicker.setMaxValue(properties_01[1]);
            	secondaryPicker.setMinValue(properties_01[2]);
            	int i;
            	if(!valueSaved){
            		i = properties_01[0];
            	}
            	else{
            		// Tenths digit: 1725 - 172 * 10 = 5, so 172.46 is shown as 172.5, and 154.32
            		// lb gives 1543 - 1540 = 3.
            		i = Math.round(boxedValue*10) - (currentValue*10);
            	}
            	secondaryPicker.setValue(i);

        		secondaryPicker.setOnValueChangedListener(this);
            	if(mode == modeEleven || mode == modeTwelve || mode == modeTwentyOne) {
        			secondaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                }
        	}
        }

    	// Fills the result label once with the start values; the old and new values passed are not
    	// read.
    	onValueChange(primaryPicker, 0, 0);
        currentMode = mode;
        currentActivity = getActivity();
        builder.setView(view)
        // Positive button
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, final int which) {
                       // User clicked OK button
	            		primaryPicker.clearFocus();
	                	
	                	if(useSecondPicker == 1){
	                		secondaryPicker.clearFocus();
	                	}
	                	
	                	// Modes below 10 and mode 32 report the raw primary value; every other
	                	// mode reports it times ten, so 8 in mode 11 becomes 80, matching its
	                	// label.
	                	if(mode < 10){	 
	                		if(mode == 0 && isImperial(currentActivity)){
	                		}else if (mode == 1) {
	                			isImperial(currentActivity);
	                		}
	                		selectedValue = primaryPicker.getValue();
		                	if(useSecondPicker == 1){
		                		secondaryPicker.getValue();
		                	}
		                	
	                	}else{
	                		if(mode == modeThirtyTwo){
	                			selectedValue = primaryPicker.getValue();
	                		}else{
	                			selectedValue = primaryPicker.getValue() * 10;
	                		}
		                	
	                	}
                		// From now on, a dialog recreated by this instance no longer starts from
                		// the range defaults, except in mode 32.
                		valueSaved = true;
                		currentMode = 0;
                	
                		AppSettings.getInstance(getActivity());
	                	// Each OK sends the result once: outputType 0 or 1 sends it here, and any
	                	// other value sets choice and sends it below. The extra .result holds the
	                	// button id, and mSaveValue holds selectedValue.
	                	if(outputType == 0 || outputType == 1){             		
	                		Intent result = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
	                		result.putExtra(".result", which);
	                		result.putExtra("mSaveValue", selectedValue);
	                    	listener.onResult(REQUEST_PICK_URI, Activity.RESULT_OK, result);

	                	}else{
	                		choice = 1;
	                	}

                		Intent result = new Intent(".RESULT_ACTION", Uri.parse("content://result_uri"));
                		result.putExtra(".result", which);
                		result.putExtra("mSaveValue", selectedValue);
	                	if(outputType != 0 && outputType != 1){
	            			listener.onResult(REQUEST_PICK_URI, Activity.RESULT_OK, result);
	                	}
	                }
               })
        // Negative button
               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   // Cancelling resets choice even after an earlier OK, so onDismiss then writes
            	   // index 0.
            	   choice = 0;
                   // User cancelled the dialog
               }
           });
        // Create the AlertDialog object and return it
        return builder.create();
	}
	
	@Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);
        
        if(targetPreference == null){
			// Falls back to the preference with key setting_profile_circumference_sz; the dialog's
			// owner activity must then be a PreferenceActivity, or the cast throws.
			PreferenceActivity pa = (PreferenceActivity) ((AlertDialog)dialog).getOwnerActivity();
			PreferenceManager pm = pa.getPreferenceManager();
			targetPreference = pm.findPreference("setting_profile_circumference_sz");
		}
		
		if (targetPreference != null)
        {
			// The target must be a SettingsListPreference. It receives selectedValue after OK with
			// choice 1, and 0 otherwise.
			SettingsListPreference pref = (SettingsListPreference)targetPreference;
			pref.setValueIndex(choice > 0 ? selectedValue : choice);
        }
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs after onCreateDialog, so primaryPicker is already set; child focus is blocked here
		// for every mode.
		primaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		if(useSecondPicker == 1)
        {
			secondaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }
	}
	
	// Shows the picked value in the result label
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		// The label is looked up on every change and may be missing from the layout, in which case
		// no text is set.
		TextView theResult = (TextView) dialogView.findViewById(R.id.result_2);
		if (theResult != null)
		{
			// 2 pickers for height and weight
			if(mode == modeTwo){
				String ts;
				
				if(isImperial(getActivity())){
					// Feet and inches go into a format string resource; metric height and weight
					// are joined as whole.fraction plus the unit name, for example 172.5 and the
					// centimetre label.
					theResult.setText(String.format(getActivity().getResources().getString(R.string.format_longsz_imperial_units), primaryPicker.getValue(), secondaryPicker.getValue()));
				}else{
					ts = getActivity().getResources().getString(R.string.longsz_metric_units);
					theResult.setText(String.format("%d.%d %s", primaryPicker.getValue(), secondaryPicker.getValue(), ts));
				}
			}else if(mode == modeThree){
				String ts;
				
				if(isImperial(getActivity())){
					ts = getActivity().getResources().getString(R.string.weightsz_us_units);
					theResult.setText(String.format("%d.%d %s", primaryPicker.getValue(), secondaryPicker.getValue(),ts));
        		}else{
            		ts = getActivity().getResources().getString(R.string.weightsz_metric_units);
                    theResult.setText(String.format("%d.%d %s",  primaryPicker.getValue(), secondaryPicker.getValue(),ts));
        		}
			}

			// Runs after the mode branches and replaces their text. outputType 0 or 1 shows the
			// value times ten (8 gives "80 "), 2 shows the raw value, and any other value keeps
			// the mode text.
			if(outputType == 0){
				getActivity().getResources();
				String u = new String();
                theResult.setText(String.format("%d %s", primaryPicker.getValue() * 10, u));
			}else if(outputType == 1){
				getActivity().getResources();
				String u = new String();
                theResult.setText(String.format("%d %s", primaryPicker.getValue() * 10, u));
			}else if(outputType == 2){
				getActivity().getResources();
				String u = new String();
                theResult.setText(String.format("%d %s", primaryPicker.getValue(), u));
			}
		}
    }
}
