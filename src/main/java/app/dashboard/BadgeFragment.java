/*
 * Shows a badge icon with a label and an optional count, and forwards taps on its button to the
 * parent fragment. The factory puts the label and count into the arguments bundle, onCreate copies
 * them into fields, and onCreateView draws the view from those fields.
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

public class BadgeFragment extends Fragment {
	public interface BadgeListener {
		public void onBadgeTapped();
	}

	private final static String TAG = BadgeFragment.class.getSimpleName();

	private View rootView;
	private String text;
	private int count;
	private ImageView icon;

	/**
	 * Building through this factory keeps the label and count in the arguments, which the
	 * framework hands back when it re-creates the fragment.
	 */
	public static BadgeFragment newInstance(String txt, int number) {
		BadgeFragment f = new BadgeFragment();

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
		rootView = inflater.inflate(R.layout.fragment_badge_view, container, false);

		icon = rootView.findViewById(R.id.imgBadgeFragmentIcon);
		TextView textView = rootView.findViewById(R.id.txtBadgeFragmentName);
		textView.setText(text);

		TextView countText = rootView.findViewById(R.id.txtBadgeFragmentNumber);
		// A negative count shows the first badge image and hides the number while it keeps its
		// space; zero or more shows the second image with the count, e.g. 0 as "0".
		if (count < 0) {
			icon.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.badge));
			countText.setVisibility(View.INVISIBLE);
		} else {
			icon.setImageDrawable(getActivity().getResources().getDrawable(
					R.drawable.badge2));
			countText.setText(String.format("%d", count));
			countText.setVisibility(View.VISIBLE);
		}

		Button tapButton = rootView.findViewById(R.id.btnBadgeFragmentTapButton);
		tapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a parent fragment that implements BadgeListener hears the tap; otherwise
				// the tap is dropped.
				Fragment parent = getParentFragment();
				if (parent instanceof BadgeListener) {
					((BadgeListener)parent).onBadgeTapped();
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
