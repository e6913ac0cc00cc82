/*
 * Time picker dialog that shows its own layout's TimePicker, set to the given hour, minute and
 * 12/24-hour mode, and reports the time read from that picker to the caller's listener. After
 * show, the positive button calls notifyTimeSet and dismisses; saved state keeps hour, minute and
 * mode across recreation.
 */
package ui.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.branotix.fenvazo.R;

public class Input24HourTimePickerDialog extends TimePickerDialog {

	private static final String TAG = Input24HourTimePickerDialog.class.getSimpleName();

	int initialHour;
	int initialMinute;
	boolean is24Hour;

	private final TimePicker timePicker;
	private final TimePickerDialog.OnTimeSetListener userListener;

	public Input24HourTimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
		// A theme id of 0 selects the default dialog theme.
		this(context, 0, listener, hour, minute, is24HourView);
	}

	public Input24HourTimePickerDialog(Context context, int themeResId, OnTimeSetListener listener, int hour, int minute,
			boolean is24HourView) {
		super(context, themeResId, listener, hour, minute, is24HourView);

		// Kept so notifyTimeSet can call the listener with this layout's picker values.
		userListener = listener;
		initialHour = hour;
		initialMinute = minute;
		is24Hour = is24HourView;

		setIcon(0); // 移除欄位icon

		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.layout_time_picker_dialog, null);
		setView(view);
		timePicker = (TimePicker) view.findViewById(R.id.timePicker);

		timePicker.setIs24HourView(is24Hour); // 設定時間格式

		// 設定目前時分
		timePicker.setCurrentHour(initialHour);
		timePicker.setCurrentMinute(initialMinute);

		timePicker.setOnTimeChangedListener(this);
	}

	private void notifyTimeSet() {
		if (userListener != null) {
			timePicker.clearFocus();
			userListener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		}
	}

	public TimePicker getTimePicker() {
		return timePicker;
	}

	/**
	 * Once show has replaced the positive button's click listener, taps on that button no longer
	 * reach this method.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			notifyTimeSet();
		}
		super.onClick(dialog, which);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied after super so this layout's picker ends up with the saved values.
		int hour = savedInstanceState.getInt("hour");
		int min = savedInstanceState.getInt("minute");
		timePicker.setIs24HourView(savedInstanceState.getBoolean("is24hour"));
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(min);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("hour", timePicker.getCurrentHour());
		state.putInt("minute", timePicker.getCurrentMinute());
		state.putBoolean("is24hour", timePicker.is24HourView());
		return state;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Empty, so picker changes trigger nothing here; the time is only read on confirmation.
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	}

	@Override
	public void show() {
		super.show();
		// 取代onClick事件
		Button b = getButton(DialogInterface.BUTTON_POSITIVE);
		// getButton returns null until the dialog is shown, so the listener can only be replaced
		// after super.show.
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				notifyTimeSet();
				dismiss();
			}
		});
	}

	@Override
	public void updateTime(int hourOfDay, int minutOfHour) {
		// Updates this layout's picker directly, so a later notifyTimeSet reports these values.
		timePicker.setCurrentHour(hourOfDay);
		timePicker.setCurrentMinute(minutOfHour);
	}
}
