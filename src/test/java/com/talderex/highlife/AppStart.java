package com.talderex.highlife;

import android.app.Activity;

import com.talderex.stub.push.StubPush;
import com.talderex.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): starts the server stand-in, launches the app as the host does, lets
 * it settle, prints the visible texts of the screen it reached and writes a PNG of it. Not part
 * of the test run; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer.start(18080);
        StubPush.start(RuntimeEnvironment.getApplication());
        Activity screen = AppRunner.launch();
        // The system property start.png can change the output path; without it the file is
        // target/start.png.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        AppRunner.writePng(screen, png);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        // visibleTexts skips hidden views and empty texts, so only what is on screen is printed,
        // in layout order.
        for (String text : AppRunner.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }
}
