/*
 * Static helpers for the app: runtime permission checks, locating script folders on external
 * storage, reading raw resources as bytes or text, mailing files through a chooser, checking and
 * converting number-shaped strings, and reading the night-mode setting. The methods keep no state
 * beyond constants and compiled patterns, so they can be called in any order.
 */
package de.elronex.luatest.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import de.elronex.luatest.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Util {

    /**
     * Constant request code. Android hands the code passed to ActivityCompat.requestPermissions
     * back in the activity's permission result callback, so the request can be told apart from
     * others.
     */
    public static final int STORAGE_PERMISSION_CODE = 1;

    /**
     * Meant for a whole-name match. With String.matches, "init.lua" matches, while "init.LUA" and
     * "init.lua.bak" do not, because Java regex is case-sensitive and must consume the whole name.
     */
    public static String SCRIPT_EXTENSION_REGEXP = ".*\\.lua";

    /**
     * Returns true only when the permission is already held. When it is denied, a system request
     * is started and false comes back at once. The user's answer arrives later in the activity's
     * permission result callback with permCode, so this call alone cannot report the final
     * outcome.
     */
    public static boolean checkPermission(Activity parentActivity, String permission, int permCode) {
        if (ContextCompat.checkSelfPermission(parentActivity, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(parentActivity, new String[]{permission}, permCode);
            return false;
        } else {
            Log.d("checkPerm: ", "Permission already granted");
            return true;
        }
    }

    /**
     * App-specific folder on external storage, ending in a separator so a file name can be
     * appended directly.
     */
    public static String getScriptStoragePath(Context context) {
        return (context.getExternalFilesDir(null).getAbsolutePath() + File.separator);
    }

    /**
     * Fixed luatest folder at the root of shared external storage, also ending in a slash.
     */
    public static String getLegacyScriptStoragePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/luatest/";
    }

    /**
     * Any exception while probing the path is logged and reported as false, so false covers both a
     * missing folder and a failed check.
     */
    public static boolean checkLegacyScriptDirExists() {
        boolean exists = false;

        try {
            exists = (new File(getLegacyScriptStoragePath()).exists());
        } catch (Exception e) {
            Log.d("checkLegacyDir", e.getMessage());
        }

        Log.d("checkLegacyDir:", String.valueOf(exists));
        return exists;
    }

    public static boolean isEmptyString(String s) {
        return (s == null || s.isEmpty());
    }

    /**
     * Copies the whole raw resource into memory through a 4096-byte buffer until read returns -1.
     * The finally block closes the stream even when a read throws. An unknown id makes
     * openRawResource throw before the try is entered.
     */
    static byte[] getResource(int id, Context context) throws IOException {
        Resources resources = context.getResources();
        InputStream is = resources.openRawResource(id);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static String getStringResource(int id, Context context, Charset charset) throws IOException {
        return new String(Util.getResource(id, context), charset);
    }

    /**
     * Decodes as UTF-8. A read failure yields an empty string instead of an exception, so callers
     * cannot tell a failed read from an empty resource.
     */
    public static String getStringResource(int id, Context context) {
        try {
            return new String(Util.getResource(id, context), Charset.forName("UTF-8"));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Each file becomes a content URI through FileProvider with the authority
     * "de.elronex.luatest", which must match a provider declared for the app or getUriForFile
     * throws IllegalArgumentException. FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read
     * those URIs, and the chooser lets the user pick the app.
     */
    public static void sendMailAttachments(Context c, final String subject, final File[] attachments, final String to) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });

        final ArrayList<Uri> uris = new ArrayList<>();
        for (File f : attachments) {
            uris.add(FileProvider.getUriForFile(c, "de.elronex.luatest", f));
        }

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("plain/text");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uris);
        c.startActivity(Intent.createChooser(emailIntent, "Send mail ..."));
    }

    /**
     * Both patterns must match the whole string: an optional leading minus, then digits, and for
     * the decimal form an optional fraction with at least one digit after the point. So "-12" and
     * "3.14" pass, while "+5", ".5", "5." and "1e3" fail. A null input gives false instead of
     * throwing.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("-?\\d+");
    private static final Pattern DOUBLE_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    public static boolean isIntegerPattern(String i) {
        if (i != null) {
            return INTEGER_PATTERN.matcher(i).matches();
        }
        return false;
    }

    public static boolean isDoublePattern(String d) {
        if (d != null) {
            return DOUBLE_PATTERN.matcher(d).matches();
        }
        return false;
    }

    /**
     * Returns def for null, non-numeric or out-of-range text. For example "42" gives 42, while
     * "4.2" and "3000000000" throw NumberFormatException and give def.
     */
    public static int strToIntDef(String val, int def) {
        int x = def;
        try {
            x = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            // fall back to the default value
        }
        return (x);
    }


    /**
     * True only when MyApp.getNightMode() equals MODE_NIGHT_YES. Any other mode value, such as
     * MODE_NIGHT_FOLLOW_SYSTEM, counts as day.
     */
    public static boolean isNightMode(Context context) {
        return (MyApp.getNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
    }
}
