/*
 * Shows an event icon with a label and an optional count, and passes taps on its button to the
 * parent fragment. It follows the same flow as the badge panel: the factory fills the arguments
 * bundle, onCreate copies it into fields, and onCreateView renders them into its own layout, which
 * reuses the badge panel's view ids.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class EventSummaryFragment extends Fragment {
	public interface EventSummaryListener {
		public void onEventTapped();
	}

	private final static String TAG = EventSummaryFragment.class.getSimpleName();

	private View rootView;
	private String text;
	private int count;
	private ImageView icon;

	public static EventSummaryFragment newInstance(String txt, int number) {
		EventSummaryFragment f = new EventSummaryFragment();

		Bundle args = new Bundle();
		args.putString("txt", txt);
		args.putInt("number", number);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			text = args.getString("txt");
			count = args.getInt("number");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_event_summary_view,
				container, false);

		icon = rootView.findViewById(R.id.imgBadgeFragmentIcon);
		TextView textView = rootView.findViewById(R.id.txtBadgeFragmentName);
		textView.setText(text);

		TextView countText = rootView.findViewById(R.id.txtBadgeFragmentNumber);
		// A negative count shows the first event image and hides the number while it keeps its
		// space; zero or more shows the second image with the count, e.g. 3 as "3".
		if (count < 0) {
			icon.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.event));
			countText.setVisibility(View.INVISIBLE);
		} else {
			icon.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.event2));
			countText.setText(String.format("%d", count));
			countText.setVisibility(View.VISIBLE);
		}

		Button tapButton =
				rootView.findViewById(R.id.btnBadgeFragmentTapButton);
		tapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If there is no parent fragment, or it does not implement EventSummaryListener,
				// the tap does nothing.
				Fragment parent = getParentFragment();
				if (parent instanceof EventSummaryListener) {
					((EventSummaryListener)parent).onEventTapped();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
