package de.elronex.luatest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches LuaActivity from the launcher intent and runs scripts through its Run button.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LuaTestBase {
    protected ActivityController<LuaActivity> controller;
    protected LuaActivity activity;

    protected LuaActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("de.elronex.luatest", LuaActivity.class.getName());
        controller = Robolectric.buildActivity(LuaActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            e.putString(key, (String) value);
        }
        e.commit();
    }

    /** Types the script into the editor, presses Run and waits until the button shows play again. */
    protected String run(String script) {
        activity.etJavaScript.setText(script);
        activity.btnRun.performClick();
        return waitForEnd();
    }

    protected boolean running() {
        return shadowOf(activity.btnRun.getDrawable()).getCreatedFromResId() != R.drawable.play_filled;
    }

    protected String waitForEnd() {
        long end = System.currentTimeMillis() + 20000;
        while (running() && System.currentTimeMillis() < end) {
            idle(10);
        }
        idle(0);
        return activity.etResult.getText().toString();
    }

    protected void idle(long sleepMs) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
