/*
 * Turns a list of WrappedTopic into list rows. getView reuses a row when one is offered and binds
 * the title, a line with the date and comment count, a shortened content text, the author's name
 * and avatar, and the first photo when the topic has any. Tapping that photo opens the image
 * detail screen with its URL. getItem guards the index, and item ids are simply positions.
 */
package com.talderex.highlife.ui.feed.topic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.R;
import com.talderex.highlife.model.WrappedTopic;
import com.talderex.highlife.ui.ListBaseAdapter;
import com.talderex.highlife.utils.ImageUtils;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.model.group.Topic;

import java.util.List;

public class TopicsTimeLineAdapter extends ListBaseAdapter<WrappedTopic> {

    Context mContext;

    public TopicsTimeLineAdapter(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row gets its ViewHolder stored as the tag, and a recycled row hands it back, so
        // the view lookups happen only once per row.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.topic_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data to the view objects
        holder.title.setText(mData.get(position).topic.title);
        String content = mData.get(position).topic.content;
        holder.content.setText(convertContentToAbstract(content));
        holder.feed.setText(mData.get(position).date + " "
                + mData.get(position).topic.commentsCount + "回应");
        holder.author.setText(mData.get(position).topic.author.name);
        final List<Topic.Photo> photos = mData.get(position).topic.photos ;
        // Both branches set visibility because a recycled row may still show the previous topic's
        // image.
        if (!photos.isEmpty()) {
            holder.image.setVisibility(View.VISIBLE);
            ImageUtils.displayImage(photos.get(0).alt, holder.image) ;
            // photos is captured on each call, so after a row is reused its new listener opens the
            // first photo of the topic now shown.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIUtils.startTopicImageDetailActivity(mContext, photos.get(0).alt);
                }
            });
        } else {
            holder.image.setVisibility(View.GONE);
        }
        ImageUtils.displayAvatar(mData.get(position).topic.author.avatar, holder.avatar);
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions, such as -1 when a header row is tapped, give null instead of
        // throwing.
        if (mData != null && position >= 0 && position < mData.size()) {
            return mData.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private String convertContentToAbstract(String content) {
        /** Get content abstract of the first 200 characters **/
        String contentAbstract = content ;
        // The text is cut before it is cleaned, so the result can be shorter than 200 characters.
        // A 250-character text holding one placeholder keeps its first 200 characters, minus that
        // placeholder and any line breaks.
        if (content.length() > 200) {
            contentAbstract = content.substring(0, 200) ;
        }

        /** Remove redundant information, e.g. image placeholders and line breaks **/
        contentAbstract = contentAbstract.replaceAll("<图片\\d+>", "") ;
        contentAbstract = contentAbstract.replace("\n", "") ;
        contentAbstract = contentAbstract.trim() ;
        return contentAbstract ;
    }

    class ViewHolder {

        @InjectView(R.id.topic_title)
        TextView title;

        @InjectView(R.id.topic_feed)
        TextView feed;

        @InjectView(R.id.topic_content)
        TextView content;

        @InjectView(R.id.topic_author)
        TextView author;

        @InjectView(R.id.topic_image)
        ImageView image;

        @InjectView(R.id.topic_author_avatar)
        ImageView avatar;

        public ViewHolder(View convertView) {
            ButterKnife.inject(this, convertView);
        }
    }
}
