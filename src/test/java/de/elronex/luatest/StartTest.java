/*
 * Launches the app through the base class, prints the content view tree to standard output, then
 * checks that run returns a Lua print's output and that a syntax error comes back as Lua's message
 * text.
 */
package de.elronex.luatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends LuaTestBase {

    @Test
    public void launcherStartsEditorAndRunsPrint() {
        launch();
        System.out.println("Screen of " + activity.getTitle() + ":");
        printViews(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");

        // Lua's print joins its arguments with a tab and ends with a newline, so two arguments
        // give "a\t1\n".
        assertEquals("a\t1\n", run("print(\"a\", 1)"));
        assertTrue(!running());
        assertTrue(run("x = = 1").contains("[string \"script\"]:1: unexpected symbol"));
    }

    private static void printViews(View view, String indent) {
        String id = "";
        // getResourceEntryName throws for ids with no resource entry, which leaves id empty.
        try {
            id = view.getId() != View.NO_ID ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (Resources.NotFoundException e) {
            // a view without a named id
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
        // Walks depth first, adding two spaces of indent per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
