package de.elronex.luatest.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class JsFileReader {
    /**
     * Appends every line to the caller's builder and returns the same text plus the line count.
     * Each line gets "\n", even the last without one. The file is looked up under
     * Util.getScriptStoragePath. Returns null when the file can't be read.
     */
    public static Tuple2<String, Integer> readFile(Context context, String filename, StringBuilder builder) {
        final String path = Util.getScriptStoragePath(context);
        final File file = new File(path, filename);

        final StringBuilder builder_no_path = new StringBuilder();
        String line;
        int lineCount = 0;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {
                builder.append(line + "\n");
                builder_no_path.append(line + "\n");
                ++lineCount;
            }
        }
        catch (IOException e) {
            return null;
        }
        finally {
            IOUtils.closeQuietly(br);
        }

        return new Tuple2<String, Integer>(builder_no_path.toString(), lineCount);
    }
}
