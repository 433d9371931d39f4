package com.talderex.highlife.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.highlife.R;
import com.talderex.highlife.ui.ListBaseAdapter;
import com.talderex.highlife.utils.ImageUtils;
import com.talderex.highlife.utils.TimeUtils;
import com.talderex.model.group.MailThread;

/**
 * Renders one mail thread: the other member's avatar and name, the last mail with its time, and
 * the thread's unread count when there is any.
 */
public class MailThreadAdapter extends ListBaseAdapter<MailThread> {

    public MailThreadAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.mail_thread_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        MailThread thread = mData.get(i);
        ImageUtils.displayAvatar(thread.target.avatar, holder.avatar);
        holder.name.setText(thread.target.name);
        if (thread.lastMail != null) {
            holder.content.setText(thread.lastMail.content);
            holder.time.setText(TimeUtils.toTimeString(thread.lastMail.published));
        } else {
            holder.content.setText("");
            holder.time.setText("");
        }
        if (thread.unread_count > 0) {
            holder.unread.setText(String.valueOf(thread.unread_count));
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            holder.unread.setVisibility(View.GONE);
        }
        return view;
    }

    class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView content;
        TextView time;
        TextView unread;

        public ViewHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.iv_thread_avatar);
            name = (TextView) view.findViewById(R.id.tv_thread_name);
            content = (TextView) view.findViewById(R.id.tv_thread_content);
            time = (TextView) view.findViewById(R.id.tv_thread_time);
            unread = (TextView) view.findViewById(R.id.tv_thread_unread);
        }
    }
}
