/*
 * Hosts the topic timeline. onCreateView inflates the page, binds the send-new-topic button and
 * places a TopicsTimeLine child into layout_topic_main, handing it that button so the list can
 * hide and show it while scrolling. A tap on the button starts the new-topic screen.
 * scrollToHeader and refreshTopicsTimeLine find the child again through the child fragment manager
 * and forward the call.
 */
package com.talderex.highlife.ui.feed.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.R;
import com.talderex.highlife.ui.BaseFragment;
import com.talderex.highlife.utils.UIUtils;

/**
 * Container fragment for the topic timeline
 */

public class Topics extends BaseFragment {

    @InjectView(R.id.iv_send_new_topic)
    ImageView mSendNewTopic;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.topic_page, container, false);
        // Injection has to happen before the button is handed to the timeline and given its click
        // listener, or both would receive null.
        ButterKnife.inject(this, mainView);

        TopicsTimeLine topicTimeLine = new TopicsTimeLine(mSendNewTopic);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.layout_topic_main, topicTimeLine).commit();

        mSendNewTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.startNewTopicActivity(getActivity());
            }
        });
        return mainView;
    }

    public void scrollToHeader() {
        TopicsTimeLine topicsTimeLine = (TopicsTimeLine)
                getChildFragmentManager().findFragmentById(R.id.layout_topic_main);
        // commit only schedules the transaction, so the child can still be absent at this point;
        // the call is then skipped.
        if (topicsTimeLine != null) {
            topicsTimeLine.scrollToHeader();
        }
    }

    public void refreshTopicsTimeLine() {
        TopicsTimeLine topicTimeLine = (TopicsTimeLine)
                getChildFragmentManager().findFragmentById(R.id.layout_topic_main);
        topicTimeLine.refresh();
    }
}
