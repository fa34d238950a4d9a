/*
 * Copies a directory tree file by file and then records that in the default shared preferences
 * under SCRIPT_COPY_DONE. copyDirectory checks the arguments. copyDirectoryImpl walks one level
 * and goes back through copyDirectory for each subdirectory, and copySingleFile copies one regular
 * file through file channels. Problems are reported to the ILogMessageCallback rather than thrown.
 */
package de.elronex.luatest.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CopyUtil {

    public static final String SCRIPT_COPY_DONE = "script_copy_done";

    public static void copyDirectory(ILogMessageCallback logMessage, Context myContext, File sourceDir, File destDir) {

        // The destination is created before the source is checked, so it exists even when the call
        // then stops with an error.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        if (!sourceDir.exists()) {
            logMessage.error("sourceDir does not exist");
            return;
        }

        if (sourceDir.isFile() || destDir.isFile()) {
            logMessage.error("Either sourceDir or destDir is not a directory");
            return;
        }

        copyDirectoryImpl(logMessage, myContext, sourceDir, destDir);

        // Subdirectories recurse through this method, so this runs at every directory level and
        // the flag is written again after each one.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SCRIPT_COPY_DONE, true);
        editor.commit();
    }

    private static void copyDirectoryImpl(ILogMessageCallback logMessage, Context myContext, File sourceDir, File destDir) {
        File childDir;
        File[] files = sourceDir.listFiles();
        // listFiles yields null when the path can't be listed; both that case and an empty
        // directory copy nothing.
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.isDirectory()) {
                    childDir = new File(destDir, f.getName());
                    logMessage.log("CREATED DIR: " + childDir.getAbsolutePath() + "\n");
                    childDir.mkdir();
                    CopyUtil.copyDirectory(logMessage, myContext, f, childDir);
                } else {
                    File toFile = new File(destDir, f.getName());
                    copySingleFile(logMessage, f, toFile);
                }
            }
        }
    }

    private static void copySingleFile(ILogMessageCallback logMessage, File sourceFile, File destFile) {
        try {
            // A file already present at the destination is left as it is and not overwritten.
            if (!destFile.exists()) {
                logMessage.log("COPY FILE: " + sourceFile.getName() + "\n");
                destFile.createNewFile();

                FileChannel source = null;
                FileChannel destination = null;
                try {
                    source = new FileInputStream(sourceFile).getChannel();
                    destination = new FileOutputStream(destFile).getChannel();
                    source.transferTo(0, source.size(), destination);
                } finally {
                    if (source != null) {
                        source.close();
                    }
                    if (destination != null) {
                        destination.close();
                    }
                }
            }

        } catch (IOException e) {
            // Any I/O failure, including one while closing, is logged, and the walk goes on with
            // the next file.
            logMessage.error(e.getLocalizedMessage());
        }
    }
}
