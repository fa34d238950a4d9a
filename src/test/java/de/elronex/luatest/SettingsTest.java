/*
 * Checks the screens and start-up behaviour around the script editor: options menu and preference
 * screen, about screen, the what's-new dialog and rating prompt driven by stored counters,
 * night-mode colours, copying scripts from the legacy storage folder, and the microphone button.
 * State is seeded with setPref or the apprater preferences before launch(), and several tests
 * launch, close and launch again to see what the second start does. Activities the main one starts
 * are taken from its shadow and built by hand with startedActivity.
 */
package de.elronex.luatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatDelegate;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import de.elronex.luatest.helper.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends LuaTestBase {
    /**
     * Item ids the tests pass to menu(), which searches the options menu and its submenu.
     */
    private static final int ID_ABOUT = 3;
    private static final int ID_PREFERENCES = 5;

    /**
     * Consumes the next started intent, checks its target class and builds that activity.
     */
    private <T extends Activity> T startedActivity(Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void preferenceScreenChangesReachRunningActivity() {
        launch();
        // The menu entry starts the preference screen once; the button below starts it again, and
        // that second instance is the one edited.
        menu(ID_PREFERENCES);
        startedActivity(LuaPreferencesActivity.class);
        activity.findViewById(R.id.btnPreferences).performClick();
        LuaPreferencesActivity prefs = startedActivity(LuaPreferencesActivity.class);

        ((EditTextPreference) prefs.findPreference("editor_size")).setText("20");
        // A preference set on the open screen must reach the running activity: 20 gives the editor
        // 20 sp converted to pixels.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics()),
                activity.etJavaScript.getTextSize(), 0.01);

        ((EditTextPreference) prefs.findPreference("openAiApiKey")).setText("key-1");
        ((EditTextPreference) prefs.findPreference("palmApiKey")).setText("key-2");
        // Both API key preferences are read by the script functions at run time and tab-joined by
        // print.
        assertEquals("key-1\tkey-2\n", run("print(getOpenAIApiKey(), getPalmApiKey())"));

        ((CheckBoxPreference) prefs.findPreference("stopScriptByUser")).setChecked(true);
        // The stop setting changed after launch, so this shows it is picked up without a restart.
        start("while true do end");
        idle(100);
        activity.btnRun.performClick();
        waitFor(() -> result().contains("script stopped by user"));
        assertTrue(result().contains("script stopped by user"));
    }

    @Test
    public void aboutShowsVersion() {
        launch();
        menu(ID_ABOUT);
        AboutScreen about = startedActivity(AboutScreen.class);
        assertEquals("Lua Scripts\nVersion 1.0", ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
    }

    /**
     * The rater keeps its own preferences file, separate from the default preferences.
     */
    private SharedPreferences rater() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    @Test
    public void whatsNewOnFirstStartOfVersionThenRater() {
        launch();
        // A fresh start shows the what's-new dialog and stores version_number 1, and the launch
        // counter stays 0 on that start.
        Dialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Whats New", shadowOf(whatsNew).getTitle().toString());
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getInt("version_number", 0));
        assertEquals(0, rater().getLong("launch_count", 0));
        closeActivity();

        launch();
        // No new dialog on the second start, so the latest is still whatsNew, and the counter now
        // counts this launch.
        assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, rater().getLong("launch_count", 0));
    }

    /**
     * Seeds version_number so no what's-new dialog appears, sets the launch count and a
     * first-launch date daysAgo back, launches once and returns the dialog that start opened, or
     * null. Example: daysAgo 10 puts the date 864,000,000 ms earlier, computed in long.
     */
    private Dialog launchWithRaterState(long launches, long daysAgo) {
        setPref("version_number", 1);
        rater().edit().putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000).commit();
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        launch();
        Dialog after = ShadowAlertDialog.getLatestAlertDialog();
        closeActivity();
        return after == before ? null : after;
    }

    @Test
    public void ratingPromptAfterThresholdRateAndNoThanks() {
        // Neither 1 launch over 10 days nor 20 launches on the first day opens the prompt; both
        // together do.
        assertEquals(null, launchWithRaterState(1, 10));
        assertEquals(null, launchWithRaterState(20, 0));
        AlertDialog dialog = (AlertDialog) launchWithRaterState(20, 10);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The rate button starts a market URI with the app's package id through the application,
        // as the activity is already closed.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=de.elronex.luatest", market.getDataString());

        // Cleared so the answer above does not affect the next check.
        rater().edit().clear().commit();
        press((AlertDialog) launchWithRaterState(20, 10), AlertDialog.BUTTON_NEGATIVE);
        // After the negative answer the same counts never show the prompt again.
        assertEquals(null, launchWithRaterState(20, 10));
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeUsesDarkColours() {
        launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, MyApp.getNightMode());
        activity.etJavaScript.setText("local x");
        // Editor spans are read only after advancing the main looper two seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ForegroundColorSpan[] spans = activity.etJavaScript.getText().getSpans(0, 5, ForegroundColorSpan.class);
        // The first span over "local" has the night-mode colour given as an ARGB int.
        assertEquals(0xffe28964, spans[0].getForegroundColor());

        // The form gets "{}" and is then cancelled, so input returns nil, while the openUrl error
        // line is checked against the night colour.
        start("openUrl('nope:x') print(input('@json@form', '{}'))");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(form.getBooleanExtra("nightMode", false));
        // A cancelled form with no data makes input() return nil.
        shadowOf(activity).receiveResult(form, Activity.RESULT_CANCELED, null);
        waitFor(() -> !running());
        assertEquals(0xffcd5c5c, activity.etResult.getText().getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());
        assertTrue(result().endsWith("nil\n"));
    }

    /**
     * One script at the top of the legacy folder and one in a subfolder, plus the
     * httpExpandedSamples1 preference, all set before launch.
     */
    private File legacyScripts() throws Exception {
        File legacy = new File(Util.getLegacyScriptStoragePath());
        new File(legacy, "sub").mkdirs();
        Files.write(new File(legacy, "a.lua").toPath(), "print('a')".getBytes());
        Files.write(new File(legacy, "sub/b.lua").toPath(), "print('b')".getBytes());
        setPref("httpExpandedSamples1", true);
        return legacy;
    }

    @Test
    public void legacyScriptsAreCopiedOnce() throws Exception {
        legacyScripts();
        // Granted before launch, so the copy runs during start-up and is reported in the result
        // pane.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        launch();
        File copied = new File(Util.getScriptStoragePath(activity), "sub/b.lua");
        assertTrue(copied.exists());
        assertTrue(new File(Util.getScriptStoragePath(activity), "a.lua").exists());
        // Each copied file is reported by its name alone, so b.lua appears without sub/.
        assertTrue(result().contains("COPY FILE: a.lua\n") && result().contains("COPY FILE: b.lua\n"));
        closeActivity();

        // The deleted copy is not restored on the next start, so copying happens only once.
        copied.delete();
        launch();
        assertFalse(copied.exists());
        assertFalse(result().contains("COPY FILE"));
    }

    @Test
    public void legacyCopyWaitsForPermission() throws Exception {
        legacyScripts();
        // Without the permission nothing is copied at start and the activity requests it instead.
        launch();
        assertFalse(new File(Util.getScriptStoragePath(activity), "a.lua").exists());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is delivered by calling the callback directly with request code 1; the copy
        // then runs, subfolder included.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(Util.getScriptStoragePath(activity), "sub/b.lua").exists());
    }

    @Test
    public void micButtonAppendsRecognisedSpeech() {
        launch();
        activity.inplaceInput.setText("say");
        activity.findViewById(R.id.micbutton).performClick();
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("hello world"));
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // The existing text "say" and the recognised "hello world" are joined by one space.
        assertEquals("say hello world", activity.inplaceInput.getText().toString());

        // checkActivities(true) makes starting an unresolved intent fail, as with speech
        // recognition here, and the activity reports that in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.micbutton).performClick();
        // the host's ActivityNotFoundException names the intent's action
        assertTrue(ShadowToast.getTextOfLatestToast().contains(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    }
}
