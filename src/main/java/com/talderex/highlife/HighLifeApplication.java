/*
 * Holds the services the whole process shares. onCreate builds the API client, the database
 * provider, the image loader and three controllers, then loads the signed-in user and sets up the
 * session and stats. Other code reaches these through the static getApp accessor and the getters.
 * The current user is parsed with the API client's Gson from a JSON string kept in preferences,
 * and is read again only when updateCurrentUser is called.
 */
package com.talderex.highlife;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.talderex.highlife.api.HighLifeApi;
import com.talderex.highlife.controller.ArteryController;
import com.talderex.highlife.controller.ChatMessageQueueController;
import com.talderex.highlife.controller.NotificationsController;
import com.talderex.highlife.database.DatabaseProvider;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.model.Session;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import natalya.log.NLog;

public class HighLifeApplication extends Application {

    private static final String TAG = HighLifeApplication.class.getSimpleName();
    /**
     * Assigned at the start of onCreate; getApp returns null before that point.
     */
    private static HighLifeApplication mApp;

    private HighLifeApi mHighLifeApi;
    private DatabaseProvider mDatabaseProvider;
    private UserProfile mCurrentUser;
    private NotificationsController mNotificationsController;
    private ArteryController mArteryController;
    private ChatMessageQueueController mChatMessageQueueController;

    @Override
    public void onCreate() {
        super.onCreate();
        NLog.disable();
        mApp = this;

        // Must be built before parseUser runs below, because parsing uses this client's Gson.
        mHighLifeApi = new HighLifeApi(this);
        mDatabaseProvider = new DatabaseProvider(this);

        initImageLoader();
        initControllers();

        mCurrentUser = parseUser(this);
        // The upgrade runs before Session.get, so the session passed to StatUtils is read after
        // any upgrade.
        Session.upgradeFromOld(this);
        Session s = Session.get(this.getApplicationContext());
        StatUtils.init(this, s);
    }

    public static HighLifeApplication getApp() {
        return mApp;
    }

    public HighLifeApi getHighLifeApi() {
        return mHighLifeApi;
    }

    public DatabaseProvider getDatabaseProvider() {
        return mDatabaseProvider;
    }

    public UserProfile getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Call this after the stored user string changes; until then getCurrentUser keeps returning
     * the earlier parsed value.
     */
    public void updateCurrentUser() {
        mCurrentUser = parseUser(this);
    }

    private void initControllers() {
        mNotificationsController = new NotificationsController(this);
        mArteryController = new ArteryController(this);
        mChatMessageQueueController = new ChatMessageQueueController();
    }

    private void initImageLoader() {
        final int MEM_CACHE_SIZE = 25;
        final int DISC_CACHE_SIZE = 100;
        final int THREAD_NUMBER = 5;

        // The memory cache is 25 percent of available memory and the disc cache is 100 * 1024 *
        // 1024 = 104,857,600 bytes. Files are named by MD5 and tasks run first-in first-out on 5
        // threads. Images cached on disc are limited to 2048 by 2048 and saved as JPEG at quality
        // 75.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(THREAD_NUMBER)
                .memoryCacheSizePercentage(MEM_CACHE_SIZE)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .discCacheSize(DISC_CACHE_SIZE * 1024 * 1024)
                .discCacheExtraOptions(2048, 2048,
                            Bitmap.CompressFormat.JPEG, 75, null)
                .build();
        ImageLoader.getInstance().init(configuration);
    }

    private UserProfile parseUser(Context context) {
        UserProfile user = null;
        String strUser = PreferenceUtils.getCurrentUserString(context);
        // Gson returns null for a null or empty string, and malformed JSON is caught and printed,
        // so callers must expect a null user.
        try {
            user = mHighLifeApi.getGson().fromJson(strUser, UserProfile.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return user;
    }

    public NotificationsController getNotificationsController() {
        return mNotificationsController;
    }

    public ArteryController getArteryController() {
        return mArteryController;
    }

    public ChatMessageQueueController getChatMessageQueueController() {
        return mChatMessageQueueController;
    }
}
