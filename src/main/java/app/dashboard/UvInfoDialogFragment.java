/*
 * Shows a dialog with details for one UV index and lets the user swipe between indices.
 * onCreateDialog takes the index from the arguments, then from saved state, and raises a negative
 * index to 0. It then inflates the layout, connects a SwipeGestureDetector to the content area and
 * calls refreshViews, which fills each text and icon from DayNames. A left swipe notifies a parent
 * fragment that implements UvDecreaseListener and lowers the index, stopping at 0; a right swipe
 * raises it, stopping at 12. onSaveInstanceState stores the index, so a recreated dialog reopens
 * on the same value.
 */
package app.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.util.DayNames;

import com.branotix.fenvazo.R;

//******************************************************************************
public class UvInfoDialogFragment extends DialogFragment implements SwipeGestureDetector.SwipeListener
{
	/**
	 * Implemented by a parent fragment that wants to hear about left swipes. onDecrease is called
	 * before the index is lowered, even when the index is already 0.
	 */
	public static interface UvDecreaseListener
	{
		public void onDecrease();
	}

	//**************************************************************************
	public static UvInfoDialogFragment newInstance(int uvIndex)
	{
		UvInfoDialogFragment frag = new UvInfoDialogFragment();

		Bundle args = new Bundle();
		args.putInt("uvIndex", uvIndex);
		frag.setArguments(args);

		return frag;
	}

	//**************************************************************************
	private View dialogView;
	private ImageView iconView;
	private TextView levelText;
	private TextView categoryText;
	private TextView adviceText;
	private TextView tipText;
	private TextView precautionText;

	private static final String TAG = UvInfoDialogFragment.class.getSimpleName();
	private Dialog dialog;
	private int uvIndex;

	//**************************************************************************
	private void refreshViews()
	{
		iconView.setImageResource(DayNames.getIconResource(getActivity(), uvIndex));
		levelText.setText(DayNames.getLevelLabel(uvIndex));
		levelText.setTextColor(DayNames.getLevelColor(uvIndex));
		categoryText.setText(DayNames.getDayName(uvIndex));
		adviceText.setText(DayNames.getAdvice(getActivity(), uvIndex));
		precautionText.setText(DayNames.getPrecaution(uvIndex));
		tipText.setText(DayNames.getTip(getActivity(), uvIndex));

		// Each of the four precaution icons tests one bit of this mask. For example, a mask of 5
		// sets bits 1 and 4, so shade and glasses show their set icons while sunscreen and hat
		// show their unset icons.
		int mask = DayNames.getPrecautionMask(uvIndex);

		// view id, bit in the precaution mask, icon when set, icon when not set
		int precautionIcons[][] =
		{
			{ R.id.guideline_idcs_seek_shade,	1,		R.drawable.ic_uv_tip_shade,		R.drawable.ic_uv_tip_no_shade },
			{ R.id.guideline_icon_sunscreen,	2,		R.drawable.ic_uv_tip_sunscreen,		R.drawable.ic_uv_tip_no_sunscreen },
			{ R.id.guideline_icon_glasses,		4,		R.drawable.ic_uv_tip_glasses,		R.drawable.ic_uv_tip_no_glasses },
			{ R.id.guideline_icon_hat,			8,		R.drawable.ic_uv_tip_hat,			R.drawable.ic_uv_tip_no_hat },
		};

		for(int k = 0; k < precautionIcons.length; k++)
		{
			// This local iconView shadows the field, so the header icon set above is left
			// untouched.
			ImageView iconView = (ImageView) dialogView.findViewById(precautionIcons[k][0]);
			boolean isOn = (mask & precautionIcons[k][1]) == precautionIcons[k][1];

			iconView.setImageResource((isOn == true) ? precautionIcons[k][2] : precautionIcons[k][3]);
		}
	}

	//**************************************************************************
	@Override public void onSwipeLeft()
	{
		Fragment targetFrag = getParentFragment();

		if((targetFrag != null) && (targetFrag instanceof UvDecreaseListener))
		{
			UvDecreaseListener listener = (UvDecreaseListener) targetFrag;

			listener.onDecrease();
		}

		uvIndex--;

		if(uvIndex <= 0)
		{
			uvIndex = 0;
		}

		refreshViews();
	}

	//**************************************************************************
	@Override public void onSwipeRight()
	{
		uvIndex++;

		// The upper bound is 12.
		if(uvIndex >= 12)
		{
			uvIndex = 12;
		}

		refreshViews();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Activity activity = getActivity();
		Bundle args = getArguments();

		if(args != null)
		{
			// Saved state is read after the arguments, so the index reached by swiping survives
			// recreation instead of resetting to the one passed to newInstance.
			uvIndex = args.getInt("uvIndex");
		}

		if(savedInstanceState != null)
		{
			uvIndex = savedInstanceState.getInt("uvIndex");
		}

		// A negative index from either source is raised to 0, the same floor that onSwipeLeft
		// keeps.
		if(uvIndex < 0)
		{
			uvIndex = 0;
		}

		LayoutInflater inflater = activity.getLayoutInflater();

		dialogView = inflater.inflate(R.layout.uvindex_info_dialog_fragment, null);
		iconView = (ImageView) dialogView.findViewById(R.id.uv_icon);
		levelText = (TextView) dialogView.findViewById(R.id.uv_advice);
		categoryText = (TextView) dialogView.findViewById(R.id.uv_category);
		adviceText = (TextView) dialogView.findViewById(R.id.uv_exposure_text);
		tipText = (TextView) dialogView.findViewById(R.id.uv_some_tips);
		precautionText = (TextView) dialogView.findViewById(R.id.uv_sun_protection);

		ViewGroup contentLayout = (ViewGroup) dialogView.findViewById(R.id.intero_content);
		final SwipeGestureDetector detector = new SwipeGestureDetector(getActivity(), this);
		// Every touch on the content area goes to the detector, and its return value decides
		// whether the touch is consumed.
		contentLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override public boolean onTouch (View view, MotionEvent event)
			{
				return detector.onTouchEvent(event);
			}
		});

		dialog = new Dialog(activity, 2131624122);
		dialog.setContentView(dialogView);
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

		refreshViews();

		return dialog;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The index is stored before the super call, under the same key that onCreateDialog reads
		// back.
		outState.putInt("uvIndex", uvIndex);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

}
