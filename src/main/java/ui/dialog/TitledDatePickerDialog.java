/*
 * Date picker dialog that holds on to a caller-set title: setCustomTitle stores it, and both
 * setTitle and onDateChanged reapply the stored text, so date changes never replace it.
 */
package ui.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * 可設定title的日期Dialog
 */
public class TitledDatePickerDialog extends DatePickerDialog {
	private CharSequence titleText;

	public TitledDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int month, int day) {
		super(context, theme, listener, year, month, day);
	}

	public TitledDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
		this(context, 0, listener, year, month, day);
	}

	/**
	 * Set dialog's title
	 * 
	 * @param title
	 *            dialog title
	 */
	public void setCustomTitle(CharSequence title) {
		titleText = title;
		super.setTitle(title);
	}

	/**
	 * 日期变化事件
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		super.setTitle(titleText);
	}

	/**
	 * 设置标题，一律使用自訂標題
	 */
	@Override
	public void setTitle(CharSequence title) {
		// The argument is ignored; before setCustomTitle runs, titleText is null and the title is
		// set to null.
		super.setTitle(titleText);
	}
}
