/*
 * Hosts one InspectController in a FrameLayout made in code. The layout gets the fragmentInspect
 * id so the child fragment manager can place the controller and later find it. The controller is
 * added only when none is found. A subclass can override firstPage to open on another chart.
 */
package graph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.inspect.InspectAttr;
import com.branotix.fenvazo.ui.inspect.InspectController;

/** The drawer's charts: the day's steps, calories, distance, sleep, heart rate and weight (InspectController). */
public class GraphFragment extends Fragment {

    public static GraphFragment newInstance() {
        return new GraphFragment();
    }

    protected InspectAttr.PageType firstPage() {
        return InspectAttr.PageType.PAGE_STEP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(R.id.fragmentInspect);
        // After a recreation, the manager has already restored the earlier controller. Adding
        // another here would stack a second one on top.
        if (getChildFragmentManager().findFragmentById(R.id.fragmentInspect) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragmentInspect, InspectController.newInstance(0, firstPage(), System.currentTimeMillis(), 0))
                    .commit();
        }
        return root;
    }

    /** New data arrived (a sync): the charts load it. */
    public void refresh() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.fragmentInspect);
        // A controller that is not resumed is skipped, so a chart that is not showing is not
        // refreshed by this call.
        if (f instanceof InspectController && f.isResumed()) ((InspectController) f).refreshData();
    }
}
