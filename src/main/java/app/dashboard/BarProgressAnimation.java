/*
 * Animates a dashboard bar's progress rate linearly from the rate it had at construction to a
 * target rate, writing each frame's value into the view and requesting layout.
 */
package app.dashboard;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.branotix.fenvazo.ui.dashboard.DashboardBarView;

//******************************************************************************
public class BarProgressAnimation extends Animation
{
	private DashboardBarView barView;
	private float startRate;
	private float targetRate;

	//**************************************************************************
	public BarProgressAnimation(DashboardBarView barView, float newRate)
	{
		// The start rate is sampled once here. An animation built while another is still running
		// starts from that intermediate rate; for example, start 0.2 and target 0.8 at time 0.5
		// gives 0.5.
		startRate = barView.getProgressRate();
		targetRate = newRate;
		this.barView = barView;
	}

	//**************************************************************************
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		float newRate = 0.0f;

		if(targetRate == startRate)
		{
			newRate = targetRate;
		}
		else if(targetRate > startRate)
		{
			newRate = startRate + interpolatedTime * (targetRate - startRate);
		}
		else
		{
			newRate = startRate - interpolatedTime * (startRate - targetRate);
		}

		barView.setProgressRate(newRate);
		barView.requestLayout();
	}
}
