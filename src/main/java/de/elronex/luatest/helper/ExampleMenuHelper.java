/*
 * Fills a submenu with the bundled example scripts, one item per raw resource, titled as in the
 * table below.
 */
package de.elronex.luatest.helper;

import android.view.SubMenu;

import de.elronex.luatest.R;

import java.util.Vector;

public class ExampleMenuHelper {

    public static final int EXAMPLE_GROUP_ID = 1000;

    /**
     * Double-brace initialisation: an anonymous Vector subclass whose initializer adds the entries
     * in order, so adding an example takes one more add line here.
     */
    private Vector<ExampleEntry> exampleEntries = new Vector<ExampleEntry>() {{
        add(new ExampleEntry(R.raw.http_get_example, "HTTP GET request"));
        add(new ExampleEntry(R.raw.http_post_example, "HTTP POST request"));
        add(new ExampleEntry(R.raw.httpbin_headers_example, "HTTP header"));
        add(new ExampleEntry(R.raw.httpbin_basicauth_example, "HTTP basic auth"));
        add(new ExampleEntry(R.raw.httpbin_bearerauth_example, "HTTP bearer auth"));
        add(new ExampleEntry(R.raw.http_oauth2_example, "HTTP oauth2 gcp"));
        add(new ExampleEntry(R.raw.http_oauth2_pkce_example, "HTTP oauth2 pkce gcp"));
        add(new ExampleEntry(R.raw.http_multipart_example, "HTTP multipart/form-data"));
        add(new ExampleEntry(R.raw.mqtt_example, "MQTT sub/pub"));
        add(new ExampleEntry(R.raw.mqtts_example, "MQTTS sub/pub"));
        add(new ExampleEntry(R.raw.mqttsv5_example, "MQTTS v5 sub/pub"));
        add(new ExampleEntry(R.raw.app_input_form_example, "Input form"));
        add(new ExampleEntry(R.raw.app_specific_example, "App specific funtions"));
        add(new ExampleEntry(R.raw.sqlite_memory_example, "SQLite memory"));
        add(new ExampleEntry(R.raw.sqlite_persist_example, "SQLite persistance"));
        add(new ExampleEntry(R.raw.cjson_example, "CJSON encode/decode"));
        add(new ExampleEntry(R.raw.openai_prompt, "OpenAI prompt"));
        add(new ExampleEntry(R.raw.openai_chatbot, "OpenAI chatbot"));
        add(new ExampleEntry(R.raw.googlegemini_prompt, "Google Gemini prompt"));
        add(new ExampleEntry(R.raw.googlegemini_chatbot, "Google Gemini chatbot"));
        add(new ExampleEntry(R.raw.json_form, "JSON form designer"));
    }};

    public void addExampleSubmenu(SubMenu sub) {
        // menu order follows the list order
        int i = 0;
        for (ExampleEntry exampleEntry : exampleEntries) {
            // Each item joins group EXAMPLE_GROUP_ID, carries the raw resource id as its item id
            // and takes the loop index as its order. The first entry gets order 0 and the
            // twenty-first and last gets order 20.
            sub.add(EXAMPLE_GROUP_ID, exampleEntry.getResourceId(), i, exampleEntry.getTitle());
            ++i;
        }
    }
}
