/*
 * Binds each WrappedNeighbours row into a neighbour_list_item view and reuses inflated views
 * through a ViewHolder kept in the view's tag. The avatar uses the large image when there is one.
 * The distance line joins a metre or kilometre figure with the location update time, and the
 * gender icon comes from the gender string.
 */
package com.talderex.highlife.ui.feed.neighbour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.R;
import com.talderex.highlife.model.WrappedNeighbours;
import com.talderex.highlife.ui.ListBaseAdapter;
import com.talderex.highlife.utils.ImageUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.TimeUtils;

import java.text.DecimalFormat;

public class NeighboursTimeLineAdapter extends ListBaseAdapter<WrappedNeighbours> {

    public NeighboursTimeLineAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new view is inflated and tagged with its holder only when there is none to reuse;
        // recycled views get their holder back from the tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.neighbour_list_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Prefers largeAvatar and falls back to avatar only when the large one is null.
        ImageUtils.displayAvatar(mData.get(i).largeAvatar == null ? mData.get(i).avatar
                : mData.get(i).largeAvatar, holder.avatar);
        holder.name.setText(mData.get(i).name);
        holder.desc.setText(mData.get(i).description);
        // The distance string must hold a whole number of metres; the current user's row carries
        // "0".
        long distance = Long.valueOf(mData.get(i).distance);
        String updateTime;
        // The current user's row shows a fixed label instead of a formatted update time.
        if (mData.get(i).id.equals(MiscUtils.getCurrentUser().id)) {
        	updateTime = "刚刚";
        } else {
        	updateTime = TimeUtils.getTime(mData.get(i).updateLocationTime);
        }
		// Example: 99 shows as "99m", while 1234 falls to the next branch and shows as "1.23km".
		if (distance < 100 && distance >= 0) {
            holder.distance.setText(distance + "m | " + updateTime);
        } else if (distance >= 100) {
            DecimalFormat df = new DecimalFormat("0.00");
            holder.distance.setText(df.format((double) distance / 1000) + "km | " + updateTime);
        }
        if (mData.get(i).gender.equals("male")) {
            holder.gender.setImageResource(R.drawable.ic_male);
        } else if (mData.get(i).gender.equals("female")) {
            holder.gender.setImageResource(R.drawable.ic_female);
        } else {
            // Clearing the drawable stops a recycled view from keeping the previous row's gender
            // icon.
            holder.gender.setImageDrawable(null);
        }
        return view;
    }

    class ViewHolder {
        @InjectView(R.id.iv_avatar)
        ImageView avatar;

        @InjectView(R.id.tv_name)
        TextView name;

        @InjectView(R.id.iv_neighbour_gender)
        ImageView gender;

        @InjectView(R.id.tv_neighbour_desc)
        TextView desc;

        @InjectView(R.id.tv_neighbour_distance)
        TextView distance;

        /**
         * Binds the annotated fields from the inflated item view; it throws if a required view is
         * missing.
         */
        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
