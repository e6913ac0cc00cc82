/*
 * Animates a dashboard circle's angle linearly from the angle it had at construction to an integer
 * target, pushing each frame's angle into the view and requesting layout.
 */
package app.dashboard;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.branotix.fenvazo.ui.dashboard.DashboardCircleView;

//******************************************************************************
public class CircleAngleAnimation extends Animation
{
	private DashboardCircleView circleView;
	private float startAngle;
	private float targetAngle;

	public CircleAngleAnimation(DashboardCircleView circleView, int newAngle)
	{
		startAngle = circleView.getAngle();
		targetAngle = newAngle;
		this.circleView = circleView;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// For example, going from 90 to 270 at time 0.25 gives 135.
		float angle = startAngle + ((targetAngle - startAngle) * interpolatedTime);

		circleView.setAngle(angle);
		circleView.requestLayout();
	}
}
