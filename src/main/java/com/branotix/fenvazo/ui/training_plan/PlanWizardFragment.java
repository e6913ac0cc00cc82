/*
 * Runs a four-page plan creation wizard in a ViewPager, with pages for basic options, schedule,
 * target options and a summary. The next and back buttons move between pages. stepForPage turns
 * each page index into a step number, and updateButtons uses it to set button text, visibility and
 * clickability. Entering the summary page can build a title and week figures there. Pressing next
 * on the summary page opens a PlanGenerator dialog with plan parameters, start and end day ids and
 * the day records. The dialog reports back through onPlanSaved, which logs an event and returns
 * the id to the host activity. Besides their initial values, weeks, counts and the reset flags are
 * written from outside this class.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.branotix.ilib.service.EventLoggerService;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.settings.SettingsFragment;

import java.util.ArrayList;

import logging.Logger;
import util.NetworkUtils;
import app.training.EventRecord;
import app.training.TrainingPlan;
import app.fitness.AppSettings;
import app.summary.PlanEditFragment;
import wizard.SchedulePageFragment;
import app.summary.WizardOptionFragment;
import app.summary.WizardToggleFragment;

public class PlanWizardFragment  extends Fragment implements PlanGenerator.PlanCallback
{
    private static final String TAG
            = PlanWizardFragment.class.getSimpleName();

    private WizardPagerAdapter adapter;
    private ViewPager pager;
    /**
     * Last step given to updateButtons; at step 0 on page 0, next scrolls the basic page instead
     * of advancing.
     */
    private int currentStep;
    private Context context;

    /**
     * 1 selects the accelerator title; any other value selects the intensifier title.
     */
    public int planType;
    /**
     * 0 gives the custom-weeks title, 6 shows the target page content, and the plan spans weeks *
     * 7 days.
     */
    public int weeks;
    public int[] counts;
    public int[] selectedDays;
    /**
     * When set, moving onto the target page clears its options; going back to page 1 clears this
     * flag.
     */
    public boolean resetFirstStep;
    /**
     * When set, entering the summary page rebuilds its title and figures; going back to page 2
     * clears this flag.
     */
    public boolean resetSecondStep;

    private WizardToggleFragment basicPage;
    private WizardOptionFragment targetPage;
    private SchedulePageFragment schedulePage;
    private PlanEditFragment summaryPage;

    private int nextVisibility;
    private int backVisibility;

    private Button nextButton;
    private Button backButton;

    private View rootView;
    private PlanGenerator planDialog;
    private PlanWizardActivity hostActivity;
    public String title = "Plan";
    /**
     * Holds the saved training id passed to onPlanSaved.
     */
    private long chosenTime;

    /**
     * Dropping the reference makes a second call do nothing.
     */
    private void dismissCreateDialog()
    {
        if (planDialog != null)
            planDialog.stopWaiting();
        planDialog = null;
    }

    private void setTargetPageActive()
    {
        targetPage.setContentVisible((weeks == 6));
    }

    /**
     * planDialog must already exist. endIndex is the last day, inclusive: 6 weeks give 42 days, so
     * the end is startIndex + 41.
     */
    private void applyPlanToDialog()
    {
        planDialog.planName = title;
        TrainingPlan.WeekStats stats = new TrainingPlan().build(0L, title, planType, weeks);
        planDialog.planParams = new int[] { stats.rangeOneLow, stats.rangeOneHigh, stats.rangeOneHigh };
        // counts holds the start date the summary page picked: year, month 1-12, day.
        planDialog.startIndex = NetworkUtils.dayIdOf(counts[0], counts[1], counts[2]);
        planDialog.endIndex = planDialog.startIndex + weeks * 7 - 1;
        planDialog.start(summaryPage.collectDayRecords(), context);
    }

    /**
     * Runs once the generator has saved the plan. It logs an event of type 27, re-enables next
     * (which was made unclickable when the dialog opened), and returns RESULT_OK with the id to
     * the host activity if there is one.
     */
    private void finishWithResult(long trainingInfoId)
    {
        // Log event
        EventRecord event = new EventRecord();
        event.setType(27L);
        EventLoggerService.logEvent(context, event);

        nextButton.setClickable(true);
        dismissCreateDialog();
        if (hostActivity != null)
            hostActivity.returnResult(Activity.RESULT_OK, trainingInfoId);
    }

    /**
     * Page index relative to the one shown: 0 is the current page, 1 the next and -1 the previous.
     */
    private int getPageIndex(int step) {
        return pager.getCurrentItem() + step;
    }

    /**
     * Page 0 gives step 1. Page 1 gives 4 when the schedule page is enabled, otherwise the
     * disabled step 5. Page 2 gives 2 once the target wizard has started, otherwise 3. Page 3
     * gives the done step 6, and any other index gives 0.
     */
    private int stepForPage(int index)
    {
        if(index == 0)
        {
            return 1;
        }
        else if(index == 1)
        {
            if(schedulePage.enabled)
            {
                return 4;
            }
            else
            {
                return 5;
            }
        }
        else if(index == 2)
        {
            if(targetPage.wizardStarted)
            {
                return 2;
            }
            else
            {
                return 3;
            }
        }
        else if(index == 3)
        {
            return 6;
        }

        else
            return 0;
    }

    /**
     * Returns null when the wizard container holds no fragment; the cast throws if it holds
     * another type.
     */
    public static PlanWizardFragment find(FragmentManager fragmentManager) {
        PlanWizardFragment f = (PlanWizardFragment) fragmentManager
                .findFragmentById(R.id.wizard_container);
        return f;
    }


    /**
     * Builds the title from weeks and plan type and shows it with the week figures on the summary
     * page, whose name view must already exist.
     */
    private void submitPlan()
    {
        title = buildTitle();

        TrainingPlan plan = new TrainingPlan();
        TrainingPlan.WeekStats stats = plan.build(0L, title, planType, weeks);

        summaryPage.showWeekData(stats);
        summaryPage.nameView.setText(title);
    }


    @Override
    public void onPlanSaved(long trainingInfoId)
    {
        chosenTime = trainingInfoId;
        finishWithResult(trainingInfoId);
    }

    /**
     * Posting defers the scroll to a later UI-thread message; nothing happens while the page or
     * its scroll view does not exist yet.
     */
    private void scrollToBottom()
    {
        if(basicPage != null) {
            if(basicPage.scrollView != null) {
                basicPage.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        basicPage.scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    }
    /**
     * Made non-cancelable, so back presses and outside touches cannot dismiss it; the plan is
     * passed in right after show is called.
     */
    private void showCreateDialog()
    {
        FragmentManager fm = getChildFragmentManager();
        planDialog = new PlanGenerator();
        planDialog.show(fm, "DIALOG_CREATE");
        planDialog.setCancelable(false);
        applyPlanToDialog();
    }

    /**
     * Acts only while the summary page is shown; when disabled, it grays the done label and blocks
     * clicks.
     */
    public void setNextEnabled(boolean enabled)
    {
        if(getPageIndex(0) != 3)
        {
            return;
        }

        nextButton.setClickable(enabled);
        if(!enabled)
        {
            nextButton.setText(SettingsFragment.grayTextSpan(getString(R.string.done), getResources().getColor(R.color.fitness_gray_color)));
        }
        else
        {
            nextButton.setText(getString(R.string.done));
        }
    }

    /**
     * Produces "<weeks text> - <plan type text>".
     */
    private String buildTitle()
    {
        String strPlanTemplate = "%s - %s";
        String strWeek = "";
        String strPlanType = "";
        if(weeks == 0)
        {
            strWeek = getString(R.string.custom_weeks);
        }
        else
        {
            strWeek = String.format(getString(R.string.weeks_template), weeks);
        }

        if(planType == 1)
        {
            strPlanType = getString(R.string.plan_accelerator);
        }
        else
        {
            strPlanType = getString(R.string.plan_intensifier);
        }

        String strPlanName = String.format(strPlanTemplate, strWeek, strPlanType);
        return strPlanName;
    }


    /**
     * With distance 0, the integer is printed as is in metric, or times 0.6213712 to one decimal
     * otherwise, so 10 becomes 6.2 with the miles unit. A nonzero distance is printed to one
     * decimal instead, converted the same way when not metric.
     */
    public String formatDistance(int hundredMeters, float distance)
    {
        boolean isMetric = AppSettings.getInstance(getActivity()).isMetric();
        String labelMeters = getString((isMetric) ? R.string.km_unit : R.string.miles_unit);
        return (distance == 0) ?
                (!isMetric) ? String.format("%.1f %s", hundredMeters * 0.6213712f, labelMeters) :
                        String.format("%d %s", hundredMeters, labelMeters)
                : String.format("%.1f %s", (!isMetric) ? distance * 0.6213712f : distance, labelMeters);
    }

    /**
     * Nothing happens on the first page. Going back to page 1 or 2 clears the matching reset flag.
     * If the adapter then holds only three pages, the schedule page is put back at position 2 and
     * the pager is told to rebuild.
     */
    public void goToPreviousPage() {
        int index = getPageIndex(-1);
        if(index < 0) return;

        if(index == 1)
        {
            resetFirstStep = false;
        }
        else if(index == 2)
        {
            resetSecondStep = false;
        }

        pager.setCurrentItem(index);
        int stepIndex = stepForPage(index);
        updateButtons(stepIndex);

        if(adapter.getCount() == 3)
        {
            adapter.pages.add(2, schedulePage);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Entering the summary page rebuilds its content when resetSecondStep is set, and otherwise
     * only refreshes its warning.
     */
    public void goToPage(int index)
    {
        pager.setCurrentItem(index);
        int step = stepForPage(index);
        updateButtons(step);

        if(index == 3)
        {
            if (resetSecondStep)
            {
                submitPlan();
            }
            else
            {
                summaryPage.updateWarningVisibility();
            }
        }
    }



    /**
     * Steps 0 and 1 hide back. Step 0 grays next without changing whether it can be clicked, and
     * step 1 enables it. Steps 2 and 4 enable next, steps 3 and 5 show a gray, unclickable next,
     * and step 6 labels it done without changing clickability. Any other step keeps the previous
     * visibilities.
     */
    public void updateButtons(int step) {
        switch (step) {
            case 0: //required
            case 1:
                backVisibility = View.INVISIBLE;
                nextVisibility = View.VISIBLE;
                nextButton.setBackgroundResource(R.drawable.next_btn_normal);
                nextButton.setText(SettingsFragment.grayTextSpan(getString(R.string.next), getResources().getColor(R.color.fitness_gray_color)));
                if (step == 1)
                {
                    nextButton.setClickable(true);
                    nextButton.setText(R.string.next);
                    nextButton.setBackgroundResource(R.drawable.fit_btn_selector);
                }
                break;
            case 2: //optional
            case 4:
            {
                nextButton.setClickable(true);
                nextButton.setText(R.string.next);
                backVisibility = View.VISIBLE;
                nextVisibility = View.VISIBLE;
                break;
            }
            case 6:
                nextButton.setText(getString(R.string.done));
                backVisibility = View.VISIBLE;
                nextVisibility = View.VISIBLE;
                break;

            case 3: //wait
            case 5:
                nextButton.setClickable(false);
                nextButton.setText(SettingsFragment.grayTextSpan(getString(R.string.next), getResources().getColor(R.color.fitness_gray_color)));
                backVisibility = View.VISIBLE;
                nextVisibility = View.VISIBLE;
                break;
        }

        nextButton.setVisibility(nextVisibility);
        backButton.setVisibility(backVisibility);

        currentStep = step;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        // Plan type and day selections are reset every time the view is created.
        planType = 0;
        int size = 3;
        // Sized for the three date parts read in applyPlanToDialog.
        counts = new int[size];

        selectedDays = new int[7];

        for(int i = 0; i < selectedDays.length; i++)
        {
            selectedDays[i] = 0;
        }

        context = getContext();

        hostActivity = (PlanWizardActivity) getActivity();
        rootView = inflater.inflate(R.layout.activity_plan_wizard, parent, false);
        rootView.setFocusableInTouchMode(true);

        rootView.requestFocus();

        RelativeLayout llayout = (RelativeLayout)rootView.findViewById(R.id.editTitleLayout);
        llayout.setBackgroundColor(getResources().getColor(R.color.stats_top_bg));


        nextButton = (Button) rootView.findViewById(R.id.nextBtn);
        nextButton.setClickable(false);

        // Index 4 lies past the summary page, so next there opens the creation dialog and blocks
        // next until the result arrives. On page 0 at step 0, next only scrolls the basic page
        // down.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                int index = getPageIndex(1);

                if (index == 2)
                {
                    setTargetPageActive();
                    if(resetFirstStep)
                    {
                        targetPage.wizardStarted = false;
                        targetPage.resetOptions();
                    }
                }

                if(getPageIndex(0) == 0
                        &&  currentStep == 0) {
                    scrollToBottom();

                } else if(index == 4)
                {
                    nextButton.setClickable(false);
                    showCreateDialog();
                }
                else
                {
                    goToPage(index);
                }
            }
        });


        backButton = (Button)rootView.findViewById(R.id.backBtn);
        // Labelled cancel, but goToPreviousPage does nothing on the first page, and steps 0 and 1
        // hide this button.
        backButton.setText(R.string.cancel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousPage();
            }
        });

        basicPage = WizardToggleFragment.newInstance();
        targetPage = WizardOptionFragment.newInstance();
        schedulePage = SchedulePageFragment.newInstance();
        summaryPage = PlanEditFragment.newInstance();

        // Pages are added as basic, schedule, target and summary, giving the indices 0 to 3 that
        // stepForPage expects.
        adapter = new WizardPagerAdapter(getFragmentManager(), basicPage, schedulePage, targetPage, summaryPage);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        updateButtons(0);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Keeps the page fragments in a list that goToPreviousPage can change.
     */
    private class WizardPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private ArrayList<Fragment> pages = new ArrayList<>();

        //POSITION_NONE
        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager rebuild all pages on
            // notifyDataSetChanged, so a reinserted page appears.
            return -2;
        }

        public WizardPagerAdapter(FragmentManager fm,
                                  WizardToggleFragment p1, SchedulePageFragment p2,
                                  WizardOptionFragment p3, PlanEditFragment p4)
        {
            super(fm);
            pages.add(p1);
            pages.add(p2);
            pages.add(p3);
            pages.add(p4);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }
    }



}
