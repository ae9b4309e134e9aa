/*
 * Lists safety-instruction topics, currently only cruise mode, and opens the chosen one through
 * the main activity. onCreateView finds the list and wires its click handler, and onStart fills
 * the list with a new adapter each time the fragment starts. A tapped row's position becomes a
 * TopicIndex constant, so the list entries and the enum must stay in the same order.
 */
package de.synevia.twion_m24.manual;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.service.BaseFragment;

import java.util.ArrayList;

/*
 * Shows a list of topics
 */
public class SafetyInstructionsListFragment extends BaseFragment {

    private ArrayList<String> mTopicArrayList;

    private ListView mList;

    private ListAdapter mAdapter;

    private LayoutInflater mInflater;

    private TwionMainActivity mActivity;

    /*
     * Have to match the list entries!
     */
    private enum TopicIndex {
        /**
         * The ordinal equals the row position; a row with no matching constant would throw
         * ArrayIndexOutOfBoundsException in the click handler.
         */
        CRUISEMODE
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshDataset();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.safety_instructions));
    }

    private void refreshDataset() {
        if (mTopicArrayList == null) {
            mTopicArrayList = new ArrayList<>();
        }
        mTopicArrayList.clear();
        mTopicArrayList.add(getString(R.string.cruise_mode));

        // Each row shows the topic string and also carries it as the view's tag.
        mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.topic_list_item, mTopicArrayList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                String topic = getItem(position);
                textView.setText(topic);
                textView.setTag(topic);
                return textView;
            }
        };
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The main activity comes from a static accessor rather than from onAttach.
        mActivity = TwionMainActivity.getMainActivity();
        mInflater = inflater;
        View rootView = mInflater.inflate(R.layout.fragment_safety_instr_list, container, false);

        mList = (ListView) rootView.findViewById(R.id.topicListView);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // E.g. position 0 maps to CRUISEMODE.
                TopicIndex topicIndex = TopicIndex.values()[position];
                switch (topicIndex) {
                    case CRUISEMODE:
                        // Opens the cruise-mode instructions through the main activity, passing
                        // false.
                        mActivity.showCruiseModeSafetyInstructions(false);
                        break;
                }
            }
        });
        return rootView;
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
