/*
 * Shows the settings screen built from the preferences XML resource.
 */
package de.elronex.luatest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class LuaPreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
