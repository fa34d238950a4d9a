/*
 * Keeps recently used file names, newest first and capped at maxLength, in memory and in a private
 * SharedPreferences file as one comma-joined string. The constructor loads that string, and each
 * add, remove or clear rewrites it synchronously with commit.
 */
package de.elronex.luatest.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RecentFileList implements Iterable<String> {

    private final ArrayList<String> recent = new ArrayList<String>();

    private final Context context;
    // Shared Preferences
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Shared pref mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "files";
    private static final String KEY_ARRAY_LIST = "recent_file_list";

    private final int maxLength;

    public RecentFileList(Context context, int length) {
        this.context = context;
        this.maxLength = length;
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();

        readDataArrayList();
    }

    /**
     * Moves an existing entry to the front instead of duplicating it; e.g. [a,b,c] with max 3:
     * add("c") gives [c,a,b], then add("d") gives [d,c,a,b], trimmed to [d,c,a].
     */
    public void add(String entry) {
        recent.remove(entry);
        recent.add(0, entry);
        reduce();

        storeDataArrayList();
    }

    public void remove(String entry) {
        recent.remove(entry);

        storeDataArrayList();
    }

    /**
     * Drops from the tail, the oldest entries; a loaded list longer than maxLength is trimmed only
     * on the next add.
     */
    private void reduce() {
        while (recent.size() > maxLength) {
            recent.remove(recent.size() - 1);
        }
    }

    public void clear() {
        recent.clear();

        storeDataArrayList();
    }

    @Override
    public Iterator<String> iterator() {
        return Collections.unmodifiableCollection(recent).iterator();
    }

    /**
     * Returns the live internal list; changes made through it are persisted only by the next add,
     * remove or clear.
     */
    public List<String> getRecentList() {
        return recent;
    }

    /**
     * Checks only the upper bound: pos >= size gives null, while a negative pos reaches get and
     * throws.
     */
    public String getElementByIndex(int pos) {
        if (pos < recent.size()) {
            return recent.get(pos);
        }
        return null;
    }

    /**
     * Joins with commas and deletes the trailing one, e.g. [a,b] becomes "a,b," then "a,b"; an
     * empty list stores "".
     */
    private void storeDataArrayList() {
        StringBuffer sb = new StringBuffer();
        for (String file : recent) {
            sb.append(file);
            sb.append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }

        editor.putString(KEY_ARRAY_LIST, sb.toString());
        editor.commit();
    }

    private void readDataArrayList() {
        String data = pref.getString(KEY_ARRAY_LIST, null);
        // The length check matters because "".split(",") yields one empty element, which would
        // otherwise load an empty entry after clear.
        if (data != null && data.length() > 0) {
            ArrayList<String> temp = new ArrayList<String>(Arrays.asList(data.split(",")));
            for (String s : temp) {
                recent.add(s);
            }
        }
    }
}
