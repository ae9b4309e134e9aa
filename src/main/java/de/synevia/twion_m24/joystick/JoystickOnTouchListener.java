/*
 * Turns touch events on a Joystick into knob moves. Every event except ACTION_UP becomes an offset
 * from the frame centre, which is clamped to the joystick's maximum radius, filtered by its axis
 * state and passed both to setCirclePosition and to the listener. ACTION_UP recentres the knob and
 * reports a release.
 */
package de.synevia.twion_m24.joystick;

import android.view.MotionEvent;
import android.view.View;

class JoystickOnTouchListener implements View.OnTouchListener
{
	private Joystick mJoystick;
	
	public JoystickOnTouchListener(Joystick joystick)
	{
		this.mJoystick = joystick;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		boolean returnValue = true;
		
		// getAction keeps the pointer bits, so only a plain single-pointer up ends here;
		// ACTION_DOWN and every other action go to the move branch.
		if(e.getAction() == MotionEvent.ACTION_UP)
		{
			myButtonRelease();
			
		}
		else

			{
			float resultX = e.getX();
			float resultY = e.getY();

			// A cancel reports a release and then continues as a touch at the centre, so the knob
			// returns to the middle and onMovedEvent also gets (0, 0).
			if (e.getAction() == MotionEvent.ACTION_CANCEL)
			{
				if(mJoystick.mJoystickListener != null)
				{
					mJoystick.mJoystickListener.onReleasedEvent(v);
				}
				resultX = mJoystick.mFrameWidth / 2;
				resultY = mJoystick.mFrameHeight / 2;
			}
			
			// The halves use integer division: a 601 px wide frame has its centre at 300.
			double xOverall = resultX - mJoystick.mFrameWidth/2;
			double yOverall = resultY - mJoystick.mFrameHeight/2;

			double distance = Math.hypot(xOverall, yOverall);

			// keep the knob inside the allowed radius
			if(mJoystick.mMaxRadius < distance)
			{
				// Projects the point onto the circle along the same angle: with a radius of 100,
				// an offset of (120, 160) at distance 200 becomes (60, 80).
				double angle = Math.atan2(yOverall, xOverall);

				 xOverall = mJoystick.mMaxRadius * Math.cos(angle);
				 yOverall = mJoystick.mMaxRadius * Math.sin(angle);

				 resultX = (float) xOverall + mJoystick.mFrameWidth / 2;
				 resultY = (float) yOverall + mJoystick.mFrameHeight / 2;
			
			}
			
			// Pinning happens after clamping, so with XAXIS_OFF the (120, 160) drag above reports
			// (0, 80), not (0, 100).
			if(mJoystick.mAxisSate == Joystick.XAXIS_OFF)
			{
				resultX = mJoystick.mFrameWidth /2;
				xOverall = resultX - mJoystick.mFrameWidth / 2;
			}
			else if(mJoystick.mAxisSate == Joystick.YAXIS_OFF)
			{
				resultY = mJoystick.mFrameHeight / 2;
				yOverall = resultY - mJoystick.mFrameHeight / 2;
			}

			mJoystick.setCirclePosition((int) xOverall, (int) yOverall);

			
				if(mJoystick.mJoystickListener != null)
					mJoystick.mJoystickListener.onMovedEvent((int) xOverall, (int) yOverall);
			}
		
		// Always true, so the view keeps receiving the rest of the gesture.
		return returnValue;
	}

	/**
	 * Both offsets work out to 0, so the knob returns to the centre before the listener hears the
	 * release.
	 */
	private void myButtonRelease() {

		float resultX = mJoystick.mFrameWidth / 2;
		float resultY = mJoystick.mFrameHeight / 2;
		 
		double xOverall = resultX - mJoystick.mFrameWidth / 2;
		double yOverall = resultY - mJoystick.mFrameHeight / 2;

		mJoystick.setCirclePosition((int) xOverall, (int) yOverall);
			
			if(mJoystick.mJoystickListener != null)
			{
				mJoystick.mJoystickListener.onReleasedEvent(mJoystick);
			}	
		
	}

}
