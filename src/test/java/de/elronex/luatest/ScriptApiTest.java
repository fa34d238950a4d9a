/*
 * Exercises the Lua functions the activity offers to scripts: each test launches LuaActivity, runs
 * a script through the base class and checks the result pane and its spans, toasts, started
 * intents, dialogs or files in the script storage folder. Blocking calls such as input() are
 * answered from the test by waiting for the dialog, in-place panel or started form and acting on
 * it while the script waits. An in-process HTTP server on loopback serves the httpRequest test,
 * and findAll walks view trees to reach widgets that have no ids.
 */
package de.elronex.luatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.elronex.luatest.helper.Util;
import de.elronex.xmlui.RunForm;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class ScriptApiTest extends LuaTestBase {

    /**
     * A new File on each call, since the storage path is only known once launch() has set
     * activity.
     */
    private File storage() {
        return new File(Util.getScriptStoragePath(activity));
    }

    @Test
    public void printJoinsWithTabsAndPrintHtmlShowsBold() {
        launch();
        // print separates its arguments with tabs and shows nil and true as text; printHtml's
        // output follows on a new line with its tags turned into spans.
        String out = run("print('x', 2, nil, true) printHtml('<b>bold</b>')");
        assertEquals("x\t2\tnil\ttrue\nbold", out);
        // The first StyleSpan must be bold and start where "bold" starts, so only the printHtml
        // text is styled.
        StyleSpan[] spans = ((Spanned) activity.etResult.getText()).getSpans(0, out.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals("bold", out.substring(((Spanned) activity.etResult.getText()).getSpanStart(spans[0])));
    }

    @Test
    public void toastSpeakOpenUrlSendFileAndSaveEditor() throws Exception {
        launch();
        // openUrl can only start a view intent that the package manager resolves, so a fake
        // browser is registered for exactly this URL; "nope:x" stays unresolved.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://lua.example/x"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, info);
        // att.txt must exist in the storage folder before sendFile looks for it.
        Files.write(new File(storage(), "att.txt").toPath(), "data".getBytes());
        // Marks German as available in the shadow engine, so speak(..., 'de_DE') can select it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);

        String script = "toast('hi') speak('hello', 'de_DE') openUrl('https://lua.example/x') openUrl('nope:x')\n"
                + "saveEditor('saved.lua') sendFile(getStoragePath() .. '/att.txt')";
        // The editor holds the same text as the script, and saveEditor must write exactly that to
        // saved.lua.
        activity.etJavaScript.setText(script);
        // Read now and compared after saveEditor, which must leave the title unchanged.
        String title = activity.getTitle().toString();
        String out = run(script);

        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // the engine reports that it is ready, then the first text is spoken
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hello", tts.getLastSpokenText());
        assertEquals(Locale.GERMANY, tts.getCurrentLanguage());

        // The unresolved URL yields an error line in the output, coloured red.
        assertTrue(out.contains("Could not resolve activity for: nope:x"));
        ForegroundColorSpan[] red = activity.etResult.getText().getSpans(0, out.length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, red[0].getForegroundColor());

        // Drains every intent the activity started; exactly two are expected, the browser view and
        // the sendFile chooser, in either order.
        List<Intent> started = new ArrayList<>();
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            started.add(i);
        }
        assertEquals(2, started.size());
        // Picks the chooser whichever index it has; index ^ 1 below then gives the other one, e.g.
        // chooser at 1 gives 1 ^ 1 = 0.
        Intent chooser = started.get(Intent.ACTION_CHOOSER.equals(started.get(0).getAction()) ? 0 : 1);
        // The chooser wraps the share intent, whose EXTRA_STREAM list holds a content URI under
        // the "scripts" path rather than the file path.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://de.elronex.luatest/scripts/att.txt", uris.get(0).toString());
        assertEquals("https://lua.example/x", started.get(started.indexOf(chooser) ^ 1).getDataString());

        // saved.lua must hold the editor text byte for byte.
        assertEquals(script, new String(Files.readAllBytes(new File(storage(), "saved.lua").toPath())));
        assertEquals(title, activity.getTitle().toString());

        run("sendFile('/no/such/file')");
        // Idles the main looper until the missing-file toast has been shown, up to 20 s.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not find file"));
        assertEquals("Could not find file /no/such/file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inputAnswersDialogInplacePanelAndJsonForm() {
        launch();
        // The what's-new dialog shown at launch is remembered so the wait below notices the first
        // input dialog.
        android.app.Dialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        // Four input calls in a row: a dialog with default "x", the in-place panel ("@inplace"
        // prefix), a dialog the test cancels, and a JSON form started as a separate activity; each
        // blocks until answered.
        start("local cjson = require 'cjson'\n"
                + "local a = input('Name', 'x')\n"
                + "local b = input('@inplace@hide', 'y')\n"
                + "local c = input('Cancel me')\n"
                + "local f = cjson.decode(input('@json@form', [[{\"form\":{\"title\":\"F\",\"fields\":["
                + "{\"name\":\"who\",\"label\":\"Who\",\"type\":\"text\",\"required\":true},"
                + "{\"name\":\"line\",\"type\":\"divider\"},"
                + "{\"name\":\"age\",\"label\":\"Age\",\"type\":\"numeric\"},"
                + "{\"name\":\"ok\",\"label\":\"Ok\",\"type\":\"checkbox\"}]}}]]))\n"
                + "print(a, b, c, f.who, f.age == 42, f.ok, f.line)");

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != whatsNew);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's only EditText holds the default; the spaces around "Ann" check that the
        // answer comes back trimmed.
        EditText field = findAll(dialog.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("x", field.getText().toString());
        field.setText("  Ann ");
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        // While the in-place panel waits it replaces the editor, which the GONE check confirms.
        waitFor(() -> activity.findViewById(R.id.pnlInplaceInput).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.etJavaScript.getVisibility());
        assertEquals("y", activity.inplaceInput.getText().toString());
        activity.inplaceInput.setText("Bob");
        activity.findViewById(R.id.btnInpplaceOK).performClick();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        // Cancelling makes input return nil, the third printed value.
        press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

        // The form is started for a result; the test builds RunForm itself from that intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent formIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Default true makes the check fail if the extra is missing; without the night qualifier
        // it must be false.
        assertFalse(formIntent.getBooleanExtra("nightMode", true));
        ActivityController<RunForm> form = Robolectric.buildActivity(RunForm.class, formIntent).setup();
        View content = form.get().findViewById(android.R.id.content);
        List<EditText> edits = findAll(content, EditText.class);
        // The last LinearLayout holds the form's buttons; child 1 is the one clicked to submit.
        LinearLayout buttons = findAll(content, LinearLayout.class).get(findAll(content, LinearLayout.class).size() - 1);
        buttons.getChildAt(1).performClick();
        // With the required "who" field empty the form stays open and shows an alert.
        assertFalse(form.get().isFinishing());
        assertEquals("Please enter all required (*) fields",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Index 0 is Who and 1 is Age: the divider adds no EditText.
        edits.get(0).setText("Cy");
        edits.get(1).setText("42");
        findAll(content, CheckBox.class).get(0).setChecked(true);
        buttons.getChildAt(1).performClick();
        assertTrue(form.get().isFinishing());
        // The result is passed back by hand because the separately built form is not linked to the
        // activity; this resumes the blocked input().
        shadowOf(activity).receiveResult(formIntent, shadowOf(form.get()).getResultCode(), shadowOf(form.get()).getResultIntent());

        waitFor(() -> !running());
        // f.age == 42 prints true, so the numeric field arrives as a number, and f.line is nil, so
        // the divider gives no value.
        assertEquals("Ann\tBob\tnil\tCy\ttrue\ttrue\tnil\n", result());
        // The editor is shown again once the in-place panel has closed.
        assertEquals(View.VISIBLE, activity.etJavaScript.getVisibility());
    }

    @Test
    public void httpRequestReachesLocalServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes method, raw query, X-Test and Authorization headers and body, separated by
        // spaces; a missing header or query appears as null.
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + body).getBytes();
            // The length is known in advance, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        // A 404 with a 4-byte body checks that non-200 answers still return their content.
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, 4);
            exchange.getResponseBody().write("nope".getBytes());
            exchange.close();
        });
        server.start();
        try {
            launch();
            // req encodes a table as JSON for httpRequest and decodes its JSON answer;
            // math.tointeger prints the status code as 200 rather than 200.0.
            String out = run("local cjson = require 'cjson'\n"
                    + "local base = 'http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "'\n"
                    + "local function req(t) local r = cjson.decode(httpRequest(cjson.encode(t))) print(math.tointeger(r.statuscode), r.content) end\n"
                    + "req{url = base .. '/echo', queryParams = {{key = 'q', value = 'a'}}}\n"
                    + "req{url = base .. '/echo', method = 'POST', rawData = 'body', headerData = {{key = 'X-Test', value = 'h'}}}\n"
                    + "req{url = base .. '/echo', basicAuth = {username = 'u', password = 'p'}}\n"
                    + "local f = io.open(getCachePath() .. '/up.txt', 'w') f:write('filedata') f:close()\n"
                    + "req{url = base .. '/echo', method = 'POST', multiPartFormData = {{name = 'file', value = '@' .. getCachePath() .. '/up.txt'}}}\n"
                    + "req{url = base .. '/echo', method = 'POST', multiPartFormData = {{name = 'file', value = '@/no/such'}}}\n"
                    + "req{url = base .. '/missing'}");
            String[] lines = out.split("\n");
            // The first request sends only q=a, so the echo is "GET q=a null null " with a
            // trailing space for the empty body.
            assertEquals("200\tGET q=a null null ", lines[0]);
            assertEquals("200\tPOST null h null body", lines[1]);
            // basicAuth becomes an Authorization header with the Basic scheme built from u and p.
            assertEquals("200\tGET null null Basic dTpw ", lines[2]);
            // A multipart value starting with "@" uploads that file, so the echoed body carries
            // its file name and content.
            assertTrue(out.contains("name=\"file\"; filename=\"up.txt\""));
            assertTrue(out.contains("filedata"));
            // A "@" path that does not exist gives an error status and message instead of a
            // request, and the next request still runs.
            assertTrue(out.contains("-110\tlocalfile does not exists: [/no/such]\n404\tnope\n"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void requireFindsSavedModulesCjsonAndSqlite() throws Exception {
        launch();
        // Saved in the storage folder, where require finds mymod by name.
        Files.write(new File(storage(), "mymod.lua").toPath(), "return { v = 42 }".getBytes());
        String out = run("local m = require 'mymod'\n"
                + "local cjson = require 'cjson'\n"
                + "local con = require('luasql.sqlite3').sqlite3():connect(':memory:')\n"
                + "con:execute('create table t(x)') con:execute('insert into t values (7)')\n"
                + "print(m.v, cjson.encode({a = 1}), con:execute('select x from t'):fetch())");
        assertEquals("42\t{\"a\":1}\t7\n", out);
    }

    @Test
    public void runButtonStopsScriptOrEndsWaitingInput() {
        // With stopScriptByUser on, pressing Run while a script runs stops it.
        setPref("stopScriptByUser", true);
        launch();
        start("while true do end");
        // Lets the endless loop start before the second click.
        idle(200);
        activity.btnRun.performClick();
        waitFor(() -> result().contains("script stopped by user"));
        assertTrue(result().contains("script stopped by user"));
        assertFalse(running());

        // With it off, the same click does not stop the script but ends the waiting input(), which
        // then returns nil.
        setPref("stopScriptByUser", false);
        android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        start("local r = input('Wait') print('answer', r)");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        activity.btnRun.performClick();
        waitFor(() -> result().contains("answer"));
        assertEquals("answer\tnil\n", result());
        assertFalse(running());
    }

    /**
     * Depth-first with the parent before its children, so list order follows layout order; the
     * root itself counts when it matches.
     */
    static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((android.view.ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
