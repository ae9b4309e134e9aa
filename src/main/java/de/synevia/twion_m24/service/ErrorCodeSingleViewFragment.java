/*
 * Shows one error code bean in full: its code, message, reason and solution texts, an image, a
 * manual link button and a service contact button. The bean is set through the constructor or
 * setCode. onCreateView looks up the views and wires the buttons, and onResume fills them through
 * updateUI. On detach the fragment clears the main activity's error dialog flag.
 */
package de.synevia.twion_m24.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.manual.ManualActivity;

public class ErrorCodeSingleViewFragment extends Fragment {

    private Context mContext;
    private ErrorCodeBeanContainer.CodeBean mErrorCode;
    private TwionMainActivity mActivity;
    private TextView mReasonView;
    private TextView mAcousticView;
    private TextView mSolutionView;
    private TextView mErrorCodeView;
    private ImageView mErrorDisplayImageView;
    private Button mLinkButton;
    private Button mServiceButton;

    /**
     * The bean is stored here but not shown until updateUI runs, which needs the views created in
     * onCreateView.
     */
    public ErrorCodeSingleViewFragment (ErrorCodeBeanContainer.CodeBean errorCode) {
        setCode(errorCode);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View lView = pInflater.inflate(R.layout.error_code_detail_page, pContainer, false);
        mActivity = TwionMainActivity.getMainActivity();
        mReasonView = (TextView) lView.findViewById(R.id.singleReasonValue);
        mAcousticView = (TextView)lView.findViewById(R.id.acousticSignal);
        mSolutionView = (TextView)lView.findViewById(R.id.singleSolutionValue);
        mErrorCodeView = (TextView)lView.findViewById(R.id.singleErrorCodeValue);
        mErrorDisplayImageView = (ImageView)lView.findViewById(R.id.errorCodeImageView);
        mLinkButton = (Button)lView.findViewById(R.id.linkButton);
        mLinkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads mErrorCode at click time, so a bean swapped in with setCode changes the
                // link that is followed.
                startActivity(new Intent(getActivity(), ManualActivity.class).putExtra(ManualActivity.INTENT_EXTRA_LINK, mErrorCode.getLink()));
            }
        });
        mServiceButton = (Button)lView.findViewById(R.id.serviceButton);
        mServiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.showGeneralContactFragment();
            }
        });

        return lView;
    }
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		mErrorDisplayImageView = null;
	}


    @Override
    public void onResume() {
        super.onResume();
        mActivity = TwionMainActivity.getMainActivity();
        // updateUI dereferences the view fields, so it relies on onCreateView having run, which
        // the lifecycle ensures before onResume.
        updateUI();
    }

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        mContext = pActivity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mActivity is null if the fragment detaches before onCreateView or onResume ever assigned
        // it.
        if(mActivity != null) {
            mActivity.resetErrorDialogShowingFlag();
        }
    }

    /**
     * Public, but it must only be called while the view exists, because the text fields and the
     * link button are used without null checks.
     */
    public void updateUI () {
        mAcousticView.setText(mErrorCode.getCode());
        mErrorCodeView.setText(mErrorCode.getMessage());
        // Reason and solution are rendered as HTML, so tags in the asset text become formatting
        // rather than literal text.
        mReasonView.setText(Html.fromHtml(mErrorCode.getReason()));
        mSolutionView.setText(Html.fromHtml(mErrorCode.getSolution()));
        // The button is set to GONE, not INVISIBLE, when there is no link, so it takes no layout
        // space.
        if (mErrorCode.hasLink()) {
            mLinkButton.setVisibility(View.VISIBLE);
        } else {
            mLinkButton.setVisibility(View.GONE);
        }

        //ImageView
        Picasso.with(getActivity()).load(mErrorCode.getPath()).fit().into(mErrorDisplayImageView);
        // cache invalidation
        Picasso.with(mContext).invalidate(mErrorCode.getPath());
    }

    /**
     * @return the code
     */
    public ErrorCodeBeanContainer.CodeBean getCode() {
        return mErrorCode;
    }

    /**
     * @param pCode the code to set
     */
    public void setCode(ErrorCodeBeanContainer.CodeBean pCode) {
        mErrorCode = pCode;
    }
}
