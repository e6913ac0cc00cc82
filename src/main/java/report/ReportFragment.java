package report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.training_plan.PlanListFragment;

import app.util.BaseFragment;

/** The drawer's training report: the training plans by status (PlanListFragment). */
public class ReportFragment extends BaseFragment {

    public static ReportFragment newInstance() {
        return new ReportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The plan screens open inside this one: the list puts a plan's calendar in fragment_container,
        // the calendar puts a day or the plan's details in the main container's id (n7f0801dc).
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(R.id.n7f0801dc);
        FrameLayout list = new FrameLayout(inflater.getContext());
        list.setId(R.id.fragment_container);
        root.addView(list);
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, PlanListFragment.newInstance(inflater.getContext()))
                    .commit();
        }
        return root;
    }

    /**
     * Back closes the plan screen opened inside this one, as MainActivity asks a BaseFragment. A day
     * or the details lay over the calendar, which stayed resumed: it is shown anew, and so takes the
     * action bar back as it does when it opens.
     */
    @Override
    public boolean onBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        if (!fm.popBackStackImmediate()) return false;
        Fragment under = fm.findFragmentById(R.id.fragment_container);
        if (fm.findFragmentById(R.id.n7f0801dc) == null && under != null) {
            fm.beginTransaction().detach(under).commitNow();
            fm.beginTransaction().attach(under).commitNow();
        }
        return true;
    }
}
