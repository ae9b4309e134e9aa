package de.synevia.twion_m24.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;

/**
 * This is the base class for the Java application,
 * which contains some common methods and functionalities.
 * This means that global methods or variables are
 * defined here to be reusable within the next views.
 * This is also the class to inherit from.
 *
 */

public abstract class BaseActivity extends ActionBarActivity implements BaseFragment.OnTitleChangedListener {

	public static final String KEY_ACTIONBAR_TITLE = "actionbar_title";
	protected static DisplayMetrics DISPLAY_METRICS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String actionbarTitle = getIntent().getStringExtra(KEY_ACTIONBAR_TITLE);
		// A missing or empty extra leaves the default title untouched.
		if (actionbarTitle != null && actionbarTitle.length() > 0) {
			onTitleChanged(actionbarTitle);
		}

		enableHomeButton(true);
	}
	
	
	
	/**
	 * Enables or disables the home button depending on the boolean parameter.
	 * 
	 * @param pShouldEnable
	 *            , e.g. true for enabling, false for disabling
	 */
	protected void enableHomeButton(boolean pShouldEnable) {
		try {
			// From Honeycomb on the framework action bar is used, below it the support one. Either
			// may be null, and the exception is caught so onCreate still finishes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setHomeButtonEnabled(pShouldEnable);
			} else {
				getSupportActionBar().setHomeButtonEnabled(pShouldEnable);
			}
		} catch (NullPointerException pExce) {
			pExce.printStackTrace();
		}
	}
	
	
	@Override
	public void onTitleChanged(String pTitle) {
		// A null or empty title falls back to the title the activity was started with, which is
		// how setDefaultActionBarTitle restores it.
		String lRealTitle = TextUtils.isEmpty(pTitle) ? getIntent().getStringExtra(KEY_ACTIONBAR_TITLE) : pTitle;
		getSupportActionBar().setTitle(lRealTitle);
	}
	
	@Override
	public void onListNavigationItemChanged(int pPos) {
		try {
			// Fails with IllegalStateException unless list navigation mode is active; the
			// exception is only logged.
			getSupportActionBar().setSelectedNavigationItem(pPos);
		} catch (IllegalStateException lException) {
			lException.printStackTrace();
		}
	}
	
	
	@Override
	public void onListNavigationItemChanged(String pTitle) {
		// Subclasses whose fragments select navigation items by title must override this.
		throw new IllegalStateException("You must override this method with your own title match logic");
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean lReturn = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				
				PackageManager pm = getPackageManager();
			    Intent lLaunchIntent = pm.getLaunchIntentForPackage(getPackageName());
			    // If the launch activity is already on the task stack, the activities above it are
			    // finished instead of a second copy being stacked.
			    lLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(lLaunchIntent);
			    
				lReturn = true;
				break;
	
			default:
				lReturn = super.onOptionsItemSelected(item);
		}
		return lReturn;
	}

	public DisplayMetrics getDisplayMetrics() {
		// Kept in a static field shared by every subclass and measured again on every call, so a
		// rotation is seen.
		if(DISPLAY_METRICS == null) {
			DISPLAY_METRICS = new DisplayMetrics();
		}
		getWindowManager().getDefaultDisplay().getMetrics(DISPLAY_METRICS);
		return DISPLAY_METRICS;
	}
	
}
