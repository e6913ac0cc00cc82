/*
 * Shows a team's description and rule description, and while in edit mode forwards taps on either
 * row to the parent fragment through OnFieldClickListener. The two texts, the team id and the mode
 * flags come from the newInstance arguments or from saved state in onCreate. They are pushed into
 * the views at the end of onCreateView through the two setters, and written back in
 * onSaveInstanceState under the same keys. Bit 0x01 of editMode decides whether taps are forwarded
 * and which text color is used. Every setter and mode method dereferences rootView, so each needs
 * onCreateView to have run first.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

public class TeamEditInfoFragment extends Fragment {
    /**
     * Field id sent to the parent when the description row is tapped; it is never assigned here,
     * so it keeps the int default of 0.
     */
    public static int nameFieldId;
    /**
     * Field id sent to the parent when the rule-description row is tapped.
     */
    public static int descriptionFieldId = 1;
    private static final String TAG = TeamEditInfoFragment.class.getSimpleName();
    private View.OnTouchListener touchListener;
    private String teamId;
    private String m_teamDescription;
    private String m_teamRuleDescription;
    private int editMode;
    private View rootView;

    public TeamEditInfoFragment() {
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                if (action == MotionEvent.ACTION_DOWN)
                    v.setEnabled(true);
                return false;
            }
        };
    }

    /**
     * The arguments are stored under the same keys that onSaveInstanceState uses, so onCreate can
     * read either bundle the same way.
     */
    public static TeamEditInfoFragment newInstance(String teamID, int editMode, String m_teamDescription, String m_teamRuleDescription) {
        TeamEditInfoFragment fragment = new TeamEditInfoFragment();
        Bundle args = new Bundle();
        args.putString("teamID", teamID);
        args.putInt("editMode", editMode);
        args.putString("m_teamDescription", m_teamDescription);
        args.putString("m_teamRuleDescription", m_teamRuleDescription);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wraps the text without adding any spans; only the edit-mode branches of the setters use it.
     */
    private SpannableString toSpannableString(String s) {
        SpannableString sp = new SpannableString(s);
        return sp;
    }


    /**
     * Only bit 0x01 is tested, so an editMode of 3 counts as edit mode and 2 does not.
     */
    private Boolean isEditMode() {
        return (editMode & 0x01) == 0x01;
    }

    public void enterEditMode() {
        ((TextView) rootView.findViewById(R.id.pals_team_info_desc)).setTextColor(getResources().getColor(R.color.blue_gray_300));
        ((TextView) rootView.findViewById(R.id.pals_team_info_ruledesc)).setTextColor(getResources().getColor(R.color.blue_gray_300));

        // Assigning 1 instead of OR-ing clears any other bits, so a mode of 2 becomes 1 rather
        // than 3.
        editMode = 1;
    }

    public String getTeamDescription() {
        return m_teamDescription;
    }

    public void setTeamRuleDescription(String s) {
        // Null and empty input are treated alike: the spinner is shown and the text is set to "".
        boolean vis_flag = true;
        if (s == null || s.length() <= 0)
            vis_flag = false;

        // The progress bar is shown while the rule description is still empty
        ProgressBar pBar = rootView.findViewById(R.id.loadingprogress);
        // The spinner and the text are shown in opposite states, so one of them is visible at any
        // time.
        pBar.setVisibility((vis_flag) ? View.GONE : View.VISIBLE);

        TextView vi = (TextView) rootView.findViewById(R.id.pals_team_info_ruledesc);
        if (vis_flag == false)
            vi.setVisibility(View.GONE);

        if (vi != null) {
            // In edit mode the blue_gray_300 color set by enterEditMode is kept; outside edit mode
            // the darker blue_gray_700 is applied.
            if ((editMode & 0x01) == 0x01) {
                vi.setText(toSpannableString(vis_flag ? s : ""));
            } else {
                vi.setText((vis_flag ? s : ""));
                vi.setTextColor(getResources().getColor(R.color.blue_gray_700));
            }

        }
        if (vis_flag)
            vi.setVisibility(View.VISIBLE);
        // The raw argument is stored, null included, so onSaveInstanceState writes back exactly
        // what was last set.
        m_teamRuleDescription = s;
    }

    /**
     * Unlike the rule setter, this never changes visibility or the spinner; a null or empty value
     * just shows as blank text.
     */
    public void setTeamDescription(String s) {
        TextView vi = (TextView) rootView.findViewById(R.id.pals_team_info_desc);

        if (vi != null) {
            if ((editMode & 0x01) == 0x01) {
                vi.setText(toSpannableString(s != null && s.length() > 0 ? s : ""));
            } else {
                vi.setText((s != null && s.length() > 0 ? s : ""));
                vi.setTextColor(getResources().getColor(R.color.blue_gray_700));
            }

        }
        // The raw argument is stored, null included.
        m_teamDescription = s;
    }

    /**
     * The click listeners are installed only in onCreateView, so after this call taps on either
     * row do nothing until the view is rebuilt, even if enterEditMode runs again. The itemInfo
     * argument is not read.
     */
    public void exitEditMode(FriendItem itemInfo) {
        ((ViewGroup) rootView.findViewById(R.id.pals_team_info_desc_layout)).setOnClickListener(null);
        ((ViewGroup) rootView.findViewById(R.id.pals_team_info_ruledesc_layout)).setOnClickListener(null);
        ((TextView) rootView.findViewById(R.id.pals_team_info_desc)).setTextColor(getResources().getColor(R.color.blue_gray_700));
        ((TextView) rootView.findViewById(R.id.pals_team_info_ruledesc)).setTextColor(getResources().getColor(R.color.blue_gray_700));
        // Clears only bit 0x01, leaving other bits, so a mode of 3 becomes 2.
        editMode &= ~0x01;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every child fragment gets the result before super runs.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                // An exception from one child is caught and dropped, so the remaining children
                // still receive the result.
                try {
                    fragment.onActivityResult(requestCode, resultCode, data);
                } catch (Exception ex) {

                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            teamId = b.getString("teamID");
            editMode = b.getInt("editMode");
            m_teamDescription = b.getString("m_teamDescription");
            m_teamRuleDescription = b.getString("m_teamRuleDescription");
        }
        // Saved state is read after the arguments and replaces all four values, so a recreated
        // fragment keeps edits made through the setters.
        if (savedInstanceState != null) {
            teamId = savedInstanceState.getString("teamID");
            editMode = savedInstanceState.getInt("editMode");
            m_teamDescription = savedInstanceState.getString("m_teamDescription");
            m_teamRuleDescription = savedInstanceState.getString("m_teamRuleDescription");
        }

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // Falls back to loading the nextAnim resource only when the base class supplies no
        // animation and a resource id was given.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                // The attached listener has empty callbacks, so the returned animation behaves the
                // same as it would without it.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No menu items are contributed, so the menu callbacks below are only reached through the
        // base class.
        setHasOptionsMenu(false);

        rootView = inflater.inflate(R.layout.fragment_pals_teaminfo, container, false);

        // Initialize a few things

        rootView.setFocusableInTouchMode(true);
        // Focusable in touch mode so the root view can take focus as soon as it is shown.
        rootView.requestFocus();

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // Removes itself on the first layout pass and does nothing else.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                          @Override
                                          public void onGlobalLayout() {
                                              rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                          }
                                      }
        );

        ((ViewGroup) rootView.findViewById(R.id.pals_team_info_desc_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored unless bit 0x01 of editMode is set at the moment of the tap, so
                // they follow enterEditMode and exitEditMode without re-registering.
                if (!isEditMode())
                    return;

                TextView title_view = rootView.findViewById(R.id.pals_team_info_desc);
                // Ignores taps while the text view is hidden.
                if (title_view.getVisibility() != View.VISIBLE)
                    return;

                Fragment frag = getParentFragment();
                // The parent is notified only if it implements OnFieldClickListener; the host
                // activity is never asked.
                if (frag instanceof OnFieldClickListener) {
                    ((OnFieldClickListener) frag).onFieldClicked(nameFieldId);
                }

            }
        });
        ((ViewGroup) rootView.findViewById(R.id.pals_team_info_ruledesc_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditMode())
                    return;

                TextView title_view = rootView.findViewById(R.id.pals_team_info_ruledesc);
                // This view is hidden while the rule text is empty, so taps on this row are
                // dropped until setTeamRuleDescription receives a non-empty value.
                if (title_view.getVisibility() != View.VISIBLE)
                    return;

                Fragment frag = getParentFragment();
                // Reports descriptionFieldId, which is 1.
                if (frag instanceof OnFieldClickListener) {
                    ((OnFieldClickListener) frag).onFieldClicked(descriptionFieldId);
                }
            }
        });

        // Runs after rootView is assigned, since both setters look their views up through it.
        setTeamDescription(m_teamDescription);
        setTeamRuleDescription(m_teamRuleDescription);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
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
        super.onSaveInstanceState(outState);
        // Same keys as the arguments bundle, which onCreate reads in the same way.
        outState.putString("teamID", teamId);
        outState.putInt("editMode", editMode);
        outState.putString("m_teamDescription", m_teamDescription);
        outState.putString("m_teamRuleDescription", m_teamRuleDescription);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Implemented by the parent fragment to learn which field was tapped; the id is nameFieldId
     * for the description row or descriptionFieldId for the rule row.
     */
    public interface OnFieldClickListener {
        void onFieldClicked(int id);
    }
}
