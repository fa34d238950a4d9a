/*
 * Tests the examples menu. Choosing an entry puts its script into the editor, and the offline
 * examples run and print the expected output.
 */
package de.elronex.luatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExamplesTest extends LuaTestBase {

    /** Chooses the example from the menu, confirms replacing unsaved text, and runs it. */
    private String runExample(int id) {
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        menu(id);
        idle(0);
        // OK is pressed only if the menu choice showed a new dialog, as it does when the editor
        // holds unsaved text; the idle before it lets that dialog appear.
        if (ShadowAlertDialog.getLatestAlertDialog() != before) {
            press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        }
        activity.btnRun.performClick();
        // Waiting until the script has stopped means result() holds its full output.
        waitFor(() -> !running());
        return result();
    }

    @Test
    public void menuExamplePutsItsScriptIntoEditor() {
        launch();
        menu(R.raw.json_form);
        String text = activity.etJavaScript.getText().toString();
        assertTrue(text.startsWith("-- A form from JSON"));
        assertTrue(text.contains("input(\"@json@form\", cjson.encode(form))"));
    }

    @Test
    public void offlineExamplesRunAndPrint() {
        launch();
        String out = runExample(R.raw.cjson_example);
        assertTrue(out, out.contains("city: Berlin\nzip: 10115\ncoords: 52.52, 13.4\nround trip: Ada Lua true\n"));
        assertEquals("apple\t3\nbanana\t5\ncherry\t12\n", runExample(R.raw.sqlite_memory_example));
        // The persist example keeps its table across runs, so the first run ends with one row and
        // the second with two.
        assertTrue(runExample(R.raw.sqlite_persist_example).endsWith("rows: 1\n"));
        out = runExample(R.raw.sqlite_persist_example);
        assertTrue(out, out.startsWith("1\trun at ") && out.endsWith("rows: 2\n"));
    }
}
