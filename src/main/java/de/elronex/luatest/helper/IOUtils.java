/*
 * Holds two helpers. One puts plain text on the system clipboard under the label "result". The
 * other closes a stream and swallows any IOException.
 */
package de.elronex.luatest.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    public static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("result", text));
    }

    /**
     * Accepts null and does nothing, so it can be called in a finally block on a stream that was
     * never opened.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }
}
