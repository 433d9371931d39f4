/*
 * Gathers static launchers that turn a caller's activity or context, plus some data, into an
 * Intent and start the matching screen, the system camera, the gallery, a cropper, or a local
 * broadcast. Data reaches each target only through intent extras under shared keys such as
 * "extra_data", "extra_data_0", "extra_data_1" and "extra_FLAG", and what a key carries differs
 * per target. The image helpers can be chained by a caller: take or pick a photo, then crop it
 * into a second URI. The class keeps no state of its own.
 */
package com.talderex.highlife.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.talderex.highlife.model.Photo;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.model.WrappedNeighbours;
import com.talderex.highlife.model.WrappedTopic;
import com.talderex.highlife.ui.ImageBrowser.ImageBrowserActivity;
import com.talderex.highlife.ui.browser.BrowserActivity;
import com.talderex.highlife.ui.common.ClipImage;
import com.talderex.highlife.ui.feed.Feed;
import com.talderex.highlife.ui.feed.topic.ImageDetail;
import com.talderex.highlife.ui.gallery.PhotoGallery;
import com.talderex.highlife.ui.mail.MailActivity;
import com.talderex.highlife.ui.message.Message;
import com.talderex.highlife.ui.profile.EditMyProfile;
import com.talderex.highlife.ui.profile.MyProfile;
import com.talderex.highlife.ui.profile.ShownProfile;
import com.talderex.highlife.ui.setting.GroupInfo;
import com.talderex.highlife.ui.setting.Setting;
import com.talderex.highlife.ui.topic.ImageAdjustment;
import com.talderex.highlife.ui.topic.NewTopic;
import com.talderex.highlife.ui.topic.ReplyTopic;
import com.talderex.highlife.ui.topic.TopicActivity;
import com.talderex.highlife.ui.welcome.Login;
import com.talderex.highlife.ui.welcome.ModifyProfile;
import com.talderex.highlife.ui.welcome.Splash;
import com.talderex.highlife.ui.welcome.Welcome;
import com.talderex.model.group.Comment;
import com.talderex.model.group.Topic;
import com.talderex.model.group.User;

import java.util.ArrayList;

import natalya.log.NLog;

/**
 * Static helpers that build intents and start screens. Each one except
 * startThirdLoginAccountChooserActivity first checks the passed activity or context with
 * checkValidate and silently does nothing when it is null.
 */
public class UIUtils {

    /**
     * Log tag, taken from the class's simple name.
     */
    public static final String TAG = UIUtils.class.getSimpleName();

    /**
     * Returns true only when a capture intent was built and started. A null outURI builds no
     * intent, so the result is false; a device with no camera handler throws
     * ActivityNotFoundException, which is caught and also gives false.
     */
    public static boolean startCameraIntentForResult(FragmentActivity act,
                                                     Uri outURI, int catchID) {
        boolean succ = false;
        if (checkValidate(act)) {
            try {
                Intent intent = pickFromCameraIntent(outURI);
                // pickFromCameraIntent returns null for a null outURI, so this guard is what keeps
                // a null intent from being started.
                if (intent != null) {
                    act.startActivityForResult(intent, catchID);
                    succ = true;
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return succ;
    }

    /**
     * Asks the system crop action to cut inURI into a square JPEG and write it to outURI. When the
     * in-app fallback runs, succ stays false even though a screen was started, so a false result
     * does not mean nothing is open.
     */
    public static boolean startCropCameraIntentForResult(
            FragmentActivity act, Uri inURI, Uri outURI, int catchID) {
        boolean succ = false;
        if (checkValidate(act)) {
            final String CAMERA_CROP_ACTION = "com.android.camera.action.CROP";
            try {
                NLog.d(TAG, "start crop image, uri:" + inURI + ", result uri:" + outURI);
                Intent intent = new Intent(CAMERA_CROP_ACTION);
                intent.setDataAndType(inURI, "image/*");
                intent.putExtra("crop", "true");
                // Equal aspect values force a square selection, and the 480 by 480 output matches
                // that shape.
                intent.putExtra("aspectX", 100);
                intent.putExtra("aspectY", 100);
                intent.putExtra("outputX", 480);
                intent.putExtra("outputY", 480);
                intent.putExtra("scale", true);
                intent.putExtra("scaleUpIfNeeded", true);
                // With return-data false the cropped bitmap is not put in the result intent; the
                // image is only available through the EXTRA_OUTPUT URI set next.
                intent.putExtra("return-data", false);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outURI);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                act.startActivityForResult(intent, catchID);
                succ = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // no system cropper available, fall back to the in-app one
                startClipImageActivityForResult(act, inURI, outURI, catchID);
            }
        }
        return succ;
    }

    /**
     * Opens the shared-storage image picker; the chosen image's URI comes back in the result under
     * catchID. Returns false only if no picker app exists.
     */
    public static boolean startAlumbIntentForResult(FragmentActivity act,
                                                    int catchID) {
        boolean succ = false;
        if (checkValidate(act)) {
            try {
                Intent intent = pickFromAlubmIntent();
                act.startActivityForResult(intent, catchID);
                succ = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return succ;
    }

    /**
     * The camera saves its full-size photo to outURI, so a null URI gives a null intent rather
     * than a request with no output location.
     */
    private static Intent pickFromCameraIntent(Uri outURI) {
        NLog.d(TAG, "pick from camera, uri " + outURI);
        Intent intent = null;
        if (outURI != null) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outURI);
        }
        return intent;
    }

    /**
     * ACTION_PICK on the external images content URI lets the user choose one existing image.
     */
    private static Intent pickFromAlubmIntent() {
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        NLog.d(TAG, "pick from alubm intent, uri " + imagesUri);
        return new Intent(Intent.ACTION_PICK, imagesUri);
    }

    public static void startMyProfileActivity(Activity act) {
        if (checkValidate(act)) {
            Intent intent = new Intent(act, MyProfile.class);
            act.startActivity(intent);
        }
    }

    public static void startMessageActivity(Activity act) {
        if (checkValidate(act)) {
            Intent intent = new Intent(act, Message.class);
            act.startActivity(intent);
        }
    }
    
    /**
     * Passes only the wrapped inner topic, not the wrapper. Request code 310 is also used by
     * startNewTopicActivity, so a caller that starts both cannot tell their results apart by code
     * alone. A null topic starts nothing.
     */
    public static void startTopicActivity(Activity act,WrappedTopic topic){
    	if(topic!=null&&checkValidate(act)){
    		Intent intent=new Intent(act,TopicActivity.class);
    		intent.putExtra("extra_data", topic.topic);
    		act.startActivityForResult(intent, 310);
    	}
    }
    
    /**
     * Unlike the WrappedTopic overload, this one has no null check on topic and starts
     * TopicActivity without expecting a result; count goes under "extra_data_0" and flag under
     * "extra_FLAG".
     */
    public static void startTopicActivity(Context ctx,Topic topic,int count,boolean flag){
    	if(checkValidate(ctx)){
    		Intent intent=new Intent(ctx,TopicActivity.class);
    		intent.putExtra("extra_data", topic);
    		intent.putExtra("extra_data_0", count);
    		intent.putExtra("extra_FLAG", flag);
    		ctx.startActivity(intent);
    	}
    }
    
    public static void startSettingActivity(Activity act){
    	if(checkValidate(act)){
    		Intent intent=new Intent(act,Setting.class);
    		act.startActivity(intent);
    	}
    }
    
    public static void startGroupInfoActivity(Activity act){
    	if(checkValidate(act)){
    		Intent intent=new Intent(act,GroupInfo.class);
    		act.startActivity(intent);
    	}
    }
    
    public static void startImageAdjustmentForResult(Activity act,Uri uri,int requestCode){
    	if(checkValidate(act)){
    		Intent intent=new Intent(act,ImageAdjustment.class);
    		intent.setData(uri);
    		act.startActivityForResult(intent, requestCode);
    	}
    }
    
    /**
     * Records an album-photo statistic, then opens the image browser on the parcelable photo list.
     * The url argument is parsed as the start index, so "3" opens the fourth photo; a non-numeric
     * string throws NumberFormatException here, before anything starts.
     */
    public static void startPhotosDetailActivity(Context ctx,ArrayList<Photo> photos,String url,boolean flag){
    	if(checkValidate(ctx)){
    		StatUtils.onOpenAblumPhoto(ctx);
    		Intent intent=new Intent(ctx,ImageBrowserActivity.class);
    		intent.putParcelableArrayListExtra(ImageBrowserActivity.PHOTOS, photos);
    		intent.putExtra(ImageBrowserActivity.IMAGE_INDEX, Integer.parseInt(url));
    		// The boolean true under "extra_data" marks this launch as coming from a Photo list,
    		// unlike the URL-list overload, which sets no such extra.
    		intent.putExtra("extra_data", true);
            intent.putExtra("extra_FLAG", flag);
    		ctx.startActivity(intent);
    	}
    }
    
    /**
     * Same browser, fed with plain image URLs instead of Photo objects; url is again parsed as the
     * starting index, so it must hold digits only.
     */
    public static void startPhotosDetailActivity(Context ctx,ArrayList<String> imageUrls,String url){
    	if(checkValidate(ctx)){
    		Intent intent=new Intent(ctx,ImageBrowserActivity.class);
    		intent.putStringArrayListExtra(ImageBrowserActivity.IMAGE_URLS, imageUrls);
    		intent.putExtra(ImageBrowserActivity.IMAGE_INDEX, Integer.parseInt(url));
    		ctx.startActivity(intent);
    	}
    }
    
    public static void startFeedActivity(Activity act){
    	if(checkValidate(act)){
    		Intent intent=new Intent(act,Feed.class);
    		// CLEAR_TOP: if a Feed instance is already in the task, the activities above it are
    		// closed and that instance is reused instead of stacking a new one.
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		act.startActivity(intent);
    	}
    }
    /**
     * Takes a Context, so it can be called from outside an activity; CLEAR_TOP unwinds back to an
     * existing Splash in the task.
     */
    public static void startSplashActivity(Context ctx){
        if(checkValidate(ctx)){
            Intent intent = new Intent(ctx, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
        }
    }
    
    public static void startModifyProfileActivity(Activity act){
    	if(checkValidate(act)){
    		Intent intent=new Intent(act,ModifyProfile.class);
    		act.startActivity(intent);
    	}
    }
    
    
    public static void startWelcomeActivity(Activity act){
    	if(checkValidate(act)){
    		Intent intent=new Intent(act,Welcome.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		act.startActivity(intent);
    	}
    }
    
    public static void startUserLoginActivity(Activity act){
    	if(checkValidate(act)){
    		Intent intent=new Intent(act,Login.class);
    		act.startActivity(intent);
    	}
    }
    
    /**
     * The Activity overload and the Context overload below send identical extras; Java picks this
     * one at compile time whenever the argument's static type is Activity.
     */
    public static void startPhotoGalleryActivity(Activity act,UserProfile user,ArrayList<Photo> photos,boolean flag){
    	if(checkValidate(act)){
    		StatUtils.onOpenAblum(act);
    		Intent intent=new Intent(act,PhotoGallery.class);
    		intent.putExtra("extra_FLAG", flag);
    		intent.putExtra("extra_data",user);
    		intent.putParcelableArrayListExtra("extra_photos", photos);
    		act.startActivity(intent);
    	}
    }
    
    public static void startPhotoGalleryActivity(Context ctx,UserProfile user,ArrayList<Photo> photos,boolean flag){
    	if(checkValidate(ctx)){
    		StatUtils.onOpenAblum(ctx);
    		Intent intent=new Intent(ctx,PhotoGallery.class);
    		intent.putExtra("extra_FLAG", flag);
    		intent.putExtra("extra_data",user);
    		intent.putParcelableArrayListExtra("extra_photos", photos);
    		ctx.startActivity(intent);
    	}
    }
    
    /**
     * Records an own-profile statistic before opening the editor.
     */
    public static void startEditMyProfileActivity(Context ctx){
    	if(checkValidate(ctx)){
    		StatUtils.onOpenMyProfile(ctx);
    		Intent intent=new Intent(ctx,EditMyProfile.class);
    		ctx.startActivity(intent);
    	}
    }
    
    /**
     * Opens ShownProfile for a group member: the user goes under "extra_data_0" and "extra_FLAG"
     * holds the string "topic".
     */
    public static void startShownUserProfileActivity(Context ctx,User user){
    	if(checkValidate(ctx)){
    		StatUtils.onOpenMemberProfile(ctx);
    		Intent intent=new Intent(ctx,ShownProfile.class);
    		intent.putExtra("extra_data_0", user);
    		intent.putExtra("extra_FLAG", "topic");
    		ctx.startActivity(intent);
    	}
    }
    
    /**
     * Opens the same screen for a neighbour, but the user goes under "extra_data" and the flag
     * string is "nei", so the two launches differ in both key and flag.
     */
    public static void startShownNeighbourProfileActivity(Activity act,WrappedNeighbours user){
    	if(checkValidate(act)){
    		StatUtils.onOpenMemberProfile(act);
    		Intent intent=new Intent(act,ShownProfile.class);
    		intent.putExtra("extra_data", user);
    		intent.putExtra("extra_FLAG", "nei");
    		act.startActivity(intent);
    	}
    }

    public static void startSendMailActivity(Activity act,User user){
        if(checkValidate(act)){
            Intent intent=new Intent(act,MailActivity.class);
            intent.putExtra("extra_data", user);
            act.startActivity(intent);
        }
    }

    public static void startNewTopicActivity(Activity act){
        if(checkValidate(act)){
            Intent intent=new Intent(act,NewTopic.class);
            // Uses request code 310, the same code as the WrappedTopic overload of
            // startTopicActivity.
            act.startActivityForResult(intent, 310);
        }
    }

    /**
     * Reuses the NewTopic screen with "extra_FLAG" true and the topic to edit, and then finishes
     * the caller, so going back from the editor does not return to the calling screen.
     */
    public static void startEditTopicActivity(Activity act,Topic topic){
        if(checkValidate(act)){
            Intent intent=new Intent(act,NewTopic.class);
            intent.putExtra("extra_FLAG", true);
            intent.putExtra("extra_data", topic);
            act.startActivity(intent);
            act.finish();
        }
    }

    public static void startReplyTopicActivity(Activity act,Topic topic){
        if(checkValidate(act)){
            Intent intent=new Intent(act,ReplyTopic.class);
            // Flag false with a topic under "extra_data" sets up a reply to the topic itself;
            // startReplyTopicCommentActivity sends true with a comment instead.
            intent.putExtra("extra_FLAG", false);
            intent.putExtra("extra_data", topic);
            act.startActivity(intent);
        }
    }

    /**
     * Flag true; the comment goes under "extra_data_1" and the id string under "extra_data_0", a
     * different key layout from the topic reply.
     */
    public static void startReplyTopicCommentActivity(Context ctx,Comment comment,String id){
        if(checkValidate(ctx)){
            Intent intent=new Intent(ctx,ReplyTopic.class);
            intent.putExtra("extra_FLAG", true);
            intent.putExtra("extra_data_1", comment);
            intent.putExtra("extra_data_0", id);
            ctx.startActivity(intent);
        }
    }

    /**
     * The URL travels under "extra_data" and the header text under "extra_data_1".
     */
    public static void startWebBrowserActivity(Context ctx, String url,String header){
        if(checkValidate(ctx)){
            Intent intent=new Intent(ctx, BrowserActivity.class);
            intent.putExtra("extra_data", url);
            intent.putExtra("extra_data_1", header);
            ctx.startActivity(intent);
        }

    }

    public static void startTopicImageDetailActivity(Context ctx,String url){
        if(checkValidate(ctx)){
            Intent intent=new Intent(ctx, ImageDetail.class);
            intent.putExtra("extra_data", url);
            ctx.startActivity(intent);
            
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with that manager inside
     * this app's process get the action; other apps never see it.
     */
    public static void sendFinishActivityBroadcast(Context ctx){
        if(checkValidate(ctx)){
            Intent intent = new Intent("com.talderex.highlife.action.finish");
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    /**
     * The source image is the intent's data URI and the destination URI rides as an extra; the
     * result returns under the caller's request code, which the crop fallback passes through
     * unchanged.
     */
    public static void startClipImageActivityForResult(Activity activity,Uri src,Uri dst,int code){
        if(checkValidate(activity)){
            Intent intent = new Intent(activity, ClipImage.class);
            intent.setData(src);
            intent.putExtra("extra_data",dst);
            activity.startActivityForResult(intent, code);
        }
    }


    /**
     * Only tests for null. This overload is chosen at compile time for Activity arguments, and the
     * Context overload for everything else.
     */
    private static boolean checkValidate(Activity activity){
        boolean flag = true;
        if(activity == null){
            flag = false;
        }
        return flag;
    }

    private static boolean checkValidate(Context ctx){
            boolean flag = true;
            if(ctx == null){
                flag = false;
            }
            return flag;
        }

    /**
     * There is no null check here, so activity must be non-null. The result arrives under request
     * code 0, with this app's package name passed as "authenticator". Nothing happens when no app
     * handles the action.
     */
    public static void startThirdLoginAccountChooserActivity(Activity activity){
    	Intent intent=new Intent("com.talderex.action.group.THIRDLOGIN");
    	intent.putExtra("authenticator", activity.getPackageName());
    	// Request code 0 is fixed here, so callers must match the result on 0.
    	try {
    		activity.startActivityForResult(intent, 0);
    	} catch (ActivityNotFoundException e) {
    		e.printStackTrace();
    	}
    }
    
}
