package de.elronex.luatest.helper;

/**
 * The editor as EditorSaveHelper stored it: file name, text and the unsaved marker.
 */
public class EditorState {
    private final String fileName;
    private final String content;
    private final boolean changed;

    public EditorState(String fileName, String content, boolean changed) {
        this.fileName = fileName;
        this.content = content;
        this.changed = changed;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }

    public boolean isChanged() {
        return changed;
    }
}
