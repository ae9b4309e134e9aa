/*
 * Lists the error codes from an asset file whose id starts with the category given to the
 * constructor, and passes a tapped code bean to the host activity, which must implement
 * OnErrorCodeSelectedListener. onCreateView loads the asset through AssetHelper, resets and fills
 * the lists, and then wires the ListView. onResume attaches one adapter over the filtered list. An
 * arrow image replaces the tab content with the multi detail view.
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

public class ErrorCodeMultiViewFragment extends Fragment {

    private Context mContext;
    private ListView mErrorCodeLayout;
    private ErrorCodeArrayAdapter mAdapter;
    private List<ErrorCodeBeanContainer.CodeBean> mErrorCodeArrayFullList;
    /**
     * The list the adapter shows and the click handler indexes; it holds a copy of the
     * prefix-filtered full list.
     */
    private List<ErrorCodeBeanContainer.CodeBean> mErrorCodeArrayFilteredList;
    private ImageView clickImage;
    private TwionMainActivity mActivity;
    private ErrorCodeBeanContainer mErrorCodes;
    private ErrorMultiDetailDescription mErrorDetail;
    /**
     * Fixed at construction and read only in fillErrorCodeList.
     */
    private String mCategory;
    private OnErrorCodeSelectedListener mCallback;

    public ErrorCodeMultiViewFragment(String pCategory) {
        mCategory = pCategory;
    }

    public void setErrorCodes (ErrorCodeBeanContainer errorCodes){
        mErrorCodes = errorCodes;
        mErrorCodeArrayFullList = new ArrayList<ErrorCodeBeanContainer.CodeBean>();
        mErrorCodeArrayFilteredList = new ArrayList<ErrorCodeBeanContainer.CodeBean>();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity = TwionMainActivity.getMainActivity();
        // Runs after onCreateView, so mErrorCodeLayout and both lists already exist. The adapter
        // is made once; after that it is only rebound and notified.
        refreshList();
    }

    private void refreshList() {
        if (mAdapter == null) {
            mAdapter = new ErrorCodeArrayAdapter(
                    mContext,
                    R.layout.error_category_item,
                    mErrorCodeArrayFilteredList);
        }

        mErrorCodeLayout.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void showErrorDetail(View v){
        mErrorDetail = new ErrorMultiDetailDescription();
        // Replaces the tab content with the detail view; TwionMainActivity.onBackPressed returns
        // to this list.
        getFragmentManager().beginTransaction().replace(android.R.id.tabcontent, mErrorDetail, null).commit();
        // 0 marks this detail view to the main activity; the category list passes 1.
        mActivity.setErrorDetailFragValue(0);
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

    public interface OnErrorCodeSelectedListener {
        public void onErrorCodeSelected(ErrorCodeBeanContainer.CodeBean pErrorCodeBean);
    }

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        mContext = pActivity;

        try {
            // A host that lacks the listener fails here at attach time, rather than on the first
            // tap.
            mCallback = (OnErrorCodeSelectedListener)pActivity;
        } catch (ClassCastException pClassExce) {
            throw new ClassCastException(pActivity.toString() + " must implement OnPageSelectedListener");
        }
    }
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the reference to the destroyed view's ListView so the old hierarchy can be freed.
		mErrorCodeLayout = null;
	}

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View lView = pInflater.inflate(R.layout.fragment_error_code_multi, pContainer, false);

        mActivity = TwionMainActivity.getMainActivity();

        clickImage = (ImageView) lView.findViewById(R.id.arrowImageMulti);
        clickImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showErrorDetail(v);
            }
        });

        AssetHelper<ErrorCodeBeanContainer> lInstance =
                new AssetHelper<ErrorCodeBeanContainer>(mActivity);
        ErrorCodeBeanContainer lErrorCodeContainer =
                lInstance.getContent(getString(R.string.errorCodesFileName),
                        ErrorCodeBeanContainer.class);

        // Must come before fillErrorCodeList, which clears and fills the lists this call creates.
        setErrorCodes(lErrorCodeContainer);
        fillErrorCodeList(mErrorCodes);

        mErrorCodeLayout = (ListView) lView.findViewById(R.id.errorCodeListView);
        mErrorCodeLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> adapterView, View view, int pPos, long pId){
                // pPos indexes the filtered list, the same list the adapter renders. The whole
                // bean goes to the host, not just its id as in the category list.
                ErrorCodeBeanContainer.CodeBean lCodeBean = mErrorCodeArrayFilteredList.get(pPos);
                mCallback.onErrorCodeSelected(lCodeBean);
            }
        });

        return lView;

    }

    private void fillErrorCodeList(ErrorCodeBeanContainer pErrorCodes) {
        mErrorCodeArrayFullList.clear();

        ErrorCodeBeanContainer.CodeBean[] lAllCodes = pErrorCodes.getCodes();
        for (ErrorCodeBeanContainer.CodeBean lSingleCode : lAllCodes) {
            // This is a prefix match: with mCategory "4", the ids "41" and "4-02" pass and "14"
            // does not. Matches keep their asset order.
            if (lSingleCode.getId().startsWith(mCategory)) {
                mErrorCodeArrayFullList.add(lSingleCode);
            }
        }

        // The filtered list starts as a full copy but is a separate list object from the full one.
        mErrorCodeArrayFilteredList.clear();
        mErrorCodeArrayFilteredList.addAll(mErrorCodeArrayFullList);
    }
}
