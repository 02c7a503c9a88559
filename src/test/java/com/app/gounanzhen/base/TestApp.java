package com.app.gounanzhen.base;

import com.facebook.soloader.SoLoader;

/**
 * Host side of the Robolectric runs: Robolectric picks this class up by name in place of App.
 * Robolectric leaves ApplicationInfo.nativeLibraryDir null, so Fresco's SoLoader.init would throw;
 * test mode lets App.onCreate initialise Fresco as written.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        // This must come before super.onCreate, which initialises Fresco and with it SoLoader.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
