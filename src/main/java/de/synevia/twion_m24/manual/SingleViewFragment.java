package de.synevia.twion_m24.manual;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.service.BaseFragment;

/**
 * The pages of one topic, one at a time. Each page is a DetailImageView that zooms into the
 * page's zoomable areas.
 */
public class SingleViewFragment extends BaseFragment {

    private ContentBean.Topic mTopic;

    private int mPosition;

    private ViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manual_singleview, container, false);
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setTopic must have been called before the fragment resumes, or mTopic is null here.
        refreshPages();
        setActionBarListNavigationItem(mTopic.getTitle());
    }

    @Override
    public void onPause() {
        // Kept so that coming back shows the page that was left.
        mPosition = mPager.getCurrentItem();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPager = null;
    }

    /**
     * Shows the page at position of topic. Before the view exists only the values are stored and
     * onResume shows them.
     */
    public void setTopic(ContentBean.Topic pTopic, int position) {
        mTopic = pTopic;
        mPosition = position;
        if (mPager != null && isResumed()) {
            refreshPages();
        }
    }

    private void refreshPages() {
        mPager.setAdapter(new PageAdapter(mTopic.getPages()));
        mPager.setCurrentItem(mPosition, false);
    }

    private class PageAdapter extends PagerAdapter {

        private ContentBean.Page[] mPages;

        public PageAdapter(ContentBean.Page[] pages) {
            mPages = pages;
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ContentBean.Page page = mPages[position];
            // DetailImageView maps its areas as if the image fills the width and is cropped
            // equally at top and bottom, which is what CENTER_CROP does with the tall pages.
            DetailImageView image = new DetailImageView(container.getContext(), page.getZoomableAreas());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout frame = new FrameLayout(container.getContext());
            frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            Picasso.with(container.getContext()).load(page.getPath()).into(image);
            container.addView(frame);
            return frame;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
