package de.elronex.luatest.stubs;

import android.system.Os;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host: Robolectric's android.system.Os.setenv does nothing, so this shadow sets
 * the process environment through libc, where the native library's getenv reads it.
 */
@Implements(Os.class)
public class ShadowOs {
    interface CLibrary extends Library {
        CLibrary INSTANCE = Native.load("c", CLibrary.class);

        int setenv(String name, String value, int overwrite);
    }

    @Implementation
    public static void setenv(String name, String value, boolean overwrite) {
        CLibrary.INSTANCE.setenv(name, value, overwrite ? 1 : 0);
    }
}
