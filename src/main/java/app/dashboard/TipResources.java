/*
 * Maps numbers and random picks to string and drawable resource ids for daily tips and labels. All
 * lookups are static and read three fixed arrays. randomTip and randomLabel pick an entry
 * uniformly. labelAt falls back to a random label when the index is out of range, while drawableAt
 * falls back to the first drawable. The constructor only stores a mode and an EventRecord in
 * public fields, and the lookups need no instance.
 */
package app.dashboard;

import android.content.Context;

import com.branotix.fenvazo.R;

import app.training.EventRecord;

import java.util.Random;

/*
* multi line text   R.string.daily_tip1 ...
* labels  R.string.daily_weather_label ...
* icons   R.drawable.xxx

*/
public class TipResources {

	public int mode;
	public EventRecord settings;

	// local data

	private static int[] drawableIds = {
			R.drawable.android_17,
			R.drawable.android_20,
			R.drawable.android_19,
			R.drawable.android_18,
			R.drawable.android_1,
			R.drawable.android_36,
			R.drawable.android_3,
			R.drawable.android_14,
			R.drawable.android_28,
			R.drawable.android_31,
			R.drawable.android_40,
			R.drawable.android_3,
			R.drawable.android_7,
			R.drawable.android_7,
			R.drawable.android_17,
			R.drawable.android_17,
			R.drawable.android_26
	};
	/**
	 * The last eight entries are label strings that also appear in labelIds, so randomTip can
	 * return a short label as well as a multi-line tip.
	 */
	private static int[] tipIds = {
			R.string.daily_tip1,
			R.string.daily_tip2,
			R.string.daily_tip3,
			R.string.daily_tip4,
			R.string.daily_tip5,
			R.string.daily_tip6,
			R.string.daily_tip7,
			R.string.daily_tip8,
			R.string.daily_weather_label,
			R.string.daily_tip_label,
			R.string.daily_motivation_label,
			R.string.daily_time_label,
			R.string.daily_do_label,
			R.string.daily_run_label,
			R.string.daily_do_label1,
			R.string.daily_step_label
	};
	// resId's for labels   (textS string resources, NOT icons resources)
	// randomLabel(context)
	private static int[] labelIds = {
			R.string.daily_weather_label,
			R.string.daily_tip_label,
			R.string.daily_motivation_label,
			R.string.daily_time_label,
			R.string.daily_do_label,
			R.string.daily_run_label,
			R.string.daily_do_label1,
			R.string.daily_step_label,
			R.string.daily_fitness_label,
			R.string.daily_run_label1,
			R.string.daily_jogging_label,
			R.string.daily_gym_label,
			R.string.daily_cycling_label,
			R.string.daily_cycling_label1,
			R.string.daily_health_label,
			R.string.daily_fat_label,

			R.string.daily_weather_t1,
			R.string.daily_weather_t2,
			R.string.daily_tip_t1,
			R.string.daily_tip_t2,
			R.string.daily_motivation_t1,
			R.string.daily_motivation_t2,
			R.string.daily_time_t1,
			R.string.daily_time_t2,
			R.string.daily_do_t1,
			R.string.daily_do_t2,
			R.string.daily_run_t1,
			R.string.daily_run_t2,
			R.string.daily_do_t1b,
			R.string.daily_do_t2b,
			R.string.daily_step_t1,
			R.string.daily_step_t2,
			R.string.daily_fitness_t1,
			R.string.daily_fitness_t2,
			R.string.daily_run_t3,
			R.string.daily_run_t4,
			R.string.daily_jogging_t1
	};

	public TipResources(int mode, EventRecord settings) {
		super();
		this.mode = mode;
		this.settings = settings;
	}

	// 16 tips
	public static String randomTip(Context context) {
		int i = 0;
		Random r = new Random();
		// nextInt returns 0 up to length minus 1, which is always a valid index; a new Random is
		// made on every call.
		i =r.nextInt(tipIds.length -0)+0;
		return context.getString(tipIds[i]);
	}

	// 37 labels
	public static String randomLabel(Context context) {
		int i = 0;
		Random r = new Random();
		i =r.nextInt(labelIds.length -0)+0;
		return context.getString(labelIds[i]);
	}

	// label for index    index >= 0  index < label.count
	public static String labelAt(Context context,long index) {
		String x="";
		// An out-of-range index gives a random label instead of an error: with 37 labels, index 36
		// is the last one and 37 is random.
		if ((index < 0) || (index >= labelIds.length)) {
			x = randomLabel(context);
		}
		else {
			// The cast keeps the value unchanged, since the check above limits index to below
			// labelIds.length.
			x = context.getString(labelIds[(int)index]);
		}
		return x;
	}

	public static int drawableAt(int index) {
		int x=0;
		if ((index < 0) || (index >= drawableIds.length)) {
			// Out-of-range indexes get the first drawable, not a random one: 17 gives
			// drawableIds[0], while 16 gives the last entry.
			x = drawableIds[0];
		}
		else {
			x = drawableIds[index];
		}
		return x;
	}

}
