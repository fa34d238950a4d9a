/*
 * Lists the files in the script storage folder whose names match the script extension pattern.
 * Recently picked names come first, in recent-list order, and the rest follow alphabetically.
 * Typing in the filter box filters the adapter. A tap records the name as recent and finishes with
 * it as the JS_FILE_SELECT extra. A long press asks before deleting the file. RecentFileList is
 * created with the RECENT_FILES limit and is updated on a pick and on a successful delete.
 */
package de.elronex.luatest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import de.elronex.luatest.adapter.FileListAdapter;
import de.elronex.luatest.helper.RecentFileList;
import de.elronex.luatest.helper.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the saved scripts, recently opened ones first, and returns the picked name.
 */
public class JsFileListActivity extends Activity {
    private static final int RECENT_FILES = 10;
    private FileListAdapter adapter;
    private RecentFileList recentFileList;

    /**
     * Appends to the given list without clearing it; subfolders are skipped. If listFiles returns
     * null, for example when the folder is missing, nothing is added.
     */
    public static void getSdCardLayouts(Context context, List<String> fileNames) {
        File[] files = new File(Util.getScriptStoragePath(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().matches(Util.SCRIPT_EXTENSION_REGEXP)) {
                    fileNames.add(file.getName());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_list);
        recentFileList = new RecentFileList(this, RECENT_FILES);

        List<String> found = new ArrayList<>();
        getSdCardLayouts(this, found);
        // Sorting first keeps the names left over, after the recent ones are moved out, in
        // alphabetical order.
        Collections.sort(found);
        final List<String> fileNames = new ArrayList<>();
        for (String recent : recentFileList) {
            // Only recent names whose files still exist are kept; remove returns false for any
            // other name, so it is dropped. Example: files a, b, c with recent list [b] give b, a,
            // c.
            if (found.remove(recent)) {
                fileNames.add(recent);
            }
        }
        fileNames.addAll(found);

        adapter = new FileListAdapter(this, fileNames);
        ListView listView = findViewById(R.id.fileList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String fileName = (String) adapter.getItem(position);
                // Recording the name before finishing makes the next opening of the list show it
                // first.
                recentFileList.add(fileName);
                setResult(RESULT_OK, new Intent().putExtra("JS_FILE_SELECT", fileName));
                finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                askDelete((String) adapter.getItem(position));
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        ((EditText) findViewById(R.id.edFilter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    private void askDelete(final String fileName) {
        new AlertDialog.Builder(this)
                .setMessage("Delete " + fileName + "?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list and the recent names change only if the delete succeeded; a
                        // failed delete leaves everything as it was.
                        if (new File(Util.getScriptStoragePath(JsFileListActivity.this), fileName).delete()) {
                            adapter.removeFromList(fileName);
                            adapter.notifyDataSetChanged();
                            recentFileList.remove(fileName);
                        }
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
