/*
 * Shows a single-line text entry dialog. Its title, initial text, length limits, input type,
 * optional regular expression and positive-button label come from the arguments bundle filled by
 * the static factories. onCreateDialog reads those arguments and lets saved state override most of
 * them. It also wires the edit field so every change reruns updateOkButton, which enables the
 * positive button only for acceptable input. Once the dialog is shown, focus and the soft keyboard
 * follow after a delay. Confirm, cancel and the back key report to a TextInputListener on the
 * parent fragment or else on the activity, passing the userId the dialog was created with.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branotix.fenvazo.ui.pals.PalsHelper;

public class TextInputDialog extends DialogFragment {
    private static final String TAG = TextInputDialog.class.getSimpleName();
    private View contentView;
    private String title;
    private String data;
    private String okTitle;
    /**
     * maxLength feeds the length filter and minLength feeds the enable check. Apart from email
     * input, a negative minLength leaves the positive button untouched.
     */
    private int maxLength, minLength;
    /**
     * Full InputType bit set; its email and password variation bits select the validation branch
     * in updateOkButton and the key listener in onCreateDialog.
     */
    private int inputType;
    /**
     * Caller-chosen id echoed back in each listener callback; the value 19 also selects a
     * different layout.
     */
    private int userId;
    private EditText editText;
    private AlertDialog dialog;
    private boolean selectAll = true;
    /**
     * hideKeyboard acts only while this is true, which happens after showKeyboard runs or when
     * saved state restores true.
     */
    private boolean keyboardVisible = false;
    /**
     * An empty string means no format check. Every factory stores a non-null value under
     * m_pattern, so pattern.length() is safe after onCreateDialog.
     */
    private String pattern = "";

    public interface TextInputListener {
        void onConfirmed(int userId, String data);

        void onCancelled(int userId);
    }

    /**
     * If neither the parent fragment nor the activity implements TextInputListener, the cancel is
     * dropped.
     */
    private void notifyCancelled() {
        Object listener = getParentFragment();
        if (!(listener instanceof TextInputListener)) {
            listener = getActivity();
            if (!(listener instanceof TextInputListener))
                return;
        }

        ((TextInputListener) listener).onCancelled(userId);
    }

    private void notifyConfirmed() {
        String text = editText.getText().toString();

        // Text is trimmed unless the password variation bit is set, so spaces around a password
        // are kept as typed.
        if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD)
            text = editText.getText().toString().trim();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden before the listener lookup, so it closes even when no listener is
        // found.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        keyboardVisible = false;

        Object listener = getParentFragment();
        if (!(listener instanceof TextInputListener)) {
            listener = getActivity();
            if (!(listener instanceof TextInputListener))
                return;
        }

        ((TextInputListener) listener).onConfirmed(userId, text);
    }

    /**
     * Takes a custom positive-button label; an empty or null label falls back to the system OK
     * string in onCreateDialog.
     */
    public static TextInputDialog newInstance(int userId, int dialogType, String dialogTitle, String dialogData, int maxLen, int minLen, String okTitle, boolean bSelectAll) {
        TextInputDialog f = new TextInputDialog();
        Bundle args = new Bundle();
        args.putInt("m_userId", userId);
        args.putInt("m_type", dialogType);
        args.putInt("m_maxLen", maxLen);
        args.putInt("m_minLen", minLen);
        args.putString("m_title", dialogTitle);
        args.putString("m_data", dialogData);
        args.putString("m_okTitle", okTitle);
        args.putString("m_pattern", "");
        args.putBoolean("m_bSelectAll", bSelectAll);

        f.setArguments(args);

        return f;
    }

    /**
     * Stores an empty okTitle and pattern, so the dialog shows the system OK label and checks only
     * length.
     */
    public static TextInputDialog newInstance(int userId, int dialogType, String dialogTitle, String dialogData, int maxLen, int minLen, boolean bSelectAll) {
        TextInputDialog f = new TextInputDialog();
        Bundle args = new Bundle();
        args.putInt("m_userId", userId);
        args.putInt("m_type", dialogType);
        args.putInt("m_maxLen", maxLen);
        args.putInt("m_minLen", minLen);
        args.putString("m_title", dialogTitle);
        args.putString("m_data", dialogData);
        args.putString("m_okTitle", "");
        args.putString("m_pattern", "");
        args.putBoolean("m_bSelectAll", bSelectAll);

        f.setArguments(args);

        return f;
    }


    /**
     * Stores a regular expression that updateOkButton matches against the whole trimmed text. The
     * button label stays the system default.
     */
    public static TextInputDialog newPatternInstance(int userId, int dialogType, String dialogTitle, String dialogData, int maxLen, int minLen, String pattern, boolean bSelectAll) {
        TextInputDialog f = new TextInputDialog();
        Bundle args = new Bundle();
        args.putInt("m_userId", userId);
        args.putInt("m_type", dialogType);
        args.putInt("m_maxLen", maxLen);
        args.putInt("m_minLen", minLen);
        args.putString("m_title", dialogTitle);
        args.putString("m_data", dialogData);
        args.putString("m_pattern", pattern);
        args.putString("m_okTitle", "");
        args.putBoolean("m_bSelectAll", bSelectAll);

        f.setArguments(args);

        return f;
    }


    /**
     * Runs from the delayed show callback; it returns early if the fragment has already detached.
     */
    private void showKeyboard() {
        if (getActivity() == null )
            return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        String text = editText.getText().toString();

        // The text watcher is attached after setText, so the initial text is validated here, once
        // the dialog is showing and its buttons exist.
        updateOkButton(editText.getText().toString());

        // Selects the whole initial text so the first keystroke replaces it; empty text is left
        // alone.
        if (selectAll && text.length() > 0)
            editText.setSelection(0, editText.length());

        keyboardVisible = true;
    }

    public void hideKeyboard() {
        if (keyboardVisible && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes the keyboard through the window of whichever view currently has focus in the
            // activity.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            keyboardVisible = false;
        }
    }


    /**
     * Requires a full match against the platform e-mail pattern and rejects null.
     */
    public boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * commitAllowingStateLoss lets this run after the host has saved its state without an
     * IllegalStateException, but the added fragment may then be lost on restore.
     */
    public void showDialog(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();

        ft.add(this, tag);

        ft.commitAllowingStateLoss();
    }

    /**
     * Chooses one check from the input type bits. Email input (e.g. 0x21, the text class plus the
     * 0x20 variation bit) needs the trimmed text to match fully as an e-mail address, and
     * minLength and pattern are ignored. Other input is checked only when the dialog exists and
     * minLength is 0 or more; otherwise the button keeps its state.
     */
    public void updateOkButton(String text) {
        if ((inputType & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
            String value = text.trim();
            if (dialog != null)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValidEmail(value));
        } else if (dialog != null && minLength >= 0) {
            if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                String value = text.trim();

                // The pattern is enforced unless minLength is 0 and the text is empty. For
                // example, with minLength 0, an empty entry skips the pattern, passes the length
                // test 0 >= 0, and is accepted.
                if (pattern.length() >0 && (minLength != 0 || !(value.length() == 0))) {
                    try {
                        // String.matches requires the whole string to match, not just a part of
                        // it.
                        boolean isFormatted = value.matches(pattern);

                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isFormatted);
                        return;
                    } catch (Exception e) {
                        // invalid pattern: fall back to the length check
                    }
                }

                // Length is measured after trimming, so spaces alone do not count toward
                // minLength.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(value.length() >= minLength);
            } else {
                // Password text is measured untrimmed. It is drawn in red while shorter than
                // minLength and in the color resource otherwise, and the button follows the same
                // test.
                editText.setTextColor(text.length() < minLength ? Color.parseColor("#F00000") : getActivity().getResources().getColor(2131034258));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(text.length() >= minLength);

            }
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
        FragmentActivity activity = getActivity();

        inputType = getArguments().getInt("m_type");
        data = getArguments().getString("m_data");
        title = getArguments().getString("m_title");
        maxLength = getArguments().getInt("m_maxLen");
        minLength = getArguments().getInt("m_minLen");
        userId = getArguments().getInt("m_userId");
        okTitle = getArguments().getString("m_okTitle");
        pattern = getArguments().getString("m_pattern");
        selectAll = getArguments().getBoolean("m_bSelectAll");
        // The factories never put m_bKeyboard, so this reads false unless saved state supplies it.
        keyboardVisible = getArguments().getBoolean("m_bKeyboard");

        // Saved state overrides every value read above except pattern, which always comes from the
        // arguments.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("m_userId");
            title = savedInstanceState.getString("m_title");
            // On re-creation, data is the text the user had typed when state was saved, not the
            // original argument.
            data = savedInstanceState.getString("m_data");
            inputType = savedInstanceState.getInt("m_type");
            maxLength = savedInstanceState.getInt("m_maxLen");
            minLength = savedInstanceState.getInt("m_minLen");
            okTitle = savedInstanceState.getString("m_okTitle");
            selectAll = savedInstanceState.getBoolean("m_bSelectAll");
            keyboardVisible = savedInstanceState.getBoolean("m_bKeyboard");
        }

        String positiveTitle = TextUtils.isEmpty(okTitle) ? getString(android.R.string.ok) : okTitle;

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        notifyConfirmed();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        notifyCancelled();
                    }
                })
                .create();

        // userId 19 replaces the default layout with a second one, and there a minLength of 4 sets
        // a label to a fixed string. Both layouts must contain the edit field id looked up below.
        contentView = getActivity().getLayoutInflater().inflate(2131427430, null);

        if (userId == 19) {
            contentView = getActivity().getLayoutInflater().inflate(2131427431, null);

            if (minLength == 4)
                ((TextView) contentView.findViewById(2131232364)).setText(2131558921);
        }

        editText = (EditText) contentView.findViewById(2131231312);
        editText.setText(data);


        // the password variation bit marks input for the restricted key listener, it is not applied as input type
        int editInputType = inputType;
        if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            editInputType &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        editText.setInputType(editInputType);


        // setKeyListener also applies the listener's own input type, so calling it after
        // setInputType leaves that type in effect.
        if ((this.inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            editText.setKeyListener(PalsHelper.createAlphaNumericKeyListener());
        }

        // setFilters replaces any filters from the layout. Because it runs after setText, the
        // initial data is not cut to maxLength; only later edits are filtered.
        InputFilter filters[] = {new InputFilter.LengthFilter(maxLength)};
        editText.setFilters(filters);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit rechecks the positive button.
                updateOkButton(s.toString());
            }

        });
        alertDialog.setView(contentView);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Focus and the keyboard are deferred by 100 ms after the dialog is shown, posted
                // through the edit field.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.requestFocus();

                        showKeyboard();
                    }
                }, 100);
            }
        });

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back reports a cancel and then dismisses. Returning false leaves the event
                // unconsumed, so default back handling still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    notifyCancelled();
                    dialog.dismiss();
                }
                return false;
            }
        });

        this.dialog = alertDialog;

        // Sets the animation style through the window's layout attributes before the dialog is
        // returned for showing.
        alertDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        return alertDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("m_userId", userId);
        outState.putString("m_title", title);
        // Saves the current edited text rather than the original data; editText must exist, so
        // onCreateDialog has to have run.
        outState.putString("m_data", editText.getText().toString());
        outState.putInt("m_type", inputType);
        outState.putInt("m_maxLen", maxLength);
        outState.putInt("m_minLen", minLength);
        outState.putString("m_okTitle", okTitle);
        outState.putBoolean("m_bSelectAll", selectAll);
        outState.putBoolean("m_bKeyboard", keyboardVisible);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
