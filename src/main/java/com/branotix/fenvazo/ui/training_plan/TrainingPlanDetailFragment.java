/*
 * Shows one training plan and lets the user rename it, change its level, finish it, reset it or
 * open its results. The plan id comes from newInstance or the saved state, and onResume reloads
 * the cached record by that id and sets which sections show from its status. Rename and level
 * changes go through child-fragment dialogs whose callbacks save through DataManager. Finish and
 * reset use AlertDialogs guarded by dialogShowing, save a new status and pop the back stack twice.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.heartrate.WaitDialog;
import app.training.DataManager;
import app.training.TrainingPlan;
import app.util.AppUtils;
import app.util.TextInputDialog;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.branotix.fenvazo.ui.inspect.InspectUtils;

import java.util.List;

import util.NetworkUtils;

public class TrainingPlanDetailFragment extends Fragment implements View.OnClickListener, TextInputDialog.TextInputListener, OptionMenuDialog.OptionSelectListener
{
    private final static String TAG = TrainingPlanDetailFragment.class.getName();

    /**
     * Reloaded from DataManager's cache in every onResume; the dialogs change it in place before
     * saving.
     */
    private TrainingPlan m_trainingPlan;
    /**
     * Set by newInstance and kept across recreation through the "mTrainingInfoID" key in
     * onSaveInstanceState and onCreateView.
     */
    private long m_trainingPlanID;
    private String m_editNameDialogTag = "TAG_EDIT_NAME_DIALOG";
    /**
     * Stops finish and reset dialogs from stacking. Both dialogs are non-cancelable, so one of
     * their buttons always runs and clears it, except the reset dialog's OK path, which also
     * clears it.
     */
    boolean dialogShowing;

    private Button m_renameButton;
    private Button m_changeLevelButton;
    private Button m_finishButton;
    private Button m_resultButton;
    private Button m_resetButton;
    private TextView m_nameText;
    private TextView m_statusText;
    private FrameLayout m_levelLayout;
    private FrameLayout m_finishLayout;

    /**
     * Offers five choices with the radio index set to level + 2. onOptionSelected subtracts 2
     * again, so level 1 preselects index 3 and picking index 3 saves level 1. The tag check keeps
     * a second dialog from opening.
     */
    private void showChangeLevelDialog()
    {
        int[] idArr = {
                R.string.change_level_all,
                R.string.beginner,
                R.string.standard,
                R.string.training_level_advanced,
                R.string.fully_advanced };
        String[] titleArr = new String[5];
        for (int i = 0; i < titleArr.length; i++)
            titleArr[i] = getString(idArr[i]);
        FragmentManager fm = getChildFragmentManager();
        final String tag = "PLAN_CHANGE_LEVEL";
        if (fm.findFragmentByTag(tag) == null) {
            int currRadioId = 2;
            currRadioId += m_trainingPlan.getLevel();
            DialogFragment dialog = OptionMenuDialog.newInstance(0, getString(R.string.change_level),
                    titleArr, null, true, "", true, currRadioId);
            dialog.show(fm, tag);
        }
    }

    private void showFinishDialog()
    {
        if (dialogShowing)
            return;

        dialogShowing = true;
        final int status = m_trainingPlan.getStatus();
        int titleid = R.string.finish_training_title;
        int msgid = R.string.finish_training_msg;
        // Status 2 or 3 swaps in the course texts.
        if (isAdvancedLevel(status)) {
            titleid = R.string.finish_course_training_title;
            msgid = R.string.finish_course_training_msg;
        }
        new AlertDialog.Builder(getActivity())
            .setTitle(titleid)
            .setMessage(msgid)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                               {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The status is set to 3 on both paths. For status 2 or 3 plans the training
                    // events are deleted instead of saving the record; otherwise the record is
                    // saved with status 3.
                    m_trainingPlan.setStatus(3);
                    FragmentManager fragmentManager = getFragmentManager();
                    DataManager dataMgr = new DataManager(getContext());
                    if (isAdvancedLevel(status))
                        dataMgr.deleteTrainingEvents(m_trainingPlanID);
                    else
                        dataMgr.replaceRecord(m_trainingPlanID, m_trainingPlan);
                    fragmentManager.popBackStack();
                    fragmentManager.popBackStack(); // up to 2 times
                    dialogShowing = false;
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                               {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialogShowing = false;
                }
            })
            .setCancelable(false)
            .show();
    }

    /**
     * The id goes into a field rather than fragment arguments, so only onSaveInstanceState
     * preserves it across recreation.
     */
    public static TrainingPlanDetailFragment newInstance(long trainingPlanID) {
        TrainingPlanDetailFragment trainingPlanFragment = new TrainingPlanDetailFragment();
        trainingPlanFragment.m_trainingPlanID = trainingPlanID;
        return trainingPlanFragment;
    }

    /**
     * Scans every record for a status 1 plan. If one exists, the dialog has only an OK button, and
     * OK does nothing but clear the flag. Otherwise OK makes this plan status 1, saves it and pops
     * the back stack twice.
     */
    private void showResetDialog()
    {
        if (dialogShowing)
            return;

        dialogShowing = true;
        // true when some plan is already in progress
        boolean stateComplete = false;
        List<TrainingPlan> infoList = new DataManager(getContext()).getAllRecords();
        for (TrainingPlan info : infoList) {
            if (info.getStatus() != 1)
                continue;
            stateComplete = true;
            break;
        }
        final boolean stateCompleteC = stateComplete;
        int msgid = R.string.reset_training_msg;
        if (stateComplete)
            msgid = R.string.reset_not_training_msg;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_training_title)
                .setMessage(msgid)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if (!stateCompleteC) {
                            m_trainingPlan.setStatus(1);
                            FragmentManager fragmentManager = getFragmentManager();
                            new DataManager(getContext()).replaceRecord(
                                    m_trainingPlan.getId(), m_trainingPlan);
                            fragmentManager.popBackStack();
                            fragmentManager.popBackStack(); // up to 2 times
                        }
                        dialogShowing = false;
                    }
                });
        if (!stateComplete) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialogShowing = false;
                }
            });
        }
        builder.setCancelable(false)
                .show();
    }

    @Override
    public void onOptionSelected(int itemId, int which, String tag)
    {
        // Undoes the +2 offset from showChangeLevelDialog. The record is saved on PlanAttr's
        // worker handler, and the wait dialog is dismissed afterwards through
        // AppUtils.mainHandler.
        m_trainingPlan.setLevel(which - 2);
        WaitDialog dialog = (WaitDialog)getChildFragmentManager().findFragmentByTag("DIALOG_WAIT");
        if (dialog == null) {
            dialog = WaitDialog.newInstance();
            dialog.show(getChildFragmentManager(), "DIALOG_WAIT");
        }
        final WaitDialog dialogC = dialog;
        NetworkUtils.postDelayed(PlanAttr.getInstance().workerHandler, new Runnable()
        {
            private void saveLevel()
            {
                new DataManager(getContext()).updateRecord(m_trainingPlanID, m_trainingPlan);
                NetworkUtils.postDelayed(AppUtils.mainHandler, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // dismissAllowingStateLoss still works if the fragment's state was saved
                        // while the save was running.
                        dialogC.dismissAllowingStateLoss();
                    }
                }, "CHANGE_LEVEL", 0, true);
            }
            @Override
            public void run()
            {
                saveLevel();
            }
        }, "CHANGE_LEVEL", 0, true);
    }

    @Override
    public void onOptionCanceled(int which, String tag)
    {
    }

    /**
     * True for status 2 or 3; it picks the dialog texts and the delete-versus-save path in
     * showFinishDialog.
     */
    boolean isAdvancedLevel(int status)
    {
        return status == 3 ||
                status == 2;
    }

    @Override
    public void onConfirmed(int requestCode, String result)
    {
        DataManager dataMgr = new DataManager(getContext());
        // The name is trimmed before it is shown and saved.
        result = result.trim();
        m_nameText.setText(result);
        dataMgr.setLabel(m_trainingPlanID, result);
        // Calls onResume directly to reload the record from the cache and redraw the status and
        // name.
        onResume();
    }

    @Override
    public void onCancelled(int requestCode)
    {
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches by comparing the clicked view against the stored buttons; the rename dialog
        // is shown only if no dialog with that tag is open.
        if (view == m_renameButton) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(m_editNameDialogTag) == null) {
                String inputText = m_trainingPlan.getName();
                DialogFragment dialog = TextInputDialog.newInstance(
                            0, 1,
                            getActivity().getResources().getString(R.string.edit_name),
                            inputText, 64,
                            InputType.TYPE_CLASS_TEXT,
                            getActivity().getResources().getString(android.R.string.ok),
                            true);
                dialog.show(fm, m_editNameDialogTag);
                dialog.setCancelable(false);
            }
        } else if (view == m_finishButton) {
            showFinishDialog();
        } else if (view == m_resultButton) {
            Intent intent = new Intent(getContext(), TrainingResultActivity.class);
            // Gives the results activity the plan id under the "trainingPlanID" extra.
            intent.putExtra("trainingPlanID", m_trainingPlan.getId());
            startActivity(intent);
        } else if (view == m_resetButton) {
            showResetDialog();
        } else if (view == m_changeLevelButton) {
            showChangeLevelDialog();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        MenuItem addButton = menu.findItem(R.id.menu_add_button);
        if (addButton != null)
            addButton.setVisible(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // A recreated fragment has no field values, so the id is restored from the bundle before
        // onResume reads it.
        if (savedInstanceState != null) {
            m_trainingPlanID = savedInstanceState.getLong("mTrainingInfoID");
        }
        setHasOptionsMenu(true);

        View ll = inflater.inflate(
                R.layout.fragment_training_plan_detail, container, false);
        m_renameButton = (Button)ll.findViewById(R.id.rename_btn);
        m_changeLevelButton = (Button)ll.findViewById(R.id.change_level_btn);
        m_finishButton = (Button)ll.findViewById(R.id.finish_button);
        m_resultButton = (Button)ll.findViewById(R.id.result_button);
        m_statusText = (TextView)ll.findViewById(R.id.line5);
        m_nameText = (TextView)ll.findViewById(R.id.name);
        m_resetButton = (Button)ll.findViewById(R.id.reset_button);
        m_levelLayout = (FrameLayout)ll.findViewById(R.id.layout_change_level);
        m_finishLayout = (FrameLayout)ll.findViewById(R.id.layout_finish_btn);

        m_renameButton.setOnClickListener(this);
        m_changeLevelButton.setOnClickListener(this);
        m_finishButton.setOnClickListener(this);
        m_resultButton.setOnClickListener(this);
        m_resetButton.setOnClickListener(this);
        return ll;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home arrow pops one back-stack entry; other items fall through with false.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // Uses InspectUtils.appContext, which the list fragment sets up, rather than the
        // fragment's own context.
        m_trainingPlan = new DataManager(InspectUtils.appContext).getCachedRecord(m_trainingPlanID);

        int status = m_trainingPlan.getStatus();
        m_statusText.setText(isAdvancedLevel(status) ?
                R.string.finish_course_training_title : R.string.finish_training_title);
        // Only status 1 plans can change level.
        m_levelLayout.setVisibility(status == 1 ?
                View.VISIBLE : View.GONE);
        // Finish is offered only for status 1 or 3 plans that are not expired.
        final boolean finishBtnVisible = (status == 1 || status == 3) &&
                !PlanAttr.isExpired(m_trainingPlan);
        m_finishLayout.setVisibility(finishBtnVisible ? View.VISIBLE : View.GONE);

        String join = m_trainingPlan.getName();
        m_nameText.setText(join);

        ((MainActivity) getActivity()).applyActionBarMode(true, getString(R.string.title_training_plan_detail));
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong("mTrainingInfoID", m_trainingPlanID);
    }

}
