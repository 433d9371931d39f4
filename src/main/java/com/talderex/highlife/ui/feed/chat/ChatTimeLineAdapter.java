package com.talderex.highlife.ui.feed.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.highlife.R;
import com.talderex.highlife.model.WrappedChatMessage;
import com.talderex.highlife.ui.ListBaseAdapter;
import com.talderex.highlife.utils.ImageUtils;

/**
 * Chat rows: author's avatar and name, the message, and the date and time above it when
 * ChatWrappedHelper marked the row isShowTime.
 */
public class ChatTimeLineAdapter extends ListBaseAdapter<WrappedChatMessage> {

    public ChatTimeLineAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.chat_list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        WrappedChatMessage message = mData.get(position);
        if (message.isShowTime) {
            holder.time.setText(message.msgDate + " " + message.msgTime);
            holder.time.setVisibility(View.VISIBLE);
        } else {
            holder.time.setVisibility(View.GONE);
        }
        if (message.msgUser != null) {
            holder.name.setText(message.msgUser.name);
            ImageUtils.displayAvatar(message.msgUser.avatar, holder.avatar);
        } else {
            holder.name.setText("");
            ImageUtils.displayAvatar(null, holder.avatar);
        }
        holder.content.setText(message.msgContent);
        return view;
    }

    static class ViewHolder {
        TextView time;
        ImageView avatar;
        TextView name;
        TextView content;

        ViewHolder(View view) {
            time = (TextView) view.findViewById(R.id.tv_chat_time);
            avatar = (ImageView) view.findViewById(R.id.iv_chat_avatar);
            name = (TextView) view.findViewById(R.id.tv_chat_name);
            content = (TextView) view.findViewById(R.id.tv_chat_content);
        }
    }
}
