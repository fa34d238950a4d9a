/*
 * Receives progress and error messages, such as those from the directory copy in CopyUtil.
 */
package de.elronex.luatest.helper;

public interface ILogMessageCallback {
    public void error(String msg);
    public void log(String msg);
    public void info(String title, int msg);
}
