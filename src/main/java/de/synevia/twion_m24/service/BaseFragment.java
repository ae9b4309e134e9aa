package de.synevia.twion_m24.service;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;

/**
 * Base for fragments that ask the host activity to change the action bar title or navigation item.
 */
public abstract class BaseFragment extends Fragment {
	
	/**
	 * Every setActionBar* call does nothing while this listener is null.
	 */
	private OnTitleChangedListener mOnTitleChangedListener;
	
	@Override
	public void onAttach(Activity pActivity) {
		super.onAttach(pActivity);
		if (pActivity instanceof OnTitleChangedListener) {
			mOnTitleChangedListener = (OnTitleChangedListener) pActivity;
		}
	}
	
	/**
	 * Sets the default ActionBar title.
	 */
	protected void setDefaultActionBarTitle() {
		// Null makes BaseActivity fall back to the title from the launching intent.
		setActionBarTitle(null);
	}
	
	
	/**
	 * Changes the ActionBar title via {@link BaseActivity} callback.
	 * 
	 * @param pTitle
	 *            , the new ActionBar title.
	 */
	protected void setActionBarTitle(String pTitle) {
		if (mOnTitleChangedListener != null) {
			mOnTitleChangedListener.onTitleChanged(pTitle);
		}
	}
	

	/**
	 * Changes the currently selected ActionBar navigation element.
	 * 
	 * @param pPos
	 *            , the index position of the item to be set.
	 */
	protected void setActionBarListNavigationItem(int pPos) {
		if (mOnTitleChangedListener != null) {
			mOnTitleChangedListener.onListNavigationItemChanged(pPos);
		}
	}
	
	
	/**
	 * Interface definition for a callback to be invoked when the title is
	 * changed. This interface is used for dynamic communication between
	 * {@link BaseFragment} and {@link BaseActivity}.
	 *
	 */
	public interface OnTitleChangedListener {
		
		/**
		 * Changes current ActionBar title.
		 * 
		 * @param pTitle
		 *            , the current ActionBar title.
		 */
		public void onTitleChanged(String pTitle);
		
		
		/**
		 * Changes current ActionBar navigation item.
		 * 
		 * @param pPos
		 *            , the current navigation item.
		 */
		public void onListNavigationItemChanged(int pPos);
		
		
		/**
		 * Changes current ActionBar navigation item.
		 * 
		 * @param pTitle
		 *            , the title of the element that should be selected.
		 */
		public void onListNavigationItemChanged(String pTitle);
		
	}
	

	/**
	 * Sets ActionBar list navigation item.
	 * 
	 * @param pTitle
	 *            , the title of the item.
	 */
	protected void setActionBarListNavigationItem(String pTitle) {
		if (mOnTitleChangedListener != null) {
			// BaseActivity's own implementation throws IllegalStateException, so the host must
			// override it.
			mOnTitleChangedListener.onListNavigationItemChanged(pTitle);
		}
	}
	

	public DisplayMetrics getDisplayMetrics() {
		// Requires the fragment to be attached to a BaseActivity. Before attach getActivity() is
		// null, and any other host fails the cast.
		return ((BaseActivity)getActivity()).getDisplayMetrics();
	}
		
}
