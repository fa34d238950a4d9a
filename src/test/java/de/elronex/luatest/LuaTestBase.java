package de.elronex.luatest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.view.Menu;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.fakes.RoboMenu;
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

    /** FileProvider caches its roots statically, but each test gets new storage folders. */
    @org.junit.Before
    public void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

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
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else {
            e.putString(key, (String) value);
        }
        e.commit();
    }

    /** Types the script into the editor, presses Run and waits until the button shows play again. */
    protected String run(String script) {
        start(script);
        waitFor(() -> !running());
        return result();
    }

    protected void start(String script) {
        activity.etJavaScript.setText(script);
        activity.btnRun.performClick();
    }

    protected String result() {
        return activity.etResult.getText().toString();
    }

    protected boolean running() {
        return shadowOf(activity.btnRun.getDrawable()).getCreatedFromResId() != R.drawable.play_filled;
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
        }
        idle(0);
    }

    /** Selects an item of the options menu or of its examples submenu, as a tap on it does. */
    protected void menu(int id) {
        List<Menu> menus = new ArrayList<>();
        RoboMenu main = new RoboMenu(activity) {
            @Override
            public SubMenu addSubMenu(int titleRes) {
                SubMenu sub = super.addSubMenu(titleRes);
                menus.add(sub);
                return sub;
            }
        };
        menus.add(main);
        activity.onCreateOptionsMenu(main);
        for (Menu m : menus) {
            if (m.findItem(id) != null) {
                activity.onOptionsItemSelected(m.findItem(id));
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    protected void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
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
            controller = null;
        }
    }
}
