/*
 * Turns horizontal flings into left or right swipe callbacks on a SwipeListener, by building a
 * gesture listener around it and passing that to the platform GestureDetector.
 */
package app.dashboard;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector 
{
	private static final String TAG = SwipeGestureDetector.class.getSimpleName();
	
	/**
	 * Per detector, so each detector's swipes go to the listener it was constructed with.
	 */
	private SwipeListener listener;
	
	public interface SwipeListener
	{
		public void onSwipeLeft();
		
		public void onSwipeRight();
	}
	
	private static SimpleOnGestureListener newGestureListener(final SwipeListener listener)
	{
		return new SimpleOnGestureListener() 
	{
		// Returning true reports the down event as handled, so a view that returns this from its
		// touch handler keeps getting the move and up events a fling needs.
		@Override
		public boolean onDown(MotionEvent e) 
		{
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			try 
			{
				// Flings with more than 250 px of vertical travel are not swipes. Example: from x
				// 500 to x 300 with 40 px vertical travel at velocity -800 counts as a left swipe.
				if (Math.abs(e1.getY() - e2.getY()) > 250) return false;
				
				// right to left swipe
				if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)
				{
					// Left
					if (listener != null) listener.onSwipeLeft();
				}
				else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200)
				{
					// Right
					listener.onSwipeRight();
				}
			} 
			catch (Exception e) 
			{
				// ignored
			}
			
			// Any exception from the checks or the callbacks is swallowed. The superclass result
			// is returned whether or not a swipe fired.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	};
	}
	
	public SwipeGestureDetector(Context context, SwipeListener listener) 
	{
		super(context, newGestureListener(listener));

		this.listener = listener;
	}
}
