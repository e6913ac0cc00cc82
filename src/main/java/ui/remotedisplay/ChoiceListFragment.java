/*
 * Shows the first step of the host's two-step editor: a single-choice list of three options whose
 * labels and icons are built from the option's one-based number. The list opens with the row
 * matching the host settings' stored step index already checked. Tapping a row checks it, unchecks
 * the previous row, writes the row number plus one back into the host settings and clicks the
 * host's Next button straight away. The host then reads isStepComplete to decide whether it may
 * move on to the second step.
 */
package ui.remotedisplay;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fitness.ProfileSettings;
import app.util.AppUtils2;

import com.branotix.fenvazo.R;

import java.util.UUID;

/**
 * Only works while attached under a StepHostFragment, because getStepHost returns null for any
 * other parent.
 */
public class ChoiceListFragment extends StepHostFragment.StepFragment {
    private ChoiceAdapter adapter;
    private ListView listView;
    /**
     * Zero-based row of the current choice, or -1 while nothing is chosen; isStepComplete depends
     * on this value.
     */
    private int selectedIndex = -1;

    /**
     * Step id 1 is the id the host maps back to this class in createStepFragment.
     */
    static ChoiceListFragment newInstance() {
        ChoiceListFragment frag = new ChoiceListFragment();
        Bundle bundle = new Bundle();
        frag.initArgs(bundle, 1);
        return frag;
    }

    /**
     * Tapping the row that is already checked skips the uncheck and just checks it again. Row i is
     * stored as step index i + 1, so tapping row 0 stores 1. The grid step later looks up its
     * resources with stepIndex - 1, which brings it back to the same i.
     */
    private void selectItem(int index) {
        if (selectedIndex >= 0 && selectedIndex != index)
            adapter.getItem(selectedIndex).setChecked(false);
        adapter.getItem(index).setChecked(true);
        selectedIndex = index;
        StepHostFragment host = getStepHost();
        host.settings.setStepIndex(index + 1);
        host.setNextEnabled(true);
        // Advances at once, so choosing a row also confirms the step; Next is enabled first so the
        // button's state matches that.
        clickNext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater lf, ViewGroup parent, Bundle bundle) {
        return lf.inflate(2131427570, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        StepHostFragment host = getStepHost();
        // One-based value, so a stored 0 or anything above 3 leaves every row unchecked.
        int stepIndex = host.settings.getStepIndex();

        ((TextView) view.findViewById(2131232185)).setText(2131559170);

        Choice[] choices = new Choice[3];
        UUID userId = getStepHost().userId;
        Context context = getContext();
        // Row i shows the display form of i + 1 and takes the icon at index i for the current
        // user.
        for (int i = 0; i < 3; i++) {
            String label = getString(2131559169,
                                     ProfileSettings.toDisplayValue(i + 1));
            int iconId = AppUtils2.getResourceIdAt(context, 2130837566, userId, false, i);
            boolean checked = (i + 1) == stepIndex;

            if (checked)
                selectedIndex = i;
            choices[i] = new Choice(iconId, label, checked);
        }

        adapter = new ChoiceAdapter(context, choices);
        listView = (ListView) view.findViewById(2131231716);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // Next starts enabled only when the stored index matched one of the three rows.
        getStepHost().setNextEnabled(isStepComplete());
    }

    private static class Choice {
        /**
         * Set by the adapter when the row is bound; stays null until then, so setChecked only
         * updates the model.
         */
        CheckedTextView chkBox;
        final int iconRes;
        final String label;
        boolean checked;

        Choice(int iconRes, String label, boolean checked) {
            this.iconRes = iconRes;
            this.label = label;
            this.checked = checked;
        }

        void setChecked(boolean checked) {
            this.checked = checked;
            if (chkBox != null)
                chkBox.setChecked(checked);
        }
    }

    private static class ChoiceAdapter extends ArrayAdapter<Choice> {
        ChoiceAdapter(Context context, Choice[] choices) {
            super(context, 2131427720, choices);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(2131427720, parent, false);
            }
            Choice item = getItem(position);
            TextView labelView = (TextView) view.findViewById(2131232461);
            labelView.setText(item.label);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            iconView.setImageResource(item.iconRes);
            // Keeps the checkbox of the row last bound to this choice, so setChecked updates the
            // visible row without a rebind.
            item.chkBox = (CheckedTextView) view.findViewById(2131231120);
            item.chkBox.setChecked(item.checked);
            return view;
        }
    }

    @Override
    boolean isStepComplete() {
        // Makes the host's Next stop on this step until a row has been chosen.
        return selectedIndex >= 0;
    }
}
