/*
 * Displays one image URL in a zoomable PhotoView, with a progress bar until the image loader
 * finishes. After loading it keeps the decoded bitmap so the host can tell whether a download is
 * possible, and it asks the host to refresh its menu whenever loading ends. Long-press and tap
 * handling are forwarded to the host activity if it implements the matching listener interfaces.
 */
package com.talderex.highlife.ui.ImageBrowser;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talderex.highlife.R;
import com.talderex.highlife.utils.BitmapUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import natalya.log.NLog;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageBrowserFragment extends Fragment {

    private static final String IMAGE_URL = "image_url";
    private static final String IMAGE_RECYCLE = "image_recycle";
    private static final String TAG = ImageBrowserFragment.class.getSimpleName();
    private PhotoView mImageView;
    private ProgressBar mProgressBar;
    private String mImageUrl;
    private DisplayImageOptions mOptions;
    private Bitmap mBitmap;
    private boolean mImageRecycle;


    /**
     * The URL and recycle flag travel in the arguments bundle, which onActivityCreated reads back.
     */
    public static ImageBrowserFragment newInstance(String imageUrl, boolean imageRecycle) {
        ImageBrowserFragment imageBrowser = new ImageBrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString(IMAGE_URL, imageUrl);
        bundle.putBoolean(IMAGE_RECYCLE, imageRecycle);
        imageBrowser.setArguments(bundle);
        return imageBrowser;
    }

    public ImageBrowserFragment() {
    }

    /**
     * When the fragment has arguments, onActivityCreated overwrites this value from them, and a
     * missing key gives true.
     */
    public ImageBrowserFragment(boolean imageRecycle) {
        mImageRecycle = imageRecycle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (getArguments() != null) {
            mImageUrl = getArguments().getString(IMAGE_URL);
            mImageRecycle = getArguments().getBoolean(IMAGE_RECYCLE, true);
            NLog.d(TAG, "image url:" + mImageUrl);
        }
        if (activity instanceof View.OnLongClickListener) {
            mImageView.setOnLongClickListener((View.OnLongClickListener) activity);
        }

        if (activity instanceof PhotoViewAttacher.OnPhotoTapListener) {
            mImageView.setOnPhotoTapListener((PhotoViewAttacher.OnPhotoTapListener) activity);
        }

        // The loader callbacks switch the view from the progress bar to the image and update
        // mBitmap, which drives hasValidBitmap.
        ImageLoader.getInstance().displayImage(mImageUrl, mImageView, mOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Clearing the bitmap at the start of a load keeps the download action hidden
                // until the load completes.
                mBitmap = null;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                NLog.d(TAG, "onLoadingFailed, failReason:" + (failReason != null ? failReason.getCause() : ""));
                mProgressBar.setVisibility(View.GONE);
                // The activity check covers callbacks that arrive after the fragment was detached;
                // the centred scale type is used for failed or cancelled loads.
                if (getActivity() != null) {
                    mImageView.setScaleType(ImageView.ScaleType.CENTER);
                    mImageView.setVisibility(View.VISIBLE);
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                mBitmap = bitmap;
                mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mImageView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                mProgressBar.setVisibility(View.GONE);
                if (getActivity() != null) {
                    mImageView.setScaleType(ImageView.ScaleType.CENTER);
                    mImageView.setVisibility(View.VISIBLE);
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_image_browser, container, false);
        mImageView = (PhotoView) view.findViewById(R.id.photo_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Disc caching must stay on because the host's download task copies the image from the
        // loader's disc cache. RGB_565 uses 2 bytes per pixel instead of 4, and images are
        // downscaled by an integer sample size.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .delayBeforeLoading(0)
                .displayer(new BitmapUtils.ImageDisplay())
                .resetViewBeforeLoading(true)
                .build();
        return view;
    }

    public DisplayImageOptions getOptions() {
        return mOptions;
    }

    public void setOptions(DisplayImageOptions options) {
        mOptions = options;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String url) {
        mImageUrl = url;
    }

    /**
     * True only when a non-empty URL is set and a load has completed with a bitmap.
     */
    public boolean hasValidBitmap() {
        return !TextUtils.isEmpty(mImageUrl) && mBitmap != null;
    }

    public PhotoView getImageView(){
        return mImageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the bitmap and cancelling any pending display task stops a late load from
        // writing into a view whose fragment is gone.
        if (mImageView != null) {
            mImageView.setImageBitmap(null);
            ImageLoader.getInstance().cancelDisplayTask(mImageView);
        }
    }
}
