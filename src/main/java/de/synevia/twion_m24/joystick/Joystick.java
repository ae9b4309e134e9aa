/*
 * A circular on-screen joystick. The constructor reads two radii from XML attributes and builds
 * three stacked image views: the base, a coloured ring and a movable knob. onSizeChanged centres
 * them in the frame, computes the allowed travel radius and installs a JoystickOnTouchListener.
 * That listener reads the frame size, radius, axis state and listener fields directly and moves
 * the knob through setCirclePosition, so onSizeChanged must have run before any touch is handled.
 * A registered JoystickListener receives knob offsets, releases and the travel radius after every
 * size change.
 */
package de.synevia.twion_m24.joystick;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.helpers.ScreenFunctions;

public class Joystick extends FrameLayout {
	
	/**
	 * Axis states stored in mAxisSate. The touch listener sets the x offset to 0 for XAXIS_OFF and
	 * the y offset to 0 for YAXIS_OFF; any other value leaves both axes free.
	 */
	public final static byte X_Y_Axis_ON  = 0x00;
	public final static byte YAXIS_OFF = 0x01;
	public final static byte XAXIS_OFF = 0x02;
	
	protected byte mAxisSate = X_Y_Axis_ON;
	protected JoystickListener mJoystickListener = null;
	
	private ImageView mBackgroundCircle;
	private ImageView mColouredRingCircle; 
	
	private Bitmap mBackgroundBitmap;
	private Bitmap mCircleBitmap;
	
	/**
	 * Radii in pixels, as returned by TypedArray.getDimension; -1 marks a missing attribute.
	 */
	float mBackgroundCircleRadius;
	float mJoystickCircleRadius;

	
	protected ImageView mJoystickCircle;
	private Bitmap mJoystickBitmap;
	/**
	 * Largest distance from the frame centre that the knob may be moved; set in onSizeChanged.
	 */
	protected int mMaxRadius;
	
	protected int mFrameHeight;
	protected int mFrameWidth;
	
	private int mMaxSpace;
	
	/**
	 * Layout params of the knob, kept so setCirclePosition can shift its margins; null until the
	 * first onSizeChanged.
	 */
	protected FrameLayout.LayoutParams mJoyParamsMar;



	public Joystick(Context context,AttributeSet attrs) throws IllegalArgumentException 
	{
		super(context,attrs);

		 TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.joystick);

		// getDimension returns the -1 default when the attribute at that index is absent, and the
		// checks below turn that into an exception instead of a view with a negative size.
		mBackgroundCircleRadius = a.getDimension(0, -1);
		mJoystickCircleRadius = a.getDimension(1,  -1);
		a.recycle();
		
		if(mBackgroundCircleRadius == -1)
			throw new IllegalArgumentException("Binary XML file: You must supply a background_circle_radius for the Joystick Element");
		if(mJoystickCircleRadius == -1)
			throw new IllegalArgumentException("Binary XML file: You must supply a joystick_circle_radius for the Joystick Element");
		
		// The views are only created here; they are attached to this frame in onSizeChanged, once
		// its size is known.
		mBackgroundCircle = new ImageView(context);
		if (mBackgroundBitmap!=null) mBackgroundBitmap.recycle();
        mBackgroundBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.item_joystick);
        mBackgroundCircle.setAdjustViewBounds(true);
        // The cast binds before the multiplication, so a radius of 40.7 px is truncated to 40 and
        // gives an 80 px box.
        mBackgroundCircle.setMaxHeight((int)mBackgroundCircleRadius*2);
        mBackgroundCircle.setMaxWidth((int)mBackgroundCircleRadius*2);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams((int)mBackgroundCircleRadius*2 , (int)mBackgroundCircleRadius*2) ;
        mBackgroundCircle.setLayoutParams(backParams);
        mBackgroundCircle.setImageBitmap(mBackgroundBitmap);
        
  		mColouredRingCircle = new ImageView(context);
  		if (mCircleBitmap!=null) mCircleBitmap.recycle();
  		mCircleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.item_blue_circle);
  		mColouredRingCircle.setAdjustViewBounds(true);
  		mColouredRingCircle.setMaxHeight((int)mBackgroundCircleRadius*2);
  		mColouredRingCircle.setMaxWidth((int)mBackgroundCircleRadius*2);
          FrameLayout.LayoutParams circleParams = new FrameLayout.LayoutParams((int)mBackgroundCircleRadius*2 , (int)mBackgroundCircleRadius*2) ;
          mColouredRingCircle.setLayoutParams(circleParams);
          mColouredRingCircle.setImageBitmap(mCircleBitmap);
        
        mJoystickCircle = new ImageView(context);
		if (mJoystickBitmap!=null) mJoystickBitmap.recycle();
        mJoystickBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.item_joystick_solo);
        mJoystickCircle.setAdjustViewBounds(true);
        mJoystickCircle.setMaxHeight((int)mJoystickCircleRadius*2);
        mJoystickCircle.setMaxWidth((int)mJoystickCircleRadius*2);
        FrameLayout.LayoutParams joyParam = new FrameLayout.LayoutParams((int)mJoystickCircleRadius*2 , (int)mJoystickCircleRadius*2) ;
        mJoystickCircle.setLayoutParams(joyParam);
        mJoystickCircle.setImageBitmap(mJoystickBitmap);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		mFrameHeight = h;
		mFrameWidth = w;

		// Half of the shorter side: a 600 x 400 frame gives 200.
		if(mFrameWidth <= mFrameHeight) 
			mMaxSpace = mFrameWidth/2;
		else
			mMaxSpace = mFrameHeight/2;

		
		// scale the available space relative to xxhdpi (480 dpi)
		float density = getResources().getDisplayMetrics().density;
		// The quotient is density*160/480. It is 1.0 at density 3 and about 0.667 at density 2, so
		// a 200 px half side reaches DpFromPx as 200 or 133.
		float density160 = 160 * density;
		float quotient = density160 / 480.0f;
		
		
		mMaxRadius = ScreenFunctions.DpFromPx( (int)(mMaxSpace * quotient), getResources().getDisplayMetrics());
		
		FrameLayout.LayoutParams backParamsMar = (FrameLayout.LayoutParams)mBackgroundCircle.getLayoutParams();
		// Centres the base: a 600 px wide frame and a 100 px radius give a 200 px left margin.
		// LEFT|TOP gravity makes the margins the only thing positioning the image.
		backParamsMar.leftMargin = (int) ((mFrameWidth - mBackgroundCircleRadius*2)/2);
		backParamsMar.topMargin = (int) ((mFrameHeight - mBackgroundCircleRadius*2)/2);
		backParamsMar.gravity = (Gravity.LEFT | Gravity.TOP);
		mBackgroundCircle.setLayoutParams(backParamsMar);
		
		// addView throws when the child already has a parent, which happens on every size change
		// after the first. The empty catch lets the method carry on, and the attached view keeps
		// the params just updated.
		try
		{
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
        
		// The knob params object is kept, so setCirclePosition later edits this same object.
		mJoyParamsMar = (FrameLayout.LayoutParams)mJoystickCircle.getLayoutParams(); 
		mJoyParamsMar.leftMargin = (int) ((mFrameWidth - mJoystickCircleRadius*2)/2);
		mJoyParamsMar.topMargin = (int) ((mFrameHeight - mJoystickCircleRadius*2)/2);
		mJoyParamsMar.gravity = (Gravity.LEFT | Gravity.TOP);
		mJoystickCircle.setLayoutParams(mJoyParamsMar);
		try
		{
			addView(mJoystickCircle);
		}
		catch(Exception e)
		{
		}
		// A fresh touch listener replaces the previous one on each size change; it reads
		// mMaxRadius and the frame size from this view when events arrive.
		setOnTouchListener(new JoystickOnTouchListener(this));
		
		// The new travel radius is reported only if a listener was registered before this size
		// change.
		if(mJoystickListener != null)
			mJoystickListener.onSizeChanged(mMaxRadius);
		
	}
    
    @Override
    public void finalize()
    {
    }
	
	public byte getAxisState()
	{
		return mAxisSate;
	}

	public void setAxisState(byte states)
	{
		mAxisSate = states;
	}

	public void setJoystickListener(JoystickListener mListener)
	{
		this.mJoystickListener = mListener;	
	}

	public void removeJoystickListener()
	{
		this.mJoystickListener = null;	
	}

	public boolean isJoystickListenerSet()
	{
		return (mJoystickListener != null);	
	}

	public float getBackgroundCircleRadius() {
		return mBackgroundCircleRadius;
	}

	/**
	 * Only the field changes. The image sizes set in the constructor stay as they were, while the
	 * next onSizeChanged uses the new value for the base and ring margins.
	 */
	public void setBackgroundCircleRadius(float mBackgroundCircleRadius) {
		this.mBackgroundCircleRadius = mBackgroundCircleRadius;
	}

	/**
	 * Callbacks from the touch listener. onMovedEvent gets the knob offset in pixels from the
	 * frame centre, clamped to mMaxRadius, with a disabled axis at 0. onReleasedEvent fires on
	 * ACTION_UP and ACTION_CANCEL. onSizeChanged gets mMaxRadius.
	 */
	public interface JoystickListener
	{
		void onMovedEvent(int x, int y);
		void onReleasedEvent(View v);
		void onSizeChanged(int moveRadius);
	}
	
	public int getMaxRadius() {
		return mMaxRadius;
	}

	/**
	 * Moves the knob so its centre sits x, y pixels from the frame centre; (0, 0) reproduces the
	 * centred margins from onSizeChanged. Must not be called before onSizeChanged has set
	 * mJoyParamsMar.
	 */
	protected void setCirclePosition(int x, int y)
	{
		mJoyParamsMar.leftMargin = (int) ((mFrameWidth - mJoystickCircleRadius*2)/2) + x;
		mJoyParamsMar.topMargin =  (int) ((mFrameHeight - mJoystickCircleRadius*2)/2) + y;
		mJoystickCircle.setLayoutParams(mJoyParamsMar);
		mJoystickCircle.invalidate();
	}

}
