package com.talderex.highlife;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talderex.highlife.api.HighLifeApi;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.LoginUtils;
import com.talderex.highlife.utils.PreferenceUtils;
import com.talderex.model.Session;
import com.talderex.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.WeakHashMap;

/**
 * Plays the host's part for the tests and the start: launches the manifest's launcher activity
 * with the app's own Application, runs the main looper while the app's background work goes on,
 * and creates each activity the app starts, until no new one comes.
 */
public final class AppRunner {
    /**
     * follow ends once no new activity of the app's own package has started for this long.
     */
    private static final long SETTLE_MS = 2500;
    /**
     * Hard cap on follow, so a screen that keeps starting activities cannot keep the run going for
     * ever.
     */
    private static final long LIMIT_MS = 20000;
    /**
     * Maps each activity made by start to its controller. Weak keys let destroyed activities be
     * collected. close and returnResult need an activity that came from start, because any other
     * one has no entry.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS =
            new WeakHashMap<>();

    private AppRunner() {
    }

    /** The server stand-in on its default port, back at its seed; a captcha only on request. */
    public static StubServer server() throws Exception {
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        server.reset();
        StubServer.forceCaptcha = false;
        StubServer.captchaPerMinute = 0;
        StubServer.versionAnswer = null;
        StubServer.clockShiftMinutes = 0;
        // A new process has no in-process broadcast receivers; earlier tests' screens still do.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return server;
    }

    /**
     * Signs a seeded member in as the app's login does and stores the user and, as Login does,
     * the member's group role (password: name-pass).
     */
    public static void signIn(String name) throws Exception {
        // The password follows the seed's convention of name plus "-pass"; a wrong name fails here
        // with the server's ApiError.
        Session session = LoginUtils.login(name, name + "-pass");
        PreferenceUtils.saveGroupMemberRole(RuntimeEnvironment.getApplication(),
                ApiUtils.getGroupInfo().memberRole);
        // A false result means the profile step failed, so the error names the user instead of
        // letting a later screen fail unclearly.
        if (!LoginUtils.updateUserProfile(session)) {
            throw new IllegalStateException("sign-in failed: " + name);
        }
    }

    /** Starts the app from its launcher entry and returns the screen it settles on. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's launcher activity, and its component names
        // the class that start builds.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(start(intent));
    }

    /** Creates and shows the activity an intent names, as the host does. */
    public static Activity start(Intent intent) throws Exception {
        // The intent must name an explicit component whose class extends Activity; if the class is
        // not an Activity, asSubclass throws ClassCastException.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and makes the window visible, so views can
        // be found and clicked straight away.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Hands a screen the result of an activity it started for a result (another app's or its own),
     * as the host does when that one finishes: the screen is stopped, restarted, gets
     * onActivityResult and resumes; then the app runs on as in follow.
     */
    public static Activity returnResult(Activity caller, Intent started, int resultCode,
            Intent data) throws Exception {
        ActivityController<? extends Activity> controller = CONTROLLERS.get(caller);
        // The caller must be paused and stopped before it is restarted, following the lifecycle
        // order the host uses before delivering a result.
        controller.pause().stop().restart();
        shadowOf(caller).receiveResult(started, resultCode, data);
        controller.resume();
        return follow(caller);
    }

    /** Runs the app from the given screen until it starts no new activity for a while. */
    public static Activity follow(Activity current) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The loop ends at the first of two deadlines. For example, if the last new screen starts
        // 1 s in, the loop stops at about 3.5 s, 2.5 s of quiet later, well before the 20 s limit.
        long end = System.currentTimeMillis() + LIMIT_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end
                && System.currentTimeMillis() - quietSince < SETTLE_MS) {
            idle();
            // Each call takes one recorded intent. Intents for other packages or without a
            // component are taken and dropped, and only the app's own screens are created.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && app.getPackageName().equals(next.getComponent().getPackageName())) {
                current = start(next);
                // Each new screen restarts the quiet period, so a chain of redirects such as
                // splash then login is followed to its end.
                quietSince = System.currentTimeMillis();
            }
        }
        return current;
    }

    /** Plays the host's part once a screen has finished: pauses, stops and destroys it. */
    public static void close(Activity activity) {
        // The activity must have been created through start, or the map has no controller for it.
        CONTROLLERS.get(activity).pause().stop().destroy();
    }

    /** Runs the app until the condition holds (about 10 s at most). */
    public static void until(Callable<Boolean> condition) throws Exception {
        // At most 70 rounds, each sleeping 50 ms and moving the looper clock 100 ms; the condition
        // is checked again after the loop so that a final success still counts.
        for (int i = 0; i < 70 && !condition.call(); i++) {
            idle();
        }
        assertTrue("condition not reached", condition.call());
    }

    /** The intent of the screen the app started last, as the host receives it. */
    public static Intent nextIntent() {
        // Taking the intent removes it from the shadow's list, so a later follow or nextIntent
        // will not see it again.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Another member's own client, for what others do meanwhile (password: name-pass). */
    public static HighLifeApi as(String name) throws Exception {
        // The client is built on the app's context but gets its session from its own anonymous
        // login call, so it acts as that member.
        HighLifeApi api = new HighLifeApi(HighLifeApplication.getApp());
        api.setSession(api.parse(api.postAnonymous("auth/login", "username", name,
                "password", name + "-pass"), Session.class));
        return api;
    }

    /** Lets background threads run a little and then runs what they posted to the main thread. */
    public static void idle() throws InterruptedException {
        // The real sleep lets worker threads make progress; idleFor then moves the paused main
        // looper 100 ms ahead and runs all the tasks due by then.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Depth-first over the view tree: a view that is not shown skips its whole subtree, and empty
     * TextViews (Buttons and EditTexts included) add nothing.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs GraphicsMode NATIVE). */
    public static void writePng(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
