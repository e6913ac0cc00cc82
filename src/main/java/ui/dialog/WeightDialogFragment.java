/*
 * Alert dialog that shows a stored weight as two numbers with a unit label. On OK it parses them
 * back, stores the unit and optionally the weight in AppSettings, then notifies a WeightCallback.
 * The callback lookup tries the parent fragment first, then the activity, and skips notification
 * if neither implements it. Cancel and the back key report cancellation. Instances must come from
 * newInstance, since onCreateDialog reads the arguments without a null check.
 */
package ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.settings.DrawCircleView;
import com.branotix.fenvazo.ui.settings.SettingSeekBar;

import app.fitness.AppSettings;

/**
 * 使用者體重Dialog, <br/>
 * 可以設定是否要儲存使用者設定，利用newInstance的setting設定。 <br/>
 */
public class WeightDialogFragment extends DialogFragment {
	private static final String TAG = WeightDialogFragment.class.getSimpleName();

	private DrawCircleView input_numCircle;
	private float weightDb;

	/**
	 * 設定是否要把使用者體重設定進系統資料庫
	 */
	private boolean setting;

	public static interface WeightCallback {

		public void onWeightSet(float weight, boolean isImerial);

		public void onWeightCancelled();
	}

	private void notifyCancelled() {
		Object target = getParentFragment();
		if (!(target instanceof WeightCallback)) {
			target = getActivity();
			if (!(target instanceof WeightCallback)) {
				return;
			}
		}
		((WeightCallback) target).onWeightCancelled();
	}

	private void notifyWeightSet(float weight, boolean isImerial) {
		Object target = getParentFragment();
		if (!(target instanceof WeightCallback)) {
			target = getActivity();
			if (!(target instanceof WeightCallback)) {
				return;
			}
		}
		((WeightCallback) target).onWeightSet(weight, isImerial);
	}

	private AlertDialog dlg;
	private View v;
	private TextView firstValueText;
	private TextView secondValueText;
	private TextView unit;

	/**
	 * Any label text other than the metric string counts as imperial.
	 */
	private boolean isImperialUnit() {
		String metric = getActivity().getString(R.string.unit_metric);
		String value = (String) unit.getText();
		return !value.equals(metric);
	}

	/**
	 * @param weightDb
	 *            使用者體重
	 * @param setting
	 *            是否需要設定進系統資料庫，true表示設定，false表示不設定
	 */
	public static WeightDialogFragment newInstance(float weightDb, boolean setting) {
		WeightDialogFragment dialogFragment = new WeightDialogFragment();
		Bundle result = new Bundle();
		result.putFloat("weight_db", weightDb);
		result.putBoolean("save_setting", setting);
		dialogFragment.setArguments(result);
		return dialogFragment;
	}

	/**
	 * Pounds become kilograms by the factor 0.45359236, e.g. 150 → 68.04, so the stored weight is
	 * always metric; the unit is saved whatever setting says.
	 */
	private void saveWeight(final float weight, final boolean imperial) {
		AppSettings settings = AppSettings.getInstance(getContext());

		String unit = null;
		float newWeight;
		if (imperial) {
			newWeight = weight * 0.45359236f;
			unit = "imperial";
		} else {
			newWeight = weight;
			unit = "metric";
		}

		if (!settings.getUnit().equals(unit)) {
			// A change here casts the host to MainActivity to mark a pending sync, so the host
			// must be a MainActivity.
			settings.setUnit(unit);
			((MainActivity) getActivity()).setSyncPending(true);
		}

		// This is an exact float comparison, so any conversion difference counts settings a change.
		if (setting && settings.getWeight() != newWeight) {
			settings.setWeight(newWeight);
			((MainActivity) getActivity()).setSyncPending(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Activity activity = getActivity();
		final Bundle args = getArguments();
		// If a key is missing, the weight defaults to 0 and the save flag to false.
		weightDb = args.getFloat("weight_db");
		setting = args.getBoolean("save_setting");

		dlg = new AlertDialog.Builder(activity).setTitle(R.string.ep_weight).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both texts must parse as integers, otherwise Integer.valueOf throws
				// NumberFormatException.
				Integer whole = Integer.valueOf((String) firstValueText.getText());
				Integer tenths = Integer.valueOf((String) secondValueText.getText());
				float weight = DrawCircleView.toWeight(whole, tenths);
				boolean isImperial = isImperialUnit();

				// 設定使用者體重/是否使用英制系統
				saveWeight(weight, isImperial);
				// Notified after saveWeight, so the callback sees settings that are already
				// updated.
				notifyWeightSet(weight, isImperial);
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyCancelled();
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// 返回鍵
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					notifyCancelled();
					dialog.dismiss();
				}
				// Returning false leaves the key event unconsumed even after cancellation is
				// reported and the dialog dismissed.
				return false;
			}
		}).create();

		v = activity.getLayoutInflater().inflate(R.layout.layout_alert_dlg_number_circle, null);
		firstValueText = (TextView) v.findViewById(R.id.first_weight_value);
		secondValueText = (TextView) v.findViewById(R.id.second_weight_value);
		unit = (TextView) v.findViewById(R.id.unit);

		int[] value = null;
		input_numCircle = (DrawCircleView) v.findViewById(R.id.input_num_circle);
		// The circle view gets the raw stored weight, not the split parts.
		input_numCircle.weight = weightDb;

		// The same SettingSeekBar.isImperial check picks both the split and the unit label, so
		// isImperialUnit later agrees with how the numbers were split.
		value = DrawCircleView.splitWeight(weightDb, SettingSeekBar.isImperial(activity));
		firstValueText.setText(String.valueOf(value[0]));
		secondValueText.setText(String.valueOf(value[1]));
		if (SettingSeekBar.isImperial(activity)) {
			unit.setText(R.string.unit_imperial);
		} else {
			unit.setText(R.string.unit_metric);
		}
		dlg.setView(v);
		WindowManager.LayoutParams param = dlg.getWindow().getAttributes();
		// Only the animation style is changed, on the window's existing attributes object.
		param.windowAnimations = android.R.style.Animation_Translucent;
		return dlg;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
