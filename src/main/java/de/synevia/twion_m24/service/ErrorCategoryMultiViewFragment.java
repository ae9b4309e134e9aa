/*
 * Shows the error categories read from an asset file in a list and reports a tapped category's id
 * to the host activity, which must implement OnErrorCatSelectedListener. onAttach keeps the
 * activity as both context and callback. onCreateView loads the asset through AssetHelper, resets
 * both lists with setErrorCategories and fills them. onResume then binds the filtered list to the
 * ListView through a single adapter. An arrow image swaps the tab content for a category detail
 * view.
 */
package de.synevia.twion_m24.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.AssetHelper;

import java.util.ArrayList;
import java.util.List;

public class ErrorCategoryMultiViewFragment extends Fragment {

    private Context mContext;
    private ListView mErrorCatLayout;
    private ErrorCategoryArrayAdapter mAdapter;
    /**
     * Holds every category from the container in asset order. fillErrorCategoryList copies it
     * whole into the filtered list, and the filtered list is the one the adapter and the click
     * handler read.
     */
    private List<ErrorCategoryBeanContainer.CategoryBean> mErrorCategoryArrayFullList;
    private List<ErrorCategoryBeanContainer.CategoryBean> mErrorCategoryArrayFilteredList;
    private ImageView clickImage;
    private TwionMainActivity mActivity;
    private ErrorCategoryBeanContainer mErrorCategories;
    private ErrorCategoryDetailDescription mErrorDetail;
    private OnErrorCatSelectedListener mCallback;

    public ErrorCategoryMultiViewFragment() {
    }

    /**
     * Replaces both lists with new empty ones, so fillErrorCategoryList must follow before anything is
     * shown.
     */
    public void setErrorCategories (ErrorCategoryBeanContainer errorCategories){
        mErrorCategories = errorCategories;
        mErrorCategoryArrayFullList = new ArrayList<ErrorCategoryBeanContainer.CategoryBean>();
        mErrorCategoryArrayFilteredList = new ArrayList<ErrorCategoryBeanContainer.CategoryBean>();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity = TwionMainActivity.getMainActivity();
        // Needs mErrorCatLayout from onCreateView and mContext from onAttach; the lifecycle runs
        // both before onResume.
        refreshList();
    }

    private void refreshList() {
        // The adapter is created once per fragment instance and keeps the list object it was
        // given. On later resumes only the ListView binding and the change notice are repeated.
        if (mAdapter == null) {
            mAdapter = new ErrorCategoryArrayAdapter(
                    mContext,
                    R.layout.error_category_item,
                    mErrorCategoryArrayFilteredList);
        }

        mErrorCatLayout.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void showErrorDetail(View v){
        mErrorDetail = new ErrorCategoryDetailDescription();
        // Replaces the tab content with the detail view; TwionMainActivity.onBackPressed returns
        // to this list.
        getFragmentManager().beginTransaction().replace(android.R.id.tabcontent, mErrorDetail, null).commit();
        // Tells the main activity which detail view is showing: this class passes 1, and the code
        // list passes 0.
        mActivity.setErrorDetailFragValue(1);
    }

    /**
     * Hides the keyboard.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager lManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            lManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException pExce) {
            ;
        }
    }

    public interface OnErrorCatSelectedListener {
        public void onErrorCatSelected(String pCategoryId);
    }

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        mContext = pActivity;

        try {
            // A host that does not implement the listener fails here at attach time with a
            // ClassCastException, rather than later on the first tap.
            mCallback = (OnErrorCatSelectedListener)pActivity;
        } catch (ClassCastException pClassExce) {
            throw new ClassCastException(pActivity.toString() + " must implement OnPageSelectedListener");
        }
    }
    
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		// The ListView belongs to the destroyed view hierarchy; clearing the reference lets that
		// hierarchy be freed while the fragment itself lives on.
		mErrorCatLayout = null;
	} 
    
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View lView = pInflater.inflate(R.layout.error_category_multi_fragment, pContainer, false);

        mActivity = TwionMainActivity.getMainActivity();

        clickImage = (ImageView) lView.findViewById(R.id.arrowImageCat);
        clickImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showErrorDetail(v);
            }
        });
        
        mErrorCatLayout = (ListView) lView.findViewById(R.id.errorCatListView);
        mErrorCatLayout.setTextFilterEnabled(true);
        mErrorCatLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> adapterView, View view, int pPos, long pId){
                // pPos indexes the filtered list because that is the list the adapter displays.
                ErrorCategoryBeanContainer.CategoryBean lCategoryBean = mErrorCategoryArrayFilteredList.get(pPos);
                mCallback.onErrorCatSelected(lCategoryBean.getId());
            }
        });

       AssetHelper<ErrorCategoryBeanContainer> lInstance =
                new AssetHelper<ErrorCategoryBeanContainer>(mActivity);
        ErrorCategoryBeanContainer lErrorCategoryContainer =
                lInstance.getContent(getString(R.string.errorCatFileName),
                        ErrorCategoryBeanContainer.class);

        // setErrorCategories must come first, because it creates the two lists that
        // fillErrorCategoryList clears and fills.
        setErrorCategories(lErrorCategoryContainer);
        fillErrorCategoryList(mErrorCategories);

        return lView;

    }

    private void fillErrorCategoryList(ErrorCategoryBeanContainer pErrorCategories) {
        mErrorCategoryArrayFullList.clear();

        // An empty array leaves both lists empty, and the ListView then shows no rows.
        ErrorCategoryBeanContainer.CategoryBean[] lAllCategories = pErrorCategories.getCats();
        for (ErrorCategoryBeanContainer.CategoryBean lSingleCategory : lAllCategories) {
                mErrorCategoryArrayFullList.add(lSingleCategory);
        }

        mErrorCategoryArrayFilteredList.clear();
        mErrorCategoryArrayFilteredList.addAll(mErrorCategoryArrayFullList);
    }
}
