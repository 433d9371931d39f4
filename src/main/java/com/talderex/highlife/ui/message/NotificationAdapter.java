package com.talderex.highlife.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talderex.highlife.R;
import com.talderex.highlife.model.WrappedNotification;
import com.talderex.highlife.ui.ListBaseAdapter;

/**
 * Renders one notification. Its kind is the pushed alert's type: "101" a quote, "102" a comment,
 * "103" a like. Quotes and comments name their author and show the comment under the line; a
 * like carries no comment.
 */
public class NotificationAdapter extends ListBaseAdapter<WrappedNotification> {

    public NotificationAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.notification_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        WrappedNotification notification = mData.get(i);
        String topicTitle = notification.topic.title;
        if ("103".equals(notification.kind)) {
            holder.title.setText(mContext.getString(R.string.notification_like, topicTitle));
            holder.content.setVisibility(View.GONE);
        } else {
            String author = notification.comment.author.name;
            holder.title.setText(mContext.getString("101".equals(notification.kind)
                    ? R.string.notification_quote : R.string.notification_comment, author, topicTitle));
            holder.content.setText(notification.comment.text);
            holder.content.setVisibility(View.VISIBLE);
        }
        return view;
    }

    class ViewHolder {
        TextView title;
        TextView content;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.tv_notification_title);
            content = (TextView) view.findViewById(R.id.tv_notification_content);
        }
    }
}
