/*
 * Renders each Comment of the adapter's list as a topic comment row. A row shows the body text
 * with clickable links and a text style, the author avatar and name, the time, and an optional
 * shortened quote of the replied-to comment. Tapping a link opens it in a browser, the reply icon
 * opens the reply screen for this comment with the stored topic id, and the name or avatar opens
 * the author's profile. Items are read from mData, held by ListBaseAdapter.
 */
package com.talderex.highlife.ui.topic;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.R;
import com.talderex.highlife.ui.ListBaseAdapter;
import com.talderex.highlife.utils.ImageUtils;
import com.talderex.highlife.utils.MyLinkfy;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.model.group.Comment;

public class CommentAdapter extends ListBaseAdapter<Comment> {

    private Context mContext;


    /**
     * Used only when launching the reply screen from a row's reply icon.
     */
    private String mTopicID;

    /**
     * The constructor fills these fields through ButterKnife from the row it is given, so all
     * seven ids must exist in topic_comment_item.
     */
    static class ViewHolder {
        @InjectView(R.id.iv_avatar)
        ImageView avatar;
        @InjectView(R.id.title)
        TextView title;
        @InjectView(R.id.date)
        TextView date;
        @InjectView(R.id.reply)
        ImageView reply;
        @InjectView(R.id.quote)
        TextView quote;
        @InjectView(R.id.quote_layout)
        LinearLayout quoteLayout;
        @InjectView(R.id.content)
        TextView content;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    public CommentAdapter(Context context, String topicID) {
        super(context);
        mContext = context;
        mTopicID = topicID;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // convertView is ignored: every call inflates a new row and binds a new holder, so no
        // state carries over from a previously shown item.
        view = LayoutInflater.from(mContext).inflate(R.layout.topic_comment_item, null);
        holder = new ViewHolder(view);
        view.setTag(holder);

        if (holder != null) {
            final Comment comment = mData.get(position);
            if (comment != null) {
                StringBuilder str = new StringBuilder();
                str.append(comment.text);
                SpannableStringBuilder sb = new SpannableStringBuilder(str.toString());
                MyLinkfy.addLinks(sb, new MyLinkfy.ClickSpan() {
                    @Override
                    public void onClickSpan(String str) {
                        UIUtils.startWebBrowserActivity(mContext, str, "");
                    }
                });
                TextAppearanceSpan span = new TextAppearanceSpan(mContext, R.style.Text);
                // The style span runs from index 0 to str.length(), which equals sb's length
                // because sb was built from that same string.
                sb.setSpan(span, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.content.setText(sb);
                holder.content.setLinksClickable(true);

                ImageUtils.displayAvatar(comment.author.avatar, holder.avatar);
                holder.title.setText(comment.author.name);
                holder.date.setText(comment.time);

                //引用区域只在有引用评论时显示
                if (comment.quoteComment != null) {
                    // After trimming, quotes longer than 30 characters keep the first 29 plus
                    // "...". For example, a 45-character quote becomes 29 characters and an
                    // ellipsis, while a quote of exactly 30 characters stays whole.
                    String quoteText = comment.quoteComment.text.trim();
                    if(quoteText.length() > 30) {
                        quoteText = quoteText.substring(0, 29) + "...";
                    }
                    // The author name sits inside a font tag so Html.fromHtml colors it. The quote
                    // text goes through fromHtml as well, so any markup characters in it are
                    // interpreted rather than shown literally.
                    String quoteString = quoteText + "<font color='#00b7df'>  --" + comment.quoteComment.author.name + "</font>";
                    holder.quote.setText(Html.fromHtml(quoteString));
                    holder.quoteLayout.setVisibility(View.VISIBLE);
                }

                //make links in the content clickable
                MyLinkfy.addLinkMovementMethod(holder.content);
                holder.reply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIUtils.startReplyTopicCommentActivity(mContext, comment, mTopicID);
                    }
                });
            }
        }

        // These two listeners call mData.get(position) at tap time rather than using the comment
        // captured above, so they act on whatever item is at that position when tapped.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.startShownUserProfileActivity(mContext, mData.get(position).author);
            }
        });
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.startShownUserProfileActivity(mContext, mData.get(position).author);
            }
        });


        return view;
    }


}
