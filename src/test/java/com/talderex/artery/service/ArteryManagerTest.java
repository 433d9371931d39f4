/*
 * Checks ArteryManager's start and stop against broadcasts and service starts captured by
 * Robolectric, and its list of registered apps against entries saved through PreferenceUtils.
 * start sends an UNREGISTER_APP broadcast for the package, carrying a PendingIntent for
 * REGISTER_APP, and starts a REGISTER_APP service with the client's package name, api key and
 * version code. stop sends only the unregister broadcast. getRegisterApps returns the saved
 * registrations, one per package, with later saves replacing earlier ones and removals dropping
 * them.
 */
package com.talderex.artery.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import com.talderex.artery.model.AppInfo;
import com.talderex.artery.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArteryManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void startUnregistersThenRegisters() {
        // Robolectric refuses every implicit startService; the host lets a target-20 app start
        // one, so this context just records it.
        final List<Intent> started = new ArrayList<Intent>();
        // Only startService is overridden, so sendBroadcast passes to mApp, and mApp's shadow
        // records the unregister intent read below.
        ContextWrapper host = new ContextWrapper(mApp) {
            @Override
            public ComponentName startService(Intent service) {
                started.add(service);
                return null;
            }
        };
        // The three extras start copies into the register intent: the package name, the api key
        // and the version code.
        Intent intent = new Intent().putExtra("extra_package_name", "com.example.client")
                .putExtra("extra_apikey", "key-1").putExtra("extra_version_code", 201);

        ArteryManager.start(host, intent);

        // The unregister broadcast is the first one recorded, so it is sent before the service is
        // started.
        Intent unregister = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals("com.talderex.artery.action.UNREGISTER_APP", unregister.getAction());
        assertEquals("com.example.client", unregister.getStringExtra("extra_package_name"));
        // The will_intent extra carries the REGISTER_APP intent wrapped in a PendingIntent; the
        // shadow returns the saved intent for its action to be checked.
        PendingIntent will = unregister.getParcelableExtra("will_intent");
        assertEquals("com.talderex.artery.action.REGISTER_APP",
                shadowOf(will).getSavedIntent().getAction());

        // The intent passed to the overridden startService is the register request, and it carries
        // all three extras unchanged.
        Intent register = started.get(0);
        assertEquals("com.talderex.artery.action.REGISTER_APP", register.getAction());
        assertEquals("com.example.client", register.getStringExtra("extra_package_name"));
        assertEquals("key-1", register.getStringExtra("extra_apikey"));
        assertEquals(201, register.getIntExtra("extra_version_code", 0));
    }

    @Test
    public void stopUnregistersThePackage() {
        // Only the package name is passed, because stop needs no key or version.
        ArteryManager.stop(mApp, new Intent().putExtra("extra_package_name", "com.example.client"));

        Intent unregister = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals("com.talderex.artery.action.UNREGISTER_APP", unregister.getAction());
        assertEquals("com.example.client", unregister.getStringExtra("extra_package_name"));
    }

    @Test
    public void registerAppsAreTheKeptRegistrations() {
        PreferenceUtils.saveAppInfo(mApp, app("a", 1));
        PreferenceUtils.saveAppInfo(mApp, app("b", 1));
        PreferenceUtils.saveAppInfo(mApp, app("a", 2)); // registering again replaces
        PreferenceUtils.removeAppInfo(mApp, "b");

        // One entry is left: "b" was removed, and "a" keeps the version code from its last save,
        // which is 2.
        List<AppInfo> apps = ArteryManager.getRegisterApps(mApp);
        assertEquals(1, apps.size());
        assertEquals("a", apps.get(0).packageName);
        assertEquals(2, apps.get(0).versionCode);
    }

    /**
     * Builds an AppInfo with only the two fields that the registration list is compared on.
     */
    private static AppInfo app(String packageName, int versionCode) {
        AppInfo appInfo = new AppInfo();
        appInfo.packageName = packageName;
        appInfo.versionCode = versionCode;
        return appInfo;
    }
}
