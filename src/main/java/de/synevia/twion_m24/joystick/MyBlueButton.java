/*
 * A round button built like the joystick frame. The constructor reads the same two radius
 * attributes and builds a base image and a coloured ring image. onSizeChanged centres both,
 * computes a movement radius and installs a MyButtonOnTouchListener. That listener reads this
 * view's frame size and listener fields directly, so touches are only meaningful after the first
 * size change. setCircleColor swaps the ring image at any time, and a registered ButtonListener
 * receives presses, move offsets, releases and the radius.
 */
package de.synevia.twion_m24.joystick;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.synevia.twion_m24.R;

public class MyBlueButton extends FrameLayout{
	
	public final static byte X_Y_Axis_ON  = 0x00;
	public final static byte YAXIS_OFF = 0x01;
	public final static byte XAXIS_OFF = 0x02;

	protected byte mAxisSate = X_Y_Axis_ON;
	
	/**
	 * Read directly by MyButtonOnTouchListener; while it is null, events are still consumed but
	 * not reported.
	 */
	protected ButtonListener myButtonListener = null;
	
	private ImageView mBackgroundCircle;
	private ImageView mColouredRingCircle; 
	
	private Bitmap mBackgroundBitmap;
	private Bitmap mCircleBitmap;
	
	/**
	 * Pixel radii from XML. The first sizes both images; the second is only subtracted from the
	 * half side to get mMaxRadius.
	 */
	float mBackgroundCircleRadius;
	float mJoystickCircleRadius;
	
	protected ImageView mJoystickCircle; 
	protected int mMaxRadius;
	
	protected int mFrameHeight;
	protected int mFrameWidth;
	
	private int mMaxSpace;
	
	protected ViewGroup.MarginLayoutParams mJoyParamsMar;

	public MyBlueButton(Context context, AttributeSet attrs) throws IllegalArgumentException {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.joystick);
		// A missing attribute comes back as the -1 default and raises an exception before any view
		// is built.
		mBackgroundCircleRadius = a.getDimension(0, -1);
		mJoystickCircleRadius = a.getDimension(1,  -1);
		a.recycle();
		
		if(mBackgroundCircleRadius == -1)
			throw new IllegalArgumentException("Binary XML file: You must supply a background_circle_radius for the Joystick Element");
		if(mJoystickCircleRadius == -1)
			throw new IllegalArgumentException("Binary XML file: You must supply a joystick_circle_radius for the Joystick Element");
		
		mBackgroundCircle = new ImageView(context);
		if (mBackgroundBitmap!=null) mBackgroundBitmap.recycle();
        mBackgroundBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.item_button);
        mBackgroundCircle.setAdjustViewBounds(true);
        mBackgroundCircle.setMaxHeight((int)mBackgroundCircleRadius*2);
        mBackgroundCircle.setMaxWidth((int)mBackgroundCircleRadius*2);
        // Gravity.CENTER centres the image until onSizeChanged replaces it with LEFT|TOP and
        // explicit margins.
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
        		(int)mBackgroundCircleRadius*2 , (int)mBackgroundCircleRadius*2,
        		Gravity.CENTER) ;
        mBackgroundCircle.setLayoutParams(backParams);
        mBackgroundCircle.setImageBitmap(mBackgroundBitmap);
        
  		mColouredRingCircle = new ImageView(context);
  		if (mCircleBitmap!=null) mCircleBitmap.recycle();
  		mCircleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.item_blue_circle);
  		mColouredRingCircle.setAdjustViewBounds(true);
  		mColouredRingCircle.setMaxHeight((int)mBackgroundCircleRadius*2);
  		mColouredRingCircle.setMaxWidth((int)mBackgroundCircleRadius*2);
          FrameLayout.LayoutParams circleParams = new FrameLayout.LayoutParams(
          		(int)mBackgroundCircleRadius*2 , (int)mBackgroundCircleRadius*2,
        		Gravity.CENTER) ;
          mColouredRingCircle.setLayoutParams(circleParams);
          mColouredRingCircle.setImageBitmap(mCircleBitmap);	
	}
	
	public void setCircleColor(int color){
		// The switch matches exact colour ints, so only Color.GREEN, Color.RED and Color.BLUE
		// change the ring. Any other value, such as a green with a different alpha, keeps the
		// current bitmap.
		switch (color){
			case Color.GREEN:
				
				mCircleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.item_green_circle);
				break;
			case Color.RED: 
				
				mCircleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.item_red_circle);
				break;
			case Color.BLUE:
				mCircleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.item_blue_circle);
				break;
		}
		// decodeResource returns null when the image can't be decoded, and the check then leaves
		// the ring showing its previous image.
		if (mCircleBitmap != null) mColouredRingCircle.setImageBitmap(mCircleBitmap);
		
	}

	@Override
	public void finalize()
	{
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		mFrameHeight = h;
		mFrameWidth = w;
		
		// Half the shorter side: a 400 x 300 frame gives 150.
		if(mFrameWidth <= mFrameHeight) 
			mMaxSpace = mFrameWidth/2;
		else
			mMaxSpace = mFrameHeight/2;

		// The knob radius is subtracted from the half side: 150 - 30.5 = 119.5, truncated to 119.
		mMaxRadius = (int)(mMaxSpace-mJoystickCircleRadius);
		
		FrameLayout.LayoutParams backParamsMar = (FrameLayout.LayoutParams)mBackgroundCircle.getLayoutParams();
		backParamsMar.leftMargin = (int) ((mFrameWidth - mBackgroundCircleRadius*2)/2);
		backParamsMar.topMargin = (int) ((mFrameHeight - mBackgroundCircleRadius*2)/2);
		backParamsMar.gravity = (Gravity.LEFT | Gravity.TOP);
		mBackgroundCircle.setLayoutParams(backParamsMar);
		
		try
		{
			// On later size changes the view is already attached and addView throws; the catch
			// lets the updated margins stay in effect.
			addView(mBackgroundCircle);
		}
		catch(Exception e)
		{
		}
		FrameLayout.LayoutParams circleParamsMar = (FrameLayout.LayoutParams)mColouredRingCircle.getLayoutParams();
		circleParamsMar.leftMargin = (int) ((mFrameWidth - mBackgroundCircleRadius*2)/2);
		circleParamsMar.topMargin = (int) ((mFrameHeight - mBackgroundCircleRadius*2)/2);
		circleParamsMar.gravity = (Gravity.LEFT | Gravity.TOP);
		mColouredRingCircle.setLayoutParams(circleParamsMar);
		
		try
		{
			addView(mColouredRingCircle);
		}
		catch(Exception e)
		{
		}
        
		
		// Replaced on each size change; the new listener reads the width and height from this view
		// for each event.
		setOnTouchListener(
			new MyButtonOnTouchListener(this)
			);
		
		// Reported only to a listener registered before this size change.
		if(myButtonListener != null)
			myButtonListener.onSizeChanged(mMaxRadius);
		
	}

	public byte getAxisState()
	{
		return mAxisSate;
	}

	public void setAxisState(byte states)
	{
		mAxisSate = states;
	}
	
	public void setMyButtonListener(ButtonListener mListener)
	{
		this.myButtonListener = mListener;	
	}

	public void removeButtonListener()
	{
		this.myButtonListener = null;	
	}

	public boolean isButtonListenerSet()
	{
		return (myButtonListener != null);	
	}
	
	/**
	 * onTouch gets (-1, -1) on ACTION_DOWN and the raw offset from the frame centre on
	 * ACTION_MOVE. onReleasedEvent fires on ACTION_UP and ACTION_CANCEL.
	 */
	public interface ButtonListener
	{
		void onTouch(MyBlueButton buton, int x, int y);
		void onReleasedEvent(View v);
		void onSizeChanged(int moveRadius);
	}
	
	public int getMaxRadius() {
		return mMaxRadius;
	}
	

}
