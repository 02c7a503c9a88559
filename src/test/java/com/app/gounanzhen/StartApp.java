package com.app.gounanzhen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command's host (not part of the test run): starts the app from its launcher activity as a
 * device would, lets it run in real time until it settles, prints each screen reached with its visible
 * texts, and writes a PNG of the last screen. Run with `mvn test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.installWeChat();
        AppHost host = new AppHost();
        host.launch();
        int seen = 0;
        String lastTexts = "";
        long settled = System.currentTimeMillis();
        long end = settled + 60000;
        // Stops after 60 s in all, or once 5 s pass with neither the screen count nor the visible
        // texts changing; every change restarts the 5 s window.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - settled < 5000) {
            host.step();
            String texts = host.screenTexts();
            if (host.screens.size() != seen || !texts.equals(lastTexts)) {
                // The screen name is printed only when the count changes; a text change on the
                // same screen prints just the texts.
                if (host.screens.size() != seen) System.out.println("SCREEN " + host.top().getClass().getSimpleName());
                System.out.println("  texts: " + texts);
                seen = host.screens.size();
                lastTexts = texts;
                settled = System.currentTimeMillis();
            }
        }
        // The output directory comes from the gounanzhen.screenshots property and defaults to
        // target/screenshots.
        File png = new File(System.getProperty("gounanzhen.screenshots", "target/screenshots"), "last_screen.png");
        AppHost.screenshot(host.top(), png);
        System.out.println("LAST SCREEN " + host.top().getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
    }
}
