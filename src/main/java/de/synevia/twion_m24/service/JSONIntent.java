package de.synevia.twion_m24.service;

import android.content.Context;
import android.content.Intent;

/**
 * Abstract implementation of an intent.
 * The class relies on the implementation of putting the desired extras in definePutExtras. 
 * defineCallingActivity has to be implemented to specify which activity needs to be called.
 */
public abstract class JSONIntent extends Intent{
	
	public Context callingContext;
	private Class activityToCall;
	
	
	/**
	 * Both hooks run inside this constructor, before subclass field initializers, so
	 * implementations cannot rely on subclass fields being set.
	 */
	public JSONIntent(){
		super();
		
		setActivityToCall(defineCallingActivity());
		definePutExtras();
	}
	
	public Class getActivityToCall() {
		return activityToCall;
	}

	public void setActivityToCall(Class pActivityToCall) {
		this.activityToCall = pActivityToCall;
	}

	public abstract void definePutExtras();
	public abstract Class defineCallingActivity();
}
