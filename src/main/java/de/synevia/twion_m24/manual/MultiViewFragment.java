/*
 * Shows a topic's pages as a grid of thumbnails. Tapping a page that has a video asks the host to
 * play it; tapping any other page asks the host to open it. The host activity must implement both
 * OnPageSelectedListener and VideoFragment.OnPlayVideoListener, which onAttach checks. setTopic
 * only stores the topic until the adapter exists; onResume then fills the adapter's backing list
 * and selects the topic in the action bar.
 */
package de.synevia.twion_m24.manual;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.service.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiViewFragment extends BaseFragment {

    private View mRootView;

    private ContentBean.Topic mTopic;

    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * Backing list of the adapter; it is refilled in place rather than replaced, so the adapter
     * always sees the current pages.
     */
    private List<ContentBean.Page> mPageArrayList;

    private OnPageSelectedListener mCallback;

    private VideoFragment.OnPlayVideoListener mVideoListener;

    private GridView mPreviewGrid;

    private PageArrayAdapter mAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mRootView = mInflater.inflate(R.layout.fragment_manual_multiview, container, false);

        initPreviewGrid();

        return mRootView;
    }

    private void initPreviewGrid() {
        mPreviewGrid = (GridView) mRootView.findViewById(R.id.previewGrid);
        mPreviewGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position equals the index in mPageArrayList and is passed on as the
                // page position.
                ContentBean.Page page = mPageArrayList.get(position);
                if (page.hasVideo()) {
                    mVideoListener.onPlayVideo(page.getVideoPath());
                } else {
                    mCallback.onPageSelected(mTopic, position);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnPageSelectedListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the missing interface.
            throw new ClassCastException(activity.toString() + " must implement OnPageSelectedListener");
        }
        try {
            mVideoListener = (VideoFragment.OnPlayVideoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement VideoFragment.OnPlayVideoListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Drops the grid reference; refreshDataset finds the grid again on the next resume.
        mPreviewGrid.destroyDrawingCache();
        mPreviewGrid.removeAllViewsInLayout();
        mPreviewGrid = null;
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDataset();
        // mTopic must be set before the fragment resumes, since both this line and refreshDataset
        // read it.
        setActionBarListNavigationItem(mTopic.getTitle());
    }

    /**
     * Calculate the inSampleSize as the smaller of the rounded height and width ratios
     * between the raw image and the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 2000×3000 image with a 500×500 request gives a height ratio of 6 and a width
        // ratio of 4, so the sample size is 4; an image within both limits keeps 1.
        if (height > reqHeight || width > reqWidth) {

            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        return inSampleSize;
    }

    private void refreshDataset() {
        if (mPageArrayList == null) {
            mPageArrayList = new ArrayList<>();
        }
        // Clearing and refilling the same list keeps the adapter's reference to it valid.
        mPageArrayList.clear();
        mPageArrayList.addAll(Arrays.asList(mTopic.getPages()));

        // The grid reference is dropped in onPause, so it is looked up again from the root view
        // here.
        if (mPreviewGrid == null) {
            initPreviewGrid();
        }

        if (mPreviewGrid != null) {
            mAdapter = (PageArrayAdapter) mPreviewGrid.getAdapter();
            // The first refresh creates the adapter; later refreshes notify it and redraw the
            // visible cells.
            if (mAdapter == null) {
                mAdapter = new PageArrayAdapter();
                mPreviewGrid.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
                mPreviewGrid.invalidateViews();
            }
        }
    }

    /**
     * @param pTopic the topic
     */
    public void setTopic(ContentBean.Topic pTopic) {
        mTopic = pTopic;
        // Before the first onResume there is no adapter, so the new topic is loaded then instead.
        if (mAdapter != null) {
            refreshDataset();
        }
    }

    private class PageArrayAdapter extends ArrayAdapter<ContentBean.Page> {

        private int[] mThumbSize;

        public PageArrayAdapter() {
            super(mContext, R.layout.page_view_item, mPageArrayList);

            // Two thumbnails per row, so each column gets half the screen width in pixels.
            int columnWidthPx = getDisplayMetrics().widthPixels / 2;

            // Halves 1080 until it fits the column, then doubles once, capped at 540. A 720 px
            // screen (column 360) yields 540 and a 480 px screen (column 240) yields 270. The
            // height is w × 16/9, so 540 gives 960.
            int w = 1080;
            while (w > columnWidthPx) {
                w /= 2;
            }
            w *= 2;
            if (w > 1080 / 2) {
                w = 1080 / 2;
            }
            int h = (int) (w / (9.0 / 16.0)); // thumbnail height for a 9:16 (width:height) ratio

            mThumbSize = new int[]{w, h};
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ContentBean.Page page = getItem(position);
            // Only new rows are inflated and have their child lookups cached in a ViewHolder;
            // recycled rows take it back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.page_view_item, parent, false);
                holder.pageNum = (TextView) convertView.findViewById(R.id.num);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.image.destroyDrawingCache();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Pages without a number hide the label; visibility is set in both branches because
            // the row may be recycled.
            if (page.getPageNum() == null) {
                holder.pageNum.setVisibility(View.GONE);
            } else {
                holder.pageNum.setText(page.getPageNum());
                holder.pageNum.setVisibility(View.VISIBLE);
            }
            // Picasso loads the page image asynchronously, resized to the computed thumbnail size
            // and centre-cropped to fill it.
            Picasso
                    .with(getActivity())
                    .load(page.getPath())
                    .resize(mThumbSize[0], mThumbSize[1])
                    .centerCrop()
                    .into(holder.image);

            holder.image.destroyDrawingCache();
            Picasso.with(getActivity()).invalidate(page.getPath());

            return convertView;
        }

        private class ViewHolder {
            public ImageView image;
            public TextView pageNum;

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
                image.destroyDrawingCache();
                image = null;
            }
        }
    }

    /**
     * The interface On page selected listener.
     */
    public interface OnPageSelectedListener {

        /**
         * On page selected.
         * @param topic    the topic
         * @param position the position
         */
        public void onPageSelected(ContentBean.Topic topic, int position);

        /**
         * Asks the host to open linkPage of the topic linkTopicId. The current topic and page are
         * passed as the return point, or null when no return point is needed.
         */
        public void jumpToPage(String linkTopicId, int linkPage, String currentLinkTopicId, int currentPage);
    }
}
