/*
 * Carries a team's id, name and rules through its arguments. newInstance packs each rule as an int
 * array keyed by its type, and onCreate rebuilds the rules into the team field. onCreateDialog
 * lays out a label and a row of three number fields (condition, minimum, points) for each type in
 * TYPES, filled from the matching rule. On OK, each row is parsed again and rows with a condition
 * become new rules. A fresh team info with the same id and name goes to the listener from
 * MessageDialog.findListener; Cancel reports nothing.
 */
package app.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.QSportClubTeamInfo;

import java.util.ArrayList;

/**
 * Edits a team's scoring rules: for the basic (steps), bonus (distance in metres) and extra
 * (minutes) rule the amount that earns points (its condition), the points it gives and an optional
 * minimum. OK hands the listener a team info (id, name) with the rules whose condition is set; a
 * rule left empty is dropped.
 */
public class RuleEditDialog extends DialogFragment {

    public interface RuleEditListener {
        void onRulesChanged(QSportClubTeamInfo teamInfo);
    }

    /**
     * TYPES and LABELS are parallel, with index i of both describing the same row, so they must
     * keep the same length and order.
     */
    private static final int[] TYPES = {QSportClubTeamInfo.TeamRule.TYPE_BASIC,
            QSportClubTeamInfo.TeamRule.TYPE_BONUS, QSportClubTeamInfo.TeamRule.TYPE_EXTRA};
    private static final int[] LABELS = {R.string.team_rule_basic_condition,
            R.string.team_rule_bonus_condition, R.string.team_rule_extra_condition};

    /**
     * Filled in onCreate from the arguments, and only with rules whose type is in TYPES.
     */
    private QSportClubTeamInfo team = new QSportClubTeamInfo();

    public static RuleEditDialog newInstance(QSportClubTeamInfo teamInfo) {
        RuleEditDialog dialog = new RuleEditDialog();
        // The team goes in the arguments, so a dialog recreated after a rotation or a restore has it.
        Bundle args = new Bundle();
        args.putString("teamId", teamInfo.teamId);
        args.putString("name", teamInfo.name);
        for (QSportClubTeamInfo.TeamRule r : teamInfo.rules) {
            // The order is condition, minimum, points, matching r[0], r[1], r[2] in onCreate. A
            // second rule of the same type overwrites the first one's key.
            args.putIntArray("rule" + r.type, new int[] {r.condition, r.minimum, r.points});
        }
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        team.teamId = args.getString("teamId");
        team.name = args.getString("name");
        for (int type : TYPES) {
            // A type with no stored key gives null and adds no rule.
            int[] r = args.getIntArray("rule" + type);
            if (r != null) team.rules.add(new QSportClubTeamInfo.TeamRule(type, r[0], r[1], r[2]));
        }
    }

    private static EditText numberField(LinearLayout row, int hint, int value) {
        EditText field = new EditText(row.getContext());
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setHint(hint);
        // A negative value leaves the field empty, so the hint shows. -1 is passed for a missing
        // rule.
        if (value >= 0) field.setText(String.valueOf(value));
        row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return field;
    }

    private static int parse(EditText field) {
        String text = field.getText().toString().trim();
        // An empty field gives -1. Text that is not an int, such as 3000000000, which is too big,
        // gives Integer.MAX_VALUE rather than an error.
        if (text.isEmpty()) return -1;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(requireActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        final EditText[] conditions = new EditText[TYPES.length];
        final EditText[] minimums = new EditText[TYPES.length];
        final EditText[] points = new EditText[TYPES.length];
        for (int i = 0; i < TYPES.length; i++) {
            QSportClubTeamInfo.TeamRule rule = null;
            for (QSportClubTeamInfo.TeamRule r : team.rules) {
                // There is no break, so if several rules share a type, the last one fills the row.
                if (r.type == TYPES[i]) rule = r;
            }
            TextView label = new TextView(requireActivity());
            label.setText(LABELS[i]);
            content.addView(label);
            LinearLayout row = new LinearLayout(requireActivity());
            // Each of the three fields takes an equal third of the row through its weight of 1.
            conditions[i] = numberField(row, R.string.rule_every, rule != null ? rule.condition : -1);
            minimums[i] = numberField(row, R.string.rule_minimum, rule != null ? rule.minimum : -1);
            points[i] = numberField(row, R.string.rule_points, rule != null ? rule.points : -1);
            content.addView(row);
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.team_rules)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<QSportClubTeamInfo.TeamRule> rules = new ArrayList<>();
                        for (int i = 0; i < TYPES.length; i++) {
                            int condition = parse(conditions[i]);
                            // Only an empty condition drops a rule; 0 is kept. Minimum and points
                            // may come back as -1. For example, condition "5000", empty minimum
                            // and points "10" give TeamRule(type, 5000, -1, 10).
                            if (condition >= 0) {
                                rules.add(new QSportClubTeamInfo.TeamRule(TYPES[i], condition, parse(minimums[i]), parse(points[i])));
                            }
                        }
                        // A new object is built instead of editing team, so team keeps the values
                        // the dialog was opened with.
                        QSportClubTeamInfo changed = new QSportClubTeamInfo();
                        changed.teamId = team.teamId;
                        changed.name = team.name;
                        changed.rules = rules;
                        RuleEditListener listener = MessageDialog.findListener(RuleEditDialog.this, RuleEditListener.class);
                        if (listener != null) listener.onRulesChanged(changed);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
