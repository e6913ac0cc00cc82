/*
 * Collects a new password twice in an alert dialog and passes it to a listener. onCreateDialog
 * builds OK and Cancel buttons, limits both fields to 16 characters through PalsHelper's
 * alphanumeric key listener, and restores typed text after recreation. validatePasswords runs when
 * the dialog is shown and on every edit, enabling OK only when both entries have at least six
 * characters and match. The listener is the parent fragment if it implements
 * PasswordDialogListener, otherwise the activity.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

public class PasswordDialogFragment extends DialogFragment {
	public interface PasswordDialogListener {
		void onPasswordConfirmed(String password);
		void onPasswordCancelled();
	}
    private static final String TAG = PasswordDialogFragment.class.getSimpleName();
    private EditText newPasswordInput;
    private EditText confirmInput;
	private android.app.AlertDialog dialog;
	private View contentView;
	
	/**
	 * Looks for the listener on the parent fragment first, then the activity; if neither
	 * implements it, the cancel is dropped.
	 */
	private void notifyCancelled() {
		PasswordDialogListener listener = null;
		Object parent = getParentFragment();
		if( parent instanceof PasswordDialogListener) {
			listener = (PasswordDialogListener)parent;
		} else {
			parent = getActivity();
			if(parent instanceof PasswordDialogListener) {
				listener = (PasswordDialogListener)parent;
			}
		}
		if(listener != null) listener.onPasswordCancelled();
	}

	/**
	 * Sends only the first field's text; OK is enabled only when both fields match.
	 */
	private void notifyConfirmed() {
		PasswordDialogListener listener = null;
		Object parent = getParentFragment();
		if( parent instanceof PasswordDialogListener) {
			listener = (PasswordDialogListener)parent;
		} else {
			parent = getActivity();
			if(parent instanceof PasswordDialogListener) {
				listener = (PasswordDialogListener)parent;
			}
		}
		if(listener != null) {
			listener.onPasswordConfirmed(newPasswordInput.getText().toString());
		}
	}

	public static PasswordDialogFragment newInstance() {
		PasswordDialogFragment f = new PasswordDialogFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	@Override
	public void onActivityCreated( android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	}
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
	/**
	 * Covers back-press and outside-touch cancels; the Cancel button notifies through its own
	 * click listener.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		notifyCancelled();
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	/**
	 * Typed text is saved under "pwd1" and "pwd2" so onCreateDialog can restore it after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstance) {
		savedInstance.putString("pwd1", newPasswordInput.getText().toString());
		savedInstance.putString("pwd2", confirmInput.getText().toString());
		super.onSaveInstanceState( savedInstance);
	}
	@Override
	public android.app.Dialog onCreateDialog( Bundle savedInstance ) {


		Context context= getActivity();
		android.app.AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.setup_password)
		.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyConfirmed();
					}
				}
			)
		.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyCancelled();
					}
				})
		.create();
		contentView = getActivity().getLayoutInflater().inflate(R.layout.password_dialog, null);

		// One shared filter array caps both fields at 16 characters.
		InputFilter[] FILTERS = new InputFilter[]{new InputFilter.LengthFilter(16)};

		newPasswordInput = (EditText)contentView.findViewById(R.id.new_password);
		confirmInput = (EditText)contentView.findViewById(R.id.confirm_password);
		
		newPasswordInput.setFilters(FILTERS);
		confirmInput.setFilters(FILTERS);

		newPasswordInput.setKeyListener(PalsHelper.createAlphaNumericKeyListener());
		confirmInput.setKeyListener(PalsHelper.createAlphaNumericKeyListener());
		if( savedInstance != null ) {
			newPasswordInput.setText(savedInstance.getString("pwd1"));
			confirmInput.setText(savedInstance.getString("pwd2"));
		}
		dialog.setView(contentView);

		// Validation first runs once the dialog is shown, when the OK button exists; the text
		// watchers are attached after restoring saved text, so that text does not trigger
		// validation earlier.
		dialog.setOnShowListener(new  DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(newPasswordInput, InputMethodManager.SHOW_IMPLICIT);
				
				validatePasswords();
			}});
		
		newPasswordInput.addTextChangedListener( new TextWatcher() {			
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				validatePasswords();
			}
		});
		confirmInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				validatePasswords();				
			}
		});
		// Kept so validatePasswords can reach the positive button.
		this.dialog = dialog;
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
		return dialog;
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * OK is disabled first and enabled only on the final line. Different lengths or fewer than six
	 * characters return quietly; "abc123" against "abc124" has matching lengths, so a mismatch
	 * toast is shown.
	 */
	public void validatePasswords() {
		String newPassword = newPasswordInput.getText().toString();
		String confirmedPassword = confirmInput.getText().toString();

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

		// Each field under six characters is drawn in the warning colour, independently of the
		// other.
		newPasswordInput.setTextColor( newPassword.length() < 6? Color.parseColor("#F00000"):getActivity().getResources().getColor(R.color.text_color));
		confirmInput.setTextColor( confirmedPassword.length() < 6? Color.parseColor("#F00000"):getActivity().getResources().getColor(R.color.text_color));
		
		if(!(newPassword.length() == confirmedPassword.length()) ||
			(newPassword.length() < 6)) {			
			return;			
		}
		
		if( !newPassword.equals(confirmedPassword)) {
			Toast t = Toast.makeText(getActivity(), getActivity().getString(R.string.password_mismatch), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);  // show the data in the middle of the screen
			t.show();
			
			return;
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	}
}
