/*
 * Full-screen viewer for one image. The URL arrives as the intent's "extra_data" string and is
 * loaded into the injected ImageView, and tapping the image closes the activity.
 */
package com.talderex.highlife.ui.feed.topic;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.utils.ImageUtils;

public class ImageDetail extends BaseActivity {

    @InjectView(R.id.photo_view)
    ImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_image_detail);
        // Must follow setContentView, because injection looks photo_view up in the content that
        // was just set; without it mImage stays null.
        ButterKnife.inject(this);
        String imageUrl = getIntent().getStringExtra("extra_data");
        ImageUtils.displayImage(imageUrl, mImage);
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
