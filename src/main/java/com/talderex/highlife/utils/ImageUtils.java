/*
 * Wraps the Universal Image Loader singleton. Each display call picks one of eight prebuilt
 * DisplayImageOptions by content kind (avatar or general image), memory caching and fade-in, and
 * two factories supply scroll listeners that pause loading while a list moves. The option sets are
 * built once when the class initializes, in field order, and shared by every call. Every set
 * caches on disk, decodes to RGB_565, keeps the view's old image while loading and loads without
 * delay; they differ in placeholder drawables, memory caching and whether a 300 ms fade displayer
 * is attached.
 */
package com.talderex.highlife.utils;

import android.graphics.Bitmap;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.talderex.highlife.R;
import com.talderex.highlife.support.TwoWayView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ImageUtils {

    /**
     * Fade length in milliseconds. As a compile-time constant it already holds its value when the
     * option fields below are built.
     */
    private static final int FADE_IN_DURATION = 300;

    /**
     * Built by static calls in declaration order; the display methods use only these eight
     * instances.
     */
    private static final DisplayImageOptions DEFAULT_IMAGE_OPTIONS = getImageOptions();
    private static final DisplayImageOptions DEFAULT_CACHE_IMAGE_OPTIONS = getCacheImageOptions();

    private static final DisplayImageOptions DEFAULT_IMAGE_FADEIN_OPTIONS = getImageFadinOptions();
    private static final DisplayImageOptions DEFAULT_CACHE_IMAGE_FADEIN_OPTIONS = getCacheImageFadinOptions();

    private static final DisplayImageOptions DEFAULT_AVATAR_OPTIONS = getAvatarOptions();
    private static final DisplayImageOptions DEFAULT_CACHE_AVATAR_OPTIONS = getCacheAvatarOptions();
    private static final DisplayImageOptions DEFAULT_AVATAR_FADEIN_OPTIONS = getAvatarFadeinOptions();
    private static final DisplayImageOptions DEFAULT_CACHE_AVATAR_FADEIN_OPTIONS = getCacheAvatarFadeinOptions();

    /**
     * For AbsListView lists: the two true arguments make PauseOnScrollListener pause the loader
     * during both touch scrolling and fling, resuming when the list settles.
     */
    public static AbsListView.OnScrollListener createScrollListener() {
        return new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
    }

    /**
     * Same pause and resume behaviour for TwoWayView, coded by hand. Pause and resume act on the
     * shared singleton, so a list left scrolling pauses loading for every view until some listener
     * sees the idle state.
     */
    public static TwoWayView.OnScrollListener createTwoWayScrollListener() {
        return new TwoWayView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(TwoWayView twoWayView, int scrollState) {
                // 0: idle, 1: touch scroll, 2: fling
                switch (scrollState) {
                case 0:
                    ImageLoader.getInstance().resume();
                    break;
                case 1:
                    ImageLoader.getInstance().pause();
                    break;
                case 2:
                    ImageLoader.getInstance().pause();
                    break;
                // Unknown states leave the loader as it was.
                default:
                    break;
                }
            }

            @Override
            public void onScroll(TwoWayView twoWayView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // nothing
            }
        };
    }

    /**
     * Memory cache on, no fade.
     */
    public static void displayAvatar(String uri, ImageView imageView) {
        displayAvatar(uri, imageView, true, false);
    }

    /**
     * Chooses among the four avatar sets; each shows ic_avatar while loading, on failure and for
     * an empty uri.
     */
    public static void displayAvatar(String uri, ImageView imageView,
            boolean cacheInMemory, boolean fadein) {
        if (cacheInMemory) {
            if (fadein)
                ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_CACHE_AVATAR_FADEIN_OPTIONS);
            else
                ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_CACHE_AVATAR_OPTIONS);
        } else {
            if (fadein)
                ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_AVATAR_FADEIN_OPTIONS);
            else
                ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_AVATAR_OPTIONS);
        }
    }

    /**
     * Memory cache on, no fade.
     */
    public static void displayImage(String uri, ImageView imageView) {
        displayImage(uri, imageView, true, false);
    }

    /**
     * Same selection over the image sets; none of these sets an empty-URI image, unlike the avatar
     * sets.
     */
    public static void displayImage(String uri, ImageView imageView,
            boolean cacheInMemory, boolean fadein) {
        if (cacheInMemory) {
            if (fadein)
                ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_CACHE_IMAGE_FADEIN_OPTIONS);
            else
                ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_CACHE_IMAGE_OPTIONS);
        } else {
            if (fadein)
                ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_IMAGE_FADEIN_OPTIONS);
            else
                ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_IMAGE_OPTIONS);
        }
    }

    /**
     * The only set whose failure image is the platform alert_dark_frame; the other image sets show
     * ic_picture_default on failure.
     */
    private static DisplayImageOptions getImageOptions() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, halving decoded size
        // but dropping alpha; IN_SAMPLE_INT lets the loader decode at an integer fraction of full
        // size, for example a 2000-pixel-wide photo at 1000 pixels with a factor of 2.
        builder.cacheInMemory(false)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showStubImage(R.drawable.ic_picture_default)
                .showImageOnFail(android.R.drawable.alert_dark_frame)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .delayBeforeLoading(0);

        return builder.build();
    }

    /**
     * Differs from getImageOptions only in memory caching and the failure drawable.
     */
    private static DisplayImageOptions getCacheImageOptions() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showStubImage(R.drawable.ic_picture_default)
                .showImageOnFail(R.drawable.ic_picture_default)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .delayBeforeLoading(0);

        return builder.build();
    }

    /**
     * Matches getCacheImageOptions apart from memory caching and the added fade displayer.
     */
    private static DisplayImageOptions getImageFadinOptions() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.cacheInMemory(false)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showStubImage(R.drawable.ic_picture_default)
                .showImageOnFail(R.drawable.ic_picture_default)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .delayBeforeLoading(0)
                .displayer(new FadeInBitmapDisplayer(FADE_IN_DURATION));

        return builder.build();
    }

    /**
     * Memory-cached image set with the fade displayer.
     */
    private static DisplayImageOptions getCacheImageFadinOptions() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showStubImage(R.drawable.ic_picture_default)
                .showImageOnFail(R.drawable.ic_picture_default)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .delayBeforeLoading(0)
                .displayer(new FadeInBitmapDisplayer(FADE_IN_DURATION));

        return builder.build();
    }

    /**
     * Avatar sets swap ic_picture_default for ic_avatar and add an empty-URI image; this one skips
     * the memory cache.
     */
    private static DisplayImageOptions getAvatarOptions() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.cacheInMemory(false)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showStubImage(R.drawable.ic_avatar)
                .showImageOnFail(R.drawable.ic_avatar)
                .showImageForEmptyUri(R.drawable.ic_avatar)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .delayBeforeLoading(0);

        return builder.build();
    }

    /**
     * Memory-cached avatar set without fade, used by the two-argument displayAvatar.
     */
    private static DisplayImageOptions getCacheAvatarOptions() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showStubImage(R.drawable.ic_avatar)
                .showImageOnFail(R.drawable.ic_avatar)
                .showImageForEmptyUri(R.drawable.ic_avatar)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .delayBeforeLoading(0);

        return builder.build();
    }

    /**
     * Non-cached avatar set with the fade displayer.
     */
    private static DisplayImageOptions getAvatarFadeinOptions() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.cacheInMemory(false)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showStubImage(R.drawable.ic_avatar)
                .showImageOnFail(R.drawable.ic_avatar)
                .showImageForEmptyUri(R.drawable.ic_avatar)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .delayBeforeLoading(0)
                .displayer(new FadeInBitmapDisplayer(FADE_IN_DURATION));

        return builder.build();
    }

    /**
     * Memory-cached avatar set with the fade displayer.
     */
    private static DisplayImageOptions getCacheAvatarFadeinOptions() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showStubImage(R.drawable.ic_avatar)
                .showImageOnFail(R.drawable.ic_avatar)
                .showImageForEmptyUri(R.drawable.ic_avatar)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .delayBeforeLoading(0)
                .displayer(new FadeInBitmapDisplayer(FADE_IN_DURATION));

        return builder.build();
    }

}
