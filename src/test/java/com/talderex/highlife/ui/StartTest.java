/*
 * Each test reads the activity that AppRunner.launch() returns after AppRunner.server() has run.
 * With no sign-in, that activity must be Welcome showing the login string. After AppRunner.signIn,
 * it is cast straight to Feed.
 */
package com.talderex.highlife.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.talderex.highlife.AppRunner;
import com.talderex.highlife.R;
import com.talderex.highlife.ui.feed.Feed;
import com.talderex.highlife.ui.feed.chat.Chat;
import com.talderex.highlife.ui.feed.neighbour.NeighboursTimeLine;
import com.talderex.highlife.ui.feed.topic.Topics;
import com.talderex.highlife.ui.welcome.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start from its launcher: a new user reaches Welcome, a signed-in user with a complete
 * profile reaches Feed with its three tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppRunner.server();
    }

    @Test
    public void newUserSeesWelcome() throws Exception {
        Activity screen = AppRunner.launch();

        assertEquals(Welcome.class, screen.getClass());
        // The expected text comes from the app's own resources, so the check follows the active
        // string table rather than a fixed literal.
        assertTrue(AppRunner.visibleTexts(screen).contains(screen.getString(R.string.login)));
    }

    @Test
    public void signedInUserSeesFeedWithItsTabs() throws Exception {
        AppRunner.signIn("lena");

        // The cast fails the test if the launch lands anywhere but Feed.
        Feed feed = (Feed) AppRunner.launch();

        int tabs = 0;
        for (Fragment f : feed.getSupportFragmentManager().getFragments()) {
            // Counts fragments of the three tab types, so a missing or a duplicated tab moves the
            // count away from 3.
            if (f instanceof Topics || f instanceof NeighboursTimeLine || f instanceof Chat) {
                tabs++;
            }
        }
        assertEquals(3, tabs);
    }
}
