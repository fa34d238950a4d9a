/*
 * Tests the script editor screen with Robolectric. They cover saving and save errors, the file
 * list, clearing, the unsaved marker, the cursor buttons, and search across saved scripts. They
 * also cover the result menu actions, the share and donation intents, syntax colouring, the
 * current-line band, and restoring the editor after the activity goes to the background. Each test
 * launches the editor and drives it through its buttons and menu entries. It then checks the
 * window title, the editor and result text, and the files and preferences that were written.
 */
package de.elronex.luatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import de.elronex.luatest.helper.Util;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditorTest extends LuaTestBase {
    /**
     * Menu item IDs passed to menu(); they have to equal the IDs the editor gives those items.
     */
    private static final int ID_CLEAR_RESULT = 2;
    private static final int ID_PROFILETIME = 4;
    private static final int ID_SEARCH = 6;
    private static final int ID_COPY_TO_CLIPBOARD = 7;
    private static final int ID_SEND_LUAFILE = 9;
    private static final int ID_DONATION = 10;

    /**
     * Writes straight into the script storage folder, without going through the editor, to set up
     * files for the list and search tests.
     */
    private void write(String name, String text) throws Exception {
        Files.write(new File(Util.getScriptStoragePath(activity), name).toPath(), text.getBytes());
    }

    /**
     * Returns the dialog the click showed, or null if it showed none. Comparing with the latest
     * dialog from before the click tells a new dialog from an older one still recorded, and the
     * idle lets posted work run first.
     */
    private AlertDialog clickAndGetDialog(Runnable click) {
        android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        click.run();
        idle(0);
        return ShadowAlertDialog.getLatestAlertDialog() == before ? null : (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String title() {
        return activity.getTitle().toString();
    }

    @Test
    public void saveWritesEditorToNamedFile() throws Exception {
        launch();
        activity.etJavaScript.setText("");
        // An empty editor shows no save dialog.
        assertNull(clickAndGetDialog(() -> activity.btnSave.performClick()));

        activity.etJavaScript.setText("print(1)");
        AlertDialog dialog = clickAndGetDialog(() -> activity.btnSave.performClick());
        EditText name = dialog.findViewById(R.id.edFilename);
        // With no file loaded, the name field holds only the extension.
        assertEquals(".lua", name.getText().toString());
        name.setText("a.lua");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("print(1)", new String(Files.readAllBytes(new File(Util.getScriptStoragePath(activity), "a.lua").toPath())));
        // After a successful save, the title names the file and has no unsaved star.
        assertEquals("Lua Scripts (a.lua)", title());

        activity.etJavaScript.setText("print(2)");
        dialog = clickAndGetDialog(() -> activity.btnSave.performClick());
        ((EditText) dialog.findViewById(R.id.edFilename)).setText("nodir/b.lua");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The failure goes to the result pane, the star stays, and lastJsFile still names the last
        // file that was saved.
        assertTrue(result(), result().startsWith("save error: "));
        assertTrue(title(), title().endsWith("*"));
        assertEquals("a.lua", PreferenceManager.getDefaultSharedPreferences(activity).getString("lastJsFile", ""));
    }

    private JsFileListActivity openList() {
        activity.btnOpen.performClick();
        // The open button starts the list for a result; building the list from that same intent
        // lets the test hand its result back.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(JsFileListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(JsFileListActivity.class, intent).setup().get();
    }

    private static List<String> names(JsFileListActivity list) {
        ListView view = list.findViewById(R.id.fileList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add((String) view.getAdapter().getItem(i));
        }
        return names;
    }

    @Test
    public void openListsLuaFilesRecentFirstFiltersDeletesAndReopens() throws Exception {
        launch();
        write("b.lua", "print('b')\n");
        write("a.lua", "print('a')\n");
        write("c.lua", "print('c')\n");
        write("notes.txt", "x");
        JsFileListActivity list = openList();
        // notes.txt is left out by the extension pattern, and b.lua, written first, still comes
        // after a.lua because nothing is recent yet.
        assertEquals(List.of("a.lua", "b.lua", "c.lua"), names(list));

        ((EditText) list.findViewById(R.id.edFilter)).setText("B");
        idle(0);
        assertEquals(List.of("b.lua"), names(list));
        ListView view = list.findViewById(R.id.fileList);
        shadowOf(view).performItemClick(0);
        assertTrue(list.isFinishing());
        // Passes the list's result code and intent back to the editor, because the test builds the
        // two activities separately.
        shadowOf(activity).receiveResult(new Intent(activity, JsFileListActivity.class), shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        assertEquals("print('b')\n", activity.etJavaScript.getText().toString());
        assertEquals("Lua Scripts (b.lua)", title());

        list = openList();
        // b.lua was just picked, so it now leads, ahead of the alphabetical rest.
        assertEquals(List.of("b.lua", "a.lua", "c.lua"), names(list));
        view = list.findViewById(R.id.fileList);
        // Long press on position 1, which is a.lua, and then confirm the delete dialog.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 1, 0);
        idle(0);
        press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("b.lua", "c.lua"), names(list));
        assertFalse(new File(Util.getScriptStoragePath(activity), "a.lua").exists());

        closeActivity();
        // With the stored editor content removed, the relaunched editor comes back with b.lua's
        // text, the last file opened.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("wrkEditorContent").commit();
        launch();
        assertEquals("print('b')\n", activity.etJavaScript.getText().toString());
    }

    @Test
    public void clearResetsEditorResultTitleAndLastFile() throws Exception {
        launch();
        write("k.lua", "print('k')");
        activity.etJavaScript.setText("x");
        // Running a script fills the result pane, so the clear can be seen to empty it.
        run("print('r')");
        activity.btnClear.performClick();
        assertEquals("", activity.etJavaScript.getText().toString());
        assertEquals("", result());
        assertEquals("Lua Scripts", title());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("lastJsFile", null));
    }

    @Test
    public void typingMarksUnsavedAndExampleAsksFirst() {
        launch();
        activity.etJavaScript.setText("");
        // An edit made after the editor has loaded adds the star to the title.
        activity.etJavaScript.append("x");
        assertTrue(title().endsWith("*"));
        // With unsaved text, picking an example asks first and leaves the editor unchanged until
        // the question is answered.
        AlertDialog dialog = clickAndGetDialog(() -> menu(R.raw.cjson_example));
        assertEquals("Script not saved. Proceed anyway?", shadowOf(dialog).getMessage().toString());
        assertEquals("x", activity.etJavaScript.getText().toString());
    }

    @Test
    public void cursorButtonsMoveToStartAndEnd() {
        // The cursor buttons are visible only with this preference on.
        setPref("show_cursor", true);
        launch();
        assertEquals(View.VISIBLE, activity.btnUp.getVisibility());
        activity.etJavaScript.setText("line1\nline2");
        activity.btnDown.performClick();
        // 11 is the length of "line1\nline2" (five, one newline, five), so the down button moves
        // to the very end.
        assertEquals(11, activity.etJavaScript.getSelectionStart());
        activity.btnUp.performClick();
        assertEquals(0, activity.etJavaScript.getSelectionStart());
    }

    private void search(String text, boolean matchCase) {
        AlertDialog dialog = clickAndGetDialog(() -> menu(ID_SEARCH));
        ((EditText) dialog.findViewById(R.id.edSearch)).setText(text);
        ((CheckBox) dialog.findViewById(R.id.cbMatchCase)).setChecked(matchCase);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void searchListsMatchingLinesPerFile() throws Exception {
        launch();
        write("s1.lua", "print('Word')\nlocal x = '<tag> word'\n");
        write("s2.lua", "nothing here\n");
        // With matchCase off, both lines of s1.lua match. s2.lua has no match and gets no header.
        // Lines are numbered from #0, and the line with angle brackets comes through as plain
        // text.
        search("word", false);
        // The search output is polled for; waiting for the last expected line avoids reading a
        // half-filled result.
        waitFor(() -> result().contains("<tag>"));
        assertEquals("-------- s1.lua --------\n#0 print('Word')\n#1 local x = '<tag> word'\n", result());
        // The file header, which starts at offset 0, is set in bold.
        StyleSpan[] bold = ((Spanned) activity.etResult.getText()).getSpans(0, 5, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());

        search("Word", true);
        waitFor(() -> result().contains("#0"));
        // The extra idle gives any late output time to appear, so the exact check below would see
        // a wrongly listed second line.
        idle(100);
        // The case-sensitive "Word" matches only line #0.
        assertEquals("-------- s1.lua --------\n#0 print('Word')\n", result());
    }

    @Test
    public void resultMenuCopiesClearsAndTimesRuns() {
        launch();
        run("print('copy me')");
        // The copied text includes the newline that print adds.
        menu(ID_COPY_TO_CLIPBOARD);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(ID_CLEAR_RESULT);
        assertEquals("", result());
        // Turns run timing on; the next run shows its duration as a toast such as "12.5 ms", and
        // the pattern also allows a comma as the decimal separator.
        menu(ID_PROFILETIME);
        run("print(1)");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("[0-9.,]+ ms"));
    }

    @Test
    public void sendFileAndDonationStartIntents() throws Exception {
        launch();
        activity.etJavaScript.setText("print(1)");
        AlertDialog dialog = clickAndGetDialog(() -> activity.btnSave.performClick());
        ((EditText) dialog.findViewById(R.id.edFilename)).setText("send.lua");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        menu(ID_SEND_LUAFILE);
        // The started intent carries the mail intent as EXTRA_INTENT, as a chooser does, and its
        // stream URI points at the saved file under the scripts path.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://de.elronex.luatest/scripts/send.lua", uris.get(0).toString());

        // After clearing, the file name is only the bare extension, so sharing reports that it
        // cannot find ".lua".
        activity.btnClear.performClick();
        menu(ID_SEND_LUAFILE);
        assertEquals("Could not find file .lua", ShadowToast.getTextOfLatestToast());

        menu(ID_DONATION);
        Intent donation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donation.getAction());
        assertEquals("https://donate.example/luatest", donation.getDataString());
    }

    private ForegroundColorSpan[] typeAndHighlight(String text) {
        activity.etJavaScript.setText(text);
        // Two seconds of main looper time lets delayed highlighting run before the spans are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity.etJavaScript.getText().getSpans(0, text.length(), ForegroundColorSpan.class);
    }

    @Test
    public void syntaxHighlightColoursKeywords() {
        launch();
        ForegroundColorSpan[] spans = typeAndHighlight("local x = 1");
        Spanned text = activity.etJavaScript.getText();
        boolean keyword = false;
        for (ForegroundColorSpan span : spans) {
            // Looks for the span that covers the keyword "local", offsets 0 to 5, and checks its
            // colour.
            if (text.getSpanStart(span) == 0 && text.getSpanEnd(span) == 5) {
                keyword = span.getForegroundColor() == Color.rgb(29, 72, 225);
            }
        }
        assertTrue(keyword);
        closeActivity();

        setPref("syntax_highlight", false);
        launch();
        // With syntax_highlight off, no colour spans are added at all.
        assertEquals(0, typeAndHighlight("local x = 1").length);
    }

    private List<Rect> drawnRects() {
        List<Rect> rects = new ArrayList<>();
        // A canvas that only records drawRect(Rect, Paint) calls; the band is drawn through that
        // overload, so each recorded rectangle is one band.
        activity.etJavaScript.draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(Rect r, Paint paint) {
                rects.add(new Rect(r));
            }
        });
        return rects;
    }

    @Test
    public void currentLineBandFollowsCursor() {
        launch();
        activity.etJavaScript.setText("a\nb\nc");
        // Offset 3 falls on line index 1: "a" is 0, its newline 1, "b" 2 and the next newline 3.
        activity.etJavaScript.setSelection(3);
        // Laying the view out at 800 by 800 gives it a Layout, without which onDraw draws no band.
        activity.etJavaScript.layout(0, 0, 800, 800);
        Rect line = new Rect();
        activity.etJavaScript.getLineBounds(1, line);
        List<Rect> rects = drawnRects();
        assertEquals(1, rects.size());
        // Only top and bottom are compared, because the band's left and right are widened beyond
        // the line bounds.
        assertEquals(line.top, rects.get(0).top);
        assertEquals(line.bottom, rects.get(0).bottom);

        activity.etJavaScript.setEnableHighlightCurrentLine(false);
        // Once the highlight is off, the next draw has no band.
        assertEquals(0, drawnRects().size());
    }

    @Test
    public void editorStateSurvivesBackground() {
        launch();
        activity.etJavaScript.setText("unsaved text");
        // Pause and stop take the activity to the background. Clearing the text afterwards shows
        // that resuming restores the earlier copy rather than keeping the current text.
        controller.pause().stop();
        activity.etJavaScript.setText("");
        controller.restart().resume();
        assertEquals("unsaved text", activity.etJavaScript.getText().toString());
        // The star stays, and the title shows only the extension because the text was never saved
        // to a file.
        assertEquals("Lua Scripts (.lua)*", title());

        closeActivity();
        // A full close and a new launch also bring back the unsaved text.
        launch();
        assertEquals("unsaved text", activity.etJavaScript.getText().toString());
        assertEquals("Lua Scripts (.lua)*", title());
    }
}
