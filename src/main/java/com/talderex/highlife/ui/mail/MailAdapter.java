package com.talderex.highlife.ui.mail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.highlife.R;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.ui.ListBaseAdapter;
import com.talderex.highlife.utils.ImageUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.TimeUtils;
import com.talderex.model.group.Mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one mail thread, oldest first: mails from the other user on the left, mine on the
 * right. A time label starts a new section: it is shown on the first mail and on every mail more
 * than five minutes after the last labelled one.
 */
public class MailAdapter extends ListBaseAdapter<Mail> {

    private static final long SECTION_INTERVAL = 5 * 60 * 1000;

    /** Whether the row at each position shows its time; rebuilt by updateSection. */
    private final List<Boolean> mShowTime = new ArrayList<Boolean>();

    public MailAdapter(Context context) {
        super(context);
    }

    /**
     * Takes mails as the data, works out the sections and refreshes the list.
     */
    public void updateSection(List<Mail> mails) {
        setData(mails);
        mShowTime.clear();
        String lastShown = null;
        if (mails != null) {
            for (Mail mail : mails) {
                boolean show = lastShown == null
                        || TimeUtils.getTimeInterval(mail.published, lastShown) > SECTION_INTERVAL;
                if (show) {
                    lastShown = mail.published;
                }
                mShowTime.add(show);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.mail_list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Mail mail = mData.get(position);
        // Rows added since the last updateSection show their time.
        boolean showTime = position >= mShowTime.size() || mShowTime.get(position);
        holder.time.setVisibility(showTime ? View.VISIBLE : View.GONE);
        holder.time.setText(TimeUtils.toTimeString(mail.published));

        UserProfile me = MiscUtils.getCurrentUser();
        boolean mine = me != null && mail.sender != null && TextUtils.equals(mail.sender.id, me.id);
        holder.left.setVisibility(mine ? View.GONE : View.VISIBLE);
        holder.right.setVisibility(mine ? View.VISIBLE : View.GONE);
        TextView content = mine ? holder.rightContent : holder.leftContent;
        ImageView avatar = mine ? holder.rightAvatar : holder.leftAvatar;
        content.setText(mail.content);
        ImageUtils.displayAvatar(mail.sender != null ? mail.sender.avatar : null, avatar);
        return view;
    }

    static class ViewHolder {
        TextView time;
        View left;
        ImageView leftAvatar;
        TextView leftContent;
        View right;
        ImageView rightAvatar;
        TextView rightContent;

        ViewHolder(View view) {
            time = (TextView) view.findViewById(R.id.tv_mail_time);
            left = view.findViewById(R.id.ll_mail_left);
            leftAvatar = (ImageView) view.findViewById(R.id.iv_mail_left_avatar);
            leftContent = (TextView) view.findViewById(R.id.tv_mail_left_content);
            right = view.findViewById(R.id.ll_mail_right);
            rightAvatar = (ImageView) view.findViewById(R.id.iv_mail_right_avatar);
            rightContent = (TextView) view.findViewById(R.id.tv_mail_right_content);
        }
    }
}
