package de.synevia.twion_m24.manual;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.service.BaseFragment;

/*
 * Shows the topics of the manual and reports a tap to the host activity
 */
public class TopicListFragment extends BaseFragment {

    private ContentBean mContent;

    private ListView mList;

    private OnTopicSelectedListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_topic_list, container, false);

        // setContent must have been called before the view is created.
        final ContentBean.Topic[] topics = mContent.getTopics();
        mList = (ListView) rootView.findViewById(R.id.topicListView);
        mList.setAdapter(new ArrayAdapter<ContentBean.Topic>(getActivity(), R.layout.topic_list_item, topics));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCallback.onTopicSelected(topics[position], position);
            }
        });
        return rootView;
    }

    /**
     * @param pContent the manual whose topics are listed
     */
    public void setContent(ContentBean pContent) {
        mContent = pContent;
    }

    /**
     * The interface On topic selected listener.
     */
    public interface OnTopicSelectedListener {

        /**
         * On topic selected.
         *
         * @param topic    the topic.
         * @param position the position.
         */
        public void onTopicSelected(ContentBean.Topic topic, int position);
    }
}
