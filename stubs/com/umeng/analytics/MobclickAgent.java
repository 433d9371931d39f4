// Stand-in for com.umeng.analytics.MobclickAgent, a third-party analytics SDK that is not on a
// public registry. A no-op with only the members StatUtils calls.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /**
     * Does nothing in this stub, unlike the Umeng SDK, which records the event for its analytics
     * report.
     */
    public static void onEvent(Context context, String eventId) {
    }
}
