package de.elronex.luatest;

import android.app.Application;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatDelegate;

public class MyApp extends Application {
    /**
     * Holds MODE_NIGHT_NO until onCreate sets it.
     */
    private static int nightMode = AppCompatDelegate.MODE_NIGHT_NO;

    /**
     * Read once at start from the configuration, the same one that picks values-night.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The mask keeps only the night bits of uiMode; any value other than UI_MODE_NIGHT_YES
        // maps to MODE_NIGHT_NO.
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        nightMode = (uiMode == Configuration.UI_MODE_NIGHT_YES)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
    }

    public static int getNightMode() {
        return nightMode;
    }
}
