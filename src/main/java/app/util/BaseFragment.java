/*
 * Base fragment whose hooks default to reporting back presses as unhandled and every action as
 * enabled.
 */
package app.util;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

	private static final String TAG = BaseFragment.class.getSimpleName();

	public BaseFragment() {

	}

	public boolean onBackPressed() {
		return false;
	}

	public boolean isActionEnabled(int action) {
		return true;
	}
}
