/*
 * Stores the editor's working file name, its text and its unsaved-changes flag in the default
 * shared preferences, and reads them back. The changed flag lives in a field: setEditorChanged
 * updates it, saveEditorState writes whatever it holds, and restoreEditorState reloads it from
 * preferences.
 */
package de.elronex.luatest.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EditorSaveHelper {

    private static final String WRK_FILE_NAME = "wrkFileName";
    private static final String WRK_EDITOR_CONTENT = "wrkEditorContent";
    private static final String WRK_FILE_CHANGED = "wrkFileChanged";
    final Context context;
    final SharedPreferences prefs;

    boolean editorChanged;

    public EditorSaveHelper(Context context) {
        this.context = context;
        this.editorChanged = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void saveEditorState(String fileName, String editorContent) {
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(WRK_FILE_NAME, fileName);
        editor.putString(WRK_EDITOR_CONTENT, editorContent);
        // This writes the field, not a parameter, so call setEditorChanged first when the stored
        // flag should change.
        editor.putBoolean(WRK_FILE_CHANGED, editorChanged);

        editor.commit();
    }

    /**
     * With nothing saved yet, the result is file name ".lua", empty content and not changed, and
     * the field is reset to false as well.
     */
    public EditorState restoreEditorState() {
        // load selected file
        final String wrkFileName = prefs.getString(WRK_FILE_NAME, ".lua");

        // restore previous editor content
        final String content = prefs.getString(WRK_EDITOR_CONTENT, "");

        this.editorChanged = prefs.getBoolean(WRK_FILE_CHANGED, false);
        return new EditorState(wrkFileName, content, this.editorChanged);
    }

    public void setEditorChanged(boolean editorChanged) {
        this.editorChanged = editorChanged;
    }

    public boolean isEditorChanged() {
        return editorChanged;
    }

}
