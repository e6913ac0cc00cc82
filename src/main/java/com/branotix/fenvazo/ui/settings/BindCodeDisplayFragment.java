/*
 * Shows a pairing code for a wizard and, once its view exists, asks that wizard for the key.
 * onCreateView finds the BindCareWizardFragment through the parent fragment's manager, inflates
 * the layout and keeps references to a message view and four digit boxes, then renders
 * wizard.countdownSeconds through showValue. onViewCreated calls requestPairingKey(true) on the
 * wizard. showValue either shows a red error text for -1 or puts the number, bold and enlarged,
 * into a formatted message. showDigits splits a number into four decimal digits for the boxes.
 */
package com.branotix.fenvazo.ui.settings;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

public class BindCodeDisplayFragment extends Fragment {
    private static final String TAG = BindCodeDisplayFragment.class.getSimpleName();

    private View rootView;
    private TextView valueView;
    private TextView hintView;
    private BindCareWizardFragment wizard;

    private TextView digit1View;
    private TextView digit2View;
    private TextView digit3View;
    private TextView digit4View;

    /**
     * Dereferences the digit views without a null check, so it relies on onCreateView having
     * assigned them; showValue calls it only on its -1 path.
     */
    private void clearDigits() {
        digit1View.setText("");
        digit2View.setText("");
        digit3View.setText("");
        digit4View.setText("");
    }

    /**
     * The code goes into the arguments bundle under "BIND_KEY", which the framework keeps when it
     * recreates the fragment.
     */
    static BindCodeDisplayFragment newInstance(int code) {
        BindCodeDisplayFragment frag = new BindCodeDisplayFragment();
        Bundle args = new Bundle();
        args.putInt("BIND_KEY", code);
        frag.setArguments(args);
        return frag;
    }

    public void showDigits(int code) {
        // Splits by place value, e.g. 4721 gives 4, 7, 2, 1; 12345 gives 12, 3, 4, 5, and a
        // negative code gives negative digits.
        int[] digits = {
                code / 1000,
                (code % 1000) / 100,
                (code % 100) / 10,
                code % 10
        };

        // Checking only the first view is enough because onCreateView assigns all four together;
        // before that the call does nothing.
        if (digit1View != null) {
            digit1View.setText(String.valueOf(digits[0]));
            digit2View.setText(String.valueOf(digits[1]));
            digit3View.setText(String.valueOf(digits[2]));
            digit4View.setText(String.valueOf(digits[3]));
        }
    }

    public void showValue(int code) {
        // Returns early while detached, since getString and getResources need an attached context.
        if (getContext() == null) {
            return;
        }
        // -1 means no code: an error string in red replaces the message and the digit boxes are
        // emptied.
        if (code == -1) {
            valueView.setText(getString(2131559037));
            valueView.setTextColor(Color.RED);
            clearDigits();
        } else {
            String codeStr = String.valueOf(code);
            SpannableString styledCode = new SpannableString(codeStr);
            styledCode.setSpan(new StyleSpan(Typeface.BOLD), 0, codeStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledCode.setSpan(new RelativeSizeSpan(1.2f), 0, codeStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // U+FFFC marks where the code goes, so the bold and 1.2x spans cover only the number
            // and not the text around it. The format resource must contain a string placeholder,
            // because indexOf gives -1 without one.
            String text = String.format(getString(2131558895), "\uFFFC");
            int start = text.indexOf('\uFFFC');
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            builder.replace(start, start + 1, styledCode);
            valueView.setText(builder);
            valueView.setTextColor(getResources().getColor(2131034258));
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Needs a parent fragment; the wizard is then looked up in that parent's fragment manager.
        wizard = BindCareWizardFragment.findWizard(getParentFragment().getFragmentManager());
        rootView = inflater
                .inflate(2131427382, container, false);
        // Making the root focusable in touch mode lets requestFocus actually give it focus.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        valueView = rootView.findViewById(R.id.bind_code);

        digit1View = rootView.findViewById(R.id.digit_1);
        digit2View = rootView.findViewById(R.id.digit_2);
        digit3View = rootView.findViewById(R.id.digit_3);
        digit4View = rootView.findViewById(R.id.digit_4);

        hintView = rootView.findViewById(R.id.bind_hint);

        // The first render uses the wizard's countdownSeconds; a value of -1 shows the error
        // state.
        showValue(wizard.countdownSeconds);

        // return the root view
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks for the key only after the view exists, so a reply can be shown in views that have
        // already been found.
        if (wizard != null) {
            wizard.requestPairingKey(true);
        }
    }
}
