/*
 * Animates a dashboard percentage text from the integer percentage it showed at construction to a
 * target, setting each frame's value and requesting layout.
 */
package app.dashboard;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.branotix.fenvazo.ui.dashboard.DashboardPercentageTextView;

//******************************************************************************
public class PercentageAnimation extends Animation
{
	private DashboardPercentageTextView percentageView;
	private int startPercent;
	private int targetPercent;

	//**************************************************************************
	public PercentageAnimation(DashboardPercentageTextView percentView, int newPercent)
	{
		startPercent = percentView.getPercentage();
		targetPercent = newPercent;
		percentageView = percentView;
	}

	//**************************************************************************
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		int newPercent = 0;

		if(targetPercent == startPercent)
		{
			newPercent = targetPercent;
		}
		else if(targetPercent > startPercent)
		{
			// The blend is cast to int, so it truncates toward zero. For example, going from 10 to
			// 75 at time 0.5 gives 42.5, which shows as 42; the end value is reached only at time
			// 1.0.
			newPercent = (int)( startPercent + ((targetPercent - startPercent) * interpolatedTime) );
		}
		else
		{
			newPercent = (int)(startPercent - (interpolatedTime * (startPercent - targetPercent)) );
		}

		percentageView.setPercentage(newPercent);
		percentageView.requestLayout();
	}
}
