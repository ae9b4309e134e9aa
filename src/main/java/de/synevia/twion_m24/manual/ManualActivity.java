/*
 * Hosts the quick manual: it loads the content from an asset and shows either a topic's page grid
 * or a single page as fragments on the back stack. The action-bar drop-down switches between
 * topics. Fragments call back through the listener interfaces it implements to select a page, play
 * a video or jump to a linked page. Following a link pushes the current location onto mHistory, so
 * Back returns there before it unwinds fragments. A link passed in the intent opens a topic or a
 * page directly, and the activity finishes once the back stack is empty.
 */
package de.synevia.twion_m24.manual;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.widget.ArrayAdapter;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.Persistence;
import de.synevia.twion_m24.helpers.AssetHelper;
import de.synevia.twion_m24.service.BaseActivity;

import java.util.ArrayList;

/**
 * The Class ManualActivity.
 */
public class ManualActivity extends BaseActivity implements TopicListFragment.OnTopicSelectedListener, MultiViewFragment.OnPageSelectedListener, VideoFragment.OnPlayVideoListener, ActionBar.OnNavigationListener, FragmentManager.OnBackStackChangedListener {

    /**
     * The mode records what is on screen; onNavigationItemSelected handles its first drop-down
     * callback differently while still in MODE_ALL_TOPICS.
     */
    private static final int MODE_ALL_TOPICS = 0;

    private static final int MODE_TOPIC = 1;

    private static final int MODE_PAGE = 2;

    /**
     * The constant INTENT_EXTRA_LINK.
     */
    public static final String INTENT_EXTRA_LINK = "link";

    private ContentBean mContent;

    private TopicListFragment mTopicListFragment;

    private MultiViewFragment mMultiViewFragment;

    private SingleViewFragment mSingleViewFragment;

    /**
     * Stack of locations left by following links, newest last; onBackPressed pops it before normal
     * back handling.
     */
    private ArrayList<Link> mHistory = new ArrayList<>();
    /**
     * Page to open in the next topic chosen from the drop-down; onNavigationItemSelected passes it
     * to the single-page view and then resets it to 0.
     */
    private int mNextPage = 0;

    private int mMode = MODE_ALL_TOPICS;

    private ContentBean.Topic mCurrentTopic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Persistence.PACKAGE_NAME = getPackageName();
        setContentView(R.layout.manual_activity_layout);

        AssetHelper<ContentBean> assetHelper = new AssetHelper<>(this);
        // The content must be loaded before setupActionBar, which fills the drop-down from it.
        mContent = assetHelper.getContent(getString(R.string.quickManualFileName), ContentBean.class);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        setupActionBar();

            /*
         * Check, if we've got additional information, e.g. a certain topic link, in the intent
         */
        Intent intent = getIntent();
        if (intent.hasExtra(INTENT_EXTRA_LINK)) {
            // The link is either "topicId", which opens the topic's page grid, or "topicId:page",
            // which opens one page; e.g. "x:3" opens page 3 of topic x. A non-numeric page part
            // throws NumberFormatException.
            String[] linkParts = intent.getStringExtra(INTENT_EXTRA_LINK).split(":");

            ContentBean.Topic topic = mContent.findTopicById(linkParts[0]);
            if (linkParts.length == 1) {
                onTopicSelected(topic, 0);
            } else {
                int page = Integer.valueOf(linkParts[1]);
                mNextPage = page;
                showPage(topic, mNextPage);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTopicListFragment = null;
        mMultiViewFragment = null;
        mSingleViewFragment = null;
        mContent = null;
        // Removes the listener registered in onCreate.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The drop-down lists mContent.getActionBarItems(), so a drop-down position later indexes
        // that same array.
        ArrayAdapter<ContentBean.Topic> adapter = new ArrayAdapter<>(actionBar.getThemedContext(), R.layout.manual_spinner_item, R.id.text1, mContent.getActionBarItems());
        adapter.setDropDownViewResource(R.layout.manual_spinner_item);
        actionBar.setListNavigationCallbacks(adapter, this);
    }

    private void showDefaultNavigation() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        onTitleChanged(mContent.getTitle());
    }

    private void showListNavigation() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setIcon(R.color.transparent);
    }

    /**
     * Each topic or page shown replaces the content and goes onto the back stack, so Back returns
     * to the previous screen, and onBackStackChanged sees an empty stack only when every entry is
     * popped.
     */
    private void showTopic(ContentBean.Topic topic) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (mMultiViewFragment == null) {
            mMultiViewFragment = new MultiViewFragment();
        }
        mCurrentTopic = topic;
        mMultiViewFragment.setTopic(topic);
        transaction.replace(android.R.id.content, mMultiViewFragment);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();

        showListNavigation();
    }

    private void showPage(ContentBean.Topic topic, int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (mSingleViewFragment == null) {
            mSingleViewFragment = new SingleViewFragment();
        }
        mSingleViewFragment.setTopic(topic, position);
        transaction.replace(android.R.id.content, mSingleViewFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
        mMode = MODE_PAGE;

        showListNavigation();
    }

    @Override
    public void onTopicSelected(ContentBean.Topic topic, int position) {
        showTopic(topic);
    }

    @Override
    public void onPageSelected(ContentBean.Topic topic, int position) {
        showPage(topic, position);
    }

    @Override
    public void jumpToPage(String linkTopicId, int linkPage, String currentLinkTopicId, int currentPage) {
        // Unknown topic ids are ignored, and no history entry is recorded for them.
        ContentBean.Topic topic = mContent.findTopicById(linkTopicId);
        if (topic != null) {
            mNextPage = linkPage;
            // Back navigation calls this with a null current topic, so the popped entry isn't
            // pushed again.
            if (currentLinkTopicId != null) {
                Link link = new Link(currentLinkTopicId, currentPage);
                mHistory.add(link);
            }
            // Selects the topic in the drop-down by its title; mNextPage, set above, is the page
            // that onNavigationItemSelected hands to the single-page view.
            onListNavigationItemChanged(topic.getTitle());
        }
    }

    @Override
    public void onPlayVideo(String videoFilename) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("file", videoFilename);
        startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Both fragments are updated if they exist, since either may be on screen.
        if (mMultiViewFragment != null) {
            // On the first callback in MODE_ALL_TOPICS, position 0 stands for the topic already
            // shown rather than the first drop-down item, and the drop-down is moved to that
            // topic's title.
            if (itemPosition == 0 && mCurrentTopic != null && mMode == MODE_ALL_TOPICS) {
                mMode = MODE_TOPIC;
                onListNavigationItemChanged(mCurrentTopic.getTitle());
                mMultiViewFragment.setTopic(mCurrentTopic);
            } else {
                mMultiViewFragment.setTopic(mContent.getActionBarItems()[itemPosition]);
            }
        }
        if (mSingleViewFragment != null) {
            mSingleViewFragment.setTopic(mContent.getActionBarItems()[itemPosition], mNextPage);
            // The pending page is used once; later topic changes open page 0.
            mNextPage = 0;
        }
        return true;
    }

    @Override
    public void onBackStackChanged() {
        // An empty back stack returns to the topic list if one exists; otherwise the activity
        // closes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (mTopicListFragment != null) {
                showDefaultNavigation();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onListNavigationItemChanged(String title) {
        // Linear search by title: the first matching entry is selected, and an unknown title
        // changes nothing.
        ContentBean.Topic[] topics = mContent.getActionBarItems();
        for (int i = 0; i < topics.length; i++) {
            if (topics[i].getTitle().equals(title)) {
                onListNavigationItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        int historySize = mHistory.size();
        // Link history takes precedence over the fragment back stack, with the newest entry popped
        // first.
        if (historySize > 0) {
            Link prevLink = mHistory.remove(historySize - 1);
            jumpToPage(prevLink.topicId, prevLink.page, null, 0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One history entry: a topic id and the page within that topic.
     */
    public static class Link {
        public String topicId;
        public int page;

        public Link(String pTopicId, int pPage) {
            topicId = pTopicId;
            page = pPage;
        }
    }
}
