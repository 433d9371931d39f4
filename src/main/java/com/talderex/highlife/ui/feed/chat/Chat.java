/*
 * Hosts the chat input bar above a ChatTimeLine list fragment. Text typed into mContent is sent
 * from the send button or the Enter key, checked for length, and handed to a SendTask that shows a
 * progress dialog, calls ApiUtils.sendChatMessage and clears the box on success. Incoming messages
 * arrive as ACTION_UPDATE_MESSAGE broadcasts, which a receiver registered in onCreateView passes
 * to the timeline. Views are bound in onCreateView and reset in onDestroyView, while the receiver
 * and any running send live until onDestroy.
 */
package com.talderex.highlife.ui.feed.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.controller.ChatMessageQueueController;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.ChatMessage;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.ui.BaseFragment;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.Toaster;

import java.util.ArrayList;

import natalya.log.NLog;

public class Chat extends BaseFragment implements TextView.OnEditorActionListener {
    final static private String TAG = Chat.class.getSimpleName();
    /**
     * Inclusive upper bound in characters: a 500-character message is sent, while a 501-character
     * one only shows a toast.
     */
    private final int MAX_CHAT_CONTENT = 500;
    private ChatTimeLine mChatTimeLine;

    @InjectView(R.id.send) ImageButton mSend;
    @InjectView(R.id.content) EditText mContent;

    /**
     * At most one send is tracked; starting a new one cancels the previous task.
     */
    private SendTask mSendTask;
    BroadcastReceiver mBroadcastReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_list, container, false);
        ButterKnife.inject(this, view);
        // The timeline is looked up by id through the fragment manager, so it must already be
        // attached when this view is created, or the next line throws NullPointerException.
        mChatTimeLine = (ChatTimeLine) getFragmentManager().findFragmentById(R.id.chat_list);
        mChatTimeLine.getListView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mContent.clearFocus();

                // Returning false leaves the touch to the list, so scrolling and taps still work
                // after focus is dropped.
                return false;
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { sendMsg(); }
        });

        mContent.setOnEditorActionListener(this);
        mContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus hides the soft keyboard. Gaining it selects the timeline's last row
                // so the newest messages stay in view above the keyboard.
                if (mContent != null && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager)HighLifeApplication.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
                } else if (null != mChatTimeLine && hasFocus){
                    mChatTimeLine.scrollToHeader();
                }
            }
        });

        // The receiver is registered here but only unregistered in onDestroy; enableReceiver first
        // drops any earlier receiver, so recreating the view never leaves two registered.
        enableReceiver();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected views, which is why SendTask.onSuccess checks mContent for null.
        ButterKnife.reset(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disableReceiver();

        if (mSendTask != null) {
            // A send still pending when the fragment dies is cancelled, so it cannot report back
            // to a finished fragment.
            mSendTask.cancel(true);
        }
    }

    private void startSendTask(String content) {
        if (mSendTask != null) {
            mSendTask.cancel(true);
        }

        mSendTask = new SendTask(getActivity(), R.string.sending, content);
        mSendTask.start();
    }

    private void enableReceiver() {
        disableReceiver();
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NLog.d(TAG, "receive intent:" + intent);
                if (intent.getAction().equals(ChatMessageQueueController.ACTION_UPDATE_MESSAGE)) {
                    // A broadcast without the "mqtt_message" extra is ignored.
                    ArrayList<ChatMessage> messages = intent.getParcelableArrayListExtra("mqtt_message");
                    if (messages == null) return;

                    mChatTimeLine.updateTimeLine(messages);
                }
            }
        };

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ChatMessageQueueController.ACTION_UPDATE_MESSAGE);
        getActivity().registerReceiver(mBroadcastReceiver, iFilter);
    }

    private void disableReceiver() {
        // Any exception from unregistering, such as for a receiver that is no longer registered,
        // is printed and swallowed, so repeated calls do not throw.
        try {
            if (mBroadcastReceiver != null) {
                getActivity().unregisterReceiver(mBroadcastReceiver);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void sendMsg() {
        String msgContent = mContent.getText().toString();
        // Only zero-length text is rejected here; whitespace-only text passes and is sent.
        if(TextUtils.isEmpty(msgContent)) {
            Toaster.showShort(getActivity(), R.string.empty_content);
        } else if(msgContent.length() > MAX_CHAT_CONTENT) {
            Toaster.showShort(getActivity(), R.string.overweight_content);
        } else {
            startSendTask(msgContent);
        }
    }

    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Enter key events are handled. Both the down and up events are consumed, but only
        // the down event sends, so one key press sends once. Calls with a null event return false
        // and keep the default handling.
        if(event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                sendMsg();
            }
            return true;
        }

        return false;
    }

    /**
     * Carries the text captured when the send started, so later edits to the box do not change
     * what is sent.
     */
    private class SendTask extends ProgressDialogTask<Void> {
        private String mMessage;

        public SendTask(FragmentActivity activity, int messageResId, String msg) {
            super(activity, messageResId);
            mMessage = msg;
        }

        @Override
        protected Void run(UserProfile currentUser) throws Exception {
            // The current user passed in is not used; only the captured text is sent.
            ApiUtils.sendChatMessage(mMessage);
            return null;
        }

        @Override
        protected void onSuccess(Void result) throws Exception {
            super.onSuccess(result);
            // The view may have been reset by onDestroyView while the send was running.
            if (mContent != null) {
                mContent.setText("");
            }

            StatUtils.onSendChatMessage(getActivity());
        }
    }
}
