/*
 * Describes one named file by its first and last line, and turns a line number into one counted
 * from firstLine.
 */
package de.elronex.luatest.helper;

public class JsFileHelper {
    private final String name;
    private final int firstLine;
    private final int lastLine;
    private int absoluteLineNumber;

    public JsFileHelper(String name, int first, int last) {
        this.name = name;
        this.firstLine = first;
        this.lastLine = last;
        absoluteLineNumber = 0;
    }

    public String getName() {
        return name;
    }

    public int calcRelativeLine(int line) {
        absoluteLineNumber = line - firstLine + 1;
        return absoluteLineNumber;
    }

    /**
     * Returns 0 until calcRelativeLine has been called.
     */
    public int getAbsoluteLineNumber() {
        return absoluteLineNumber;
    }

    @Override
    public String toString() {
        return String.format("LuaFile [name=%s, firstLine=%s, lastLine=%s line=%s]", name, firstLine, lastLine, absoluteLineNumber);
    }
}
