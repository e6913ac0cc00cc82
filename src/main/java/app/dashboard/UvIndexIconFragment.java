/*
 * Shows a UV index as an icon, a coloured level label, a description and four alert icons, each
 * drawn selected or unselected from a bit in DayNames.getAlertFlags. onCreateView reads the
 * "uv_index" argument and looks up the views before calling setUvIndex to draw everything.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.DayNames;

import com.branotix.fenvazo.R;

public class UvIndexIconFragment extends Fragment
{
	private static final String TAG = UvIndexIconFragment.class.getSimpleName();
	
	/**
	 * Starts at -1, and onCreateView takes the "uv_index" argument if nothing was set earlier.
	 */
	private int uvIndex = -1;
	private View rootView;
	
	private ImageView iconView;
	private TextView levelText;
	private TextView descriptionText;
	
	/**
	 * Create a new instance of fragment, providing "uv_index" as an argument.
	 */
	public static UvIndexIconFragment newInstance(int uvIndex) 
	{
		UvIndexIconFragment f = new UvIndexIconFragment();

		// Supply the UV index as an argument.
		Bundle args = new Bundle();
		args.putInt("uv_index", uvIndex);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Ignored until the views exist: a call made before onCreateView neither draws nor stores the
	 * index.
	 */
	public void setUvIndex(int uvIndex)
	{
		if (iconView == null)
		{
			return;
		}
		
		// Unlike the circle variant, the index is stored unclamped and passed as is to every
		// DayNames call.
		this.uvIndex = uvIndex;
		
		iconView.setImageResource(DayNames.getIconResource(getActivity(), uvIndex));
		levelText.setText(DayNames.getLevelLabel(uvIndex));
		levelText.setTextColor(DayNames.getLevelColor(uvIndex));
		descriptionText.setText(DayNames.getDescription(getActivity(), uvIndex));
		
		final int alertType = DayNames.getAlertFlags(uvIndex);
		// The masks are 1, 2, 4 and 8, one bit per alert channel.
		final int ALERT_SCREEN = (int)Math.pow(2, 0);
		final int ALERT_EMAIL = (int)Math.pow(2, 1);
		final int ALERT_SMS = (int)Math.pow(2, 2);
		final int ALERT_NOTIFY = (int)Math.pow(2, 3);
		final int ICON_UNCHECKED = R.drawable.icon_panel_warning_unselected;
		final int ICON_CHECKED = R.drawable.icon_panel_warning_selected;
		// Each row holds the ImageView id, its flag mask, the selected drawable and the unselected
		// drawable, in that order.
		final int alertImageId[][] = new int[][] {{R.id.imgAlertScreen, ALERT_SCREEN, ICON_CHECKED, ICON_UNCHECKED},
				{R.id.imgAlertEmail, ALERT_EMAIL, R.drawable.icon_panel_email_selected, R.drawable.icon_panel_email_unselected},
				{R.id.imgAlertSMS, ALERT_SMS, R.drawable.icon_panel_sms_selected, R.drawable.icon_panel_sms_unselected},
				{R.id.imgAlertNotification, ALERT_NOTIFY, R.drawable.icon_panel_bell_selected, R.drawable.icon_panel_bell_unselected}};
		
		// Flags 5 (1 + 4) select the screen and SMS icons and leave email and notification
		// unselected.
		for (int i = 0; i < 4; i++)
		{
			final int[] row = alertImageId[i];
			ImageView img = (ImageView)rootView.findViewById(row[0]);
			final int bitMask = row[1];
			// Because each mask is a single bit, testing equality with the mask amounts to testing
			// that the bit is set.
			final boolean alerted = (alertType & bitMask) == bitMask;
			
			img.setImageResource(alerted ? row[2] : row[3]);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Bundle args = getArguments();
		// Takes the argument only when the field is still -1, and stays at -1 if the key is
		// absent. A value set on an earlier view of the same instance is kept.
		if (args != null && uvIndex == -1)
		{
			uvIndex = args.getInt("uv_index", -1);
		}
		
		rootView = inflater.inflate(R.layout.fragment_dashboard_uv_icon, container, false);
		
		iconView = (ImageView)rootView.findViewById(R.id.imgIcon);
		levelText = (TextView)rootView.findViewById(R.id.txtLevel);
		descriptionText = (TextView)rootView.findViewById(R.id.txtDescription);
		
		// Runs after the view lookups above, so the early return in setUvIndex does not fire here.
		setUvIndex(uvIndex);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
}
