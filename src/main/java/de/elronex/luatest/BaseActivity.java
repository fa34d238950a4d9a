package de.elronex.luatest;

import android.app.Activity;

/**
 * Counts the started activities of the app, so an activity can tell whether its start brought the
 * app to the foreground and whether its stop sent the app to the background.
 */
public class BaseActivity extends Activity {
    private static int startedActivities = 0;
    private boolean cameToForeGround;
    private boolean wentToBackground;

    @Override
    protected void onStart() {
        super.onStart();
        cameToForeGround = (startedActivities == 0);
        startedActivities++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (startedActivities > 0) {
            startedActivities--;
        }
        wentToBackground = (startedActivities == 0);
    }

    protected boolean cameToForeGround() {
        return cameToForeGround;
    }

    protected boolean wentToBackground() {
        return wentToBackground;
    }
}
