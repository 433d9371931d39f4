// Stand-in for com.talderex.amonsul.MobileStat, the maker's usage-statistics SDK (no registry
// serves it). A no-op with only the members StatUtils calls.
package com.talderex.amonsul;

import android.content.Context;

public class MobileStat {

    public static void init(Context context) {
    }

    public static void initWithInfo(Context context, long userId) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
