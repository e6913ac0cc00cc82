/*
 * Builds a dashboard card with a text, a number and an action button, and carries the values in
 * the fragment's argument bundle. newInstance stores them under "txt" and "number", onCreate
 * copies them into fields, and onCreateView binds them to the inflated layout. A button click goes
 * to the parent fragment only when that parent implements OnActionListener; otherwise it is
 * dropped.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

/**
 * Dashboard action card fragment
 *
 */
public class ActionCardFragment extends Fragment {

    /**
     * on action clicked listener
     */
	public static interface OnActionListener {

		/**
		 * triggered when action button is clicked
		 */
		public void onActionClicked();
	}
	
	private static final String TAG = ActionCardFragment.class.getSimpleName();
	
	private String text;
	private int number;
	
	private View rootView;
	
	/**
	 * Create new instance of this fragment
	 * 
	 * @param text	action text
	 * @param number	number shown, its holder is hidden when negative
	 * @return	ActionCardFragment instance
	 */
	public static ActionCardFragment newInstance(String text, int number) {

		// The values travel in the arguments bundle, so they are available again when the
		// framework recreates the fragment.
		ActionCardFragment fragment = new ActionCardFragment();
		Bundle args = new Bundle();
		args.putString("txt", text);
		args.putInt("number", number);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Without arguments, text stays null and number stays 0, so the number holder is shown
		// with "0".
		if( args != null ) {
			text = args.getString("txt");
			number = args.getInt("number");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_action_card, container, false);

		// text
		TextView tvText = (TextView) rootView.findViewById(R.id.action_text);
		tvText.setText(text);
		
		// number
		TextView tvNumber = (TextView) rootView.findViewById(R.id.action_number);
		tvNumber.setText(String.format("%d", number));
		
		// number holder
		ViewGroup numberHolder = (ViewGroup) rootView.findViewById(R.id.action_number_holder);
		// A negative number, e.g. -1, hides the holder with INVISIBLE, which keeps its layout
		// space; the number's text is still set.
		numberHolder.setVisibility(number < 0 ? View.INVISIBLE : View.VISIBLE);
		
		// action button
		Button actionButton = (Button) rootView.findViewById(R.id.action_button);
		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The parent is looked up at click time. A card placed directly in an activity has
				// no parent fragment, so the click does nothing.
				Fragment parent = getParentFragment();
				if( parent instanceof OnActionListener ) {
					((OnActionListener)parent).onActionClicked();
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
