/*
 * Maps masked touch actions on a MyBlueButton to its ButtonListener. Down reports a press, move
 * reports the unclamped offset from the frame centre, and up or cancel reports a release.
 */
package de.synevia.twion_m24.joystick;

import android.view.MotionEvent;
import android.view.View;

public class MyButtonOnTouchListener implements View.OnTouchListener{

	private MyBlueButton myBlueButton;
	
	public MyButtonOnTouchListener(MyBlueButton button) {
		this.myBlueButton = button;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Computed for every action but only used by ACTION_MOVE; the half sizes use integer
		// division.
		float xOverall = e.getX() - myBlueButton.mFrameWidth/2;
		float yOverall = e.getY() - myBlueButton.mFrameHeight/2;
			
			// getActionMasked strips the pointer index, so a second finger arrives as
			// ACTION_POINTER_DOWN and is ignored.
			switch (e.getActionMasked())
			{
			case MotionEvent.ACTION_UP:
				if(myBlueButton.myButtonListener != null)
					myBlueButton.myButtonListener.onReleasedEvent(myBlueButton);
				break;
			case MotionEvent.ACTION_DOWN:
				if(myBlueButton.myButtonListener != null)
					myBlueButton.myButtonListener.onTouch( myBlueButton, -1 ,-1);
				break;
			
			case MotionEvent.ACTION_POINTER_DOWN :
				break;
			case MotionEvent.ACTION_CANCEL:   
				if(myBlueButton.myButtonListener != null)
					myBlueButton.myButtonListener.onReleasedEvent(myBlueButton);
				break;
				
			case MotionEvent.ACTION_MOVE:
				if(myBlueButton.myButtonListener != null)
					myBlueButton.myButtonListener.onTouch( myBlueButton,
							(int)xOverall,(int)yOverall);
				break;
			}
			// Consuming every event keeps the move and up events of the gesture coming to this
			// view.
			return true;
	}

}
