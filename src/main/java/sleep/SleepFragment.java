package sleep;

import android.content.Context;

import com.branotix.fenvazo.ui.inspect.InspectAttr;

import graph.GraphFragment;

/** The drawer's sleep page: the charts opened on sleep. */
public class SleepFragment extends GraphFragment {

    public static SleepFragment newInstance() {
        return new SleepFragment();
    }

    @Override
    protected InspectAttr.PageType firstPage() {
        return InspectAttr.PageType.PAGE_SLEEP;
    }

    /** After a new band is set up: the charts start again from their first state. */
    public static void reset(Context context) {
        InspectAttr.resetState();
    }
}
