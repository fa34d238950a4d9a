/*
 * Hosts a script editor whose text is run by native functions from the library loaded at class
 * init, with the output, errors and search hits appended to a result view. A run starts in
 * executeJS, which sets isScriptRunning, swaps the run icon and calls runScriptFunction on a
 * worker thread; stopHourglass then resets the UI, disconnects any MQTT client and answers a
 * still-open inplace prompt with setInputFormReturn(null). Scripts, MQTT clients and the file
 * search report from other threads, so the output helpers post their view updates through
 * runOnUiThread. Script input requests arrive through onCreateDialog and are answered with
 * setInputFormReturn from an inplace panel, a plain dialog or a RunForm result. Editor state is
 * spread over jsFileName, the title's trailing asterisk and EditorSaveHelper, which onStop and
 * onStart save and restore across background transitions.
 */
package de.elronex.luatest;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.system.Os;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.elronex.luatest.helper.CopyUtil;
import de.elronex.luatest.helper.EditorSaveHelper;
import de.elronex.luatest.helper.EditorState;
import de.elronex.luatest.helper.ExampleMenuHelper;
import de.elronex.luatest.helper.HttpHelper;
import de.elronex.luatest.helper.I18nUtils;
import de.elronex.luatest.helper.ILogMessageCallback;
import de.elronex.luatest.helper.IMqttMessageCallback;
import de.elronex.luatest.helper.IOUtils;
import de.elronex.luatest.helper.JsFileReader;
import de.elronex.luatest.helper.MQTT5Publisher;
import de.elronex.luatest.helper.MQTTPublisher;
import de.elronex.luatest.helper.PrettifyHighlighter;
import de.elronex.luatest.helper.Tuple2;
import de.elronex.luatest.helper.Util;
import de.elronex.xmlui.RunForm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;

import prettify.PrettifyParser;

import syntaxhighlight.ParseResult;
import syntaxhighlight.Parser;

public class LuaActivity extends BaseActivity implements ILogMessageCallback {
	/**
	 * Options menu item ids, all in the Menu.FIRST group and matched in the onOptionsItemSelected
	 * switch. They live apart from the request codes below, so ID_DONATION and JSON_FORM_RESULT
	 * can both be 10.
	 */
	private static final int ID_SHOW_JS_SCRIPT = 1;
	private static final int ID_CLEAR_RESULT = 2;
	private static final int ID_ABOUT = 3;
	private static final int ID_PROFILETIME = 4;
	private static final int ID_PREFERENCES = 5;
	private static final int ID_SEARCH = 6;
	private static final int ID_COPY_TO_CLIPBOARD = 7;
	private static final int ID_GITHUB_SAMPLES = 8;
	private static final int ID_SEND_LUAFILE = 9;
	private static final int ID_DONATION = 10;
	/**
	 * Preference key holding the last versionCode seen by checkAndSetVersionNumber.
	 */
	private static final String VERSION_KEY = "version_number";
	/**
	 * Request codes for startActivityForResult, each dispatched by its own branch in
	 * onActivityResult.
	 */
	private static final int JS_FILE_SELECT = 0;
	private static final int JSON_FORM_RESULT = 10;
	private static final int PROMPT_FILE_SELECT = 100;
	private static final int REQUEST_CODE_SPEECH_INPUT = 11;
	/**
	 * Permission request code for RECORD_AUDIO. It is boxed, so the comparison in
	 * onRequestPermissionsResult unboxes it against the int code.
	 */
	public static final Integer RecordAudioRequestCode = 111;

	/**
	 * File name relative to the script storage path. ".lua" is what clearAction resets it to, and
	 * it prefills the save dialog.
	 */
	private String jsFileName = ".lua";
	/**
	 * Script text captured when a file is loaded and when a run starts.
	 */
	private String javaScriptCode;
	public MyEditText etJavaScript;
	public EditText inplaceInput;
	public EditText etResult;
	public ImageButton btnRun;
	public ImageButton btnSave;
	public ImageButton btnOpen;
	public ImageButton btnClear;
	public ImageButton btnUp;
	public ImageButton btnDown;
	/**
	 * Makes the Run button act as a stop button while true. Set in startHourglass and cleared
	 * inside stopHourglass's UI runnable.
	 */
	private boolean isScriptRunning = false;
	private PrettifyHighlighter prettifyHighlighter;
	private final Parser parser = new PrettifyParser();
	/**
	 * Created with the activity, which Android builds on the main thread, so the delayed highlight
	 * runnable runs on the UI thread.
	 */
	private final Handler timeoutHandler = new Handler();
	/**
	 * Both this runnable and myTextWatcher stay null when the syntax_highlight preference is off.
	 */
	private Runnable syntaxHighlightRunnable = null;
	private MyTextwatcher myTextWatcher = null;
	/**
	 * Double-tap toggle state for the editor/result split, flipped after each tap.
	 */
	private boolean visible;
	/**
	 * Toggled from the menu. When true, each run ends with a toast showing its time in
	 * milliseconds.
	 */
	private boolean profileTime;
	private EditorSaveHelper editorSaveHelper = null;

	private MQTTPublisher mqttPublisher = null;
	private MQTT5Publisher mqtt5Publisher = null;

	private TextToSpeech textToSpeech = null;
	private ExampleMenuHelper exampleMenuHelper = new ExampleMenuHelper();
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	private boolean inplaceAndHideMode = false;
	/**
	 * True while an inplace prompt waits for an answer. stopHourglass answers it with null if the
	 * run ends first.
	 */
	private boolean inplaceInputRunning= false;
	private ImageView micButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView. It enables the title-bar spinner that
		// setProgressBarIndeterminateVisibility toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
		prettifyHighlighter = new PrettifyHighlighter(LuaActivity.this);

		etResult = findViewById(R.id.etResult);
		etJavaScript = findViewById(R.id.etJavaScript);
		etJavaScript.setHorizontallyScrolling(true);

		btnRun = findViewById(R.id.btnRun);
		btnSave = findViewById(R.id.btnSave);
		btnOpen = findViewById(R.id.btnOpen);
		btnClear = findViewById(R.id.btnClear);
		btnUp = findViewById(R.id.btnUp);
		btnDown = findViewById(R.id.btnDown);
		findViewById(R.id.btnInpplaceOK).setOnClickListener(new InplaceOnOkClick());
		findViewById(R.id.btnInplaceCancel).setOnClickListener(new InplaceOnCancelClick());
		inplaceInput = findViewById(R.id.inplaceInput);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editorSaveHelper = new EditorSaveHelper(this);
		boolean expandedSamples = prefs.getBoolean("httpExpandedSamples1", false);
		// Sizes are stored as strings and parsed here. A non-numeric value throws
		// NumberFormatException out of onCreate.
		int editorSize = Integer.parseInt(prefs.getString("editor_size", "12"));
		int resultSize = Integer.parseInt(prefs.getString("result_size", "12"));
		// The stored API keys are handed to the native side at start. The listener below pushes
		// later changes.
		setOpenAIApiKey(prefs.getString("openAiApiKey", ""));
		setPalmApiKey(prefs.getString("palmApiKey", ""));

		etJavaScript.setTextSize(editorSize);
		etResult.setTextSize(resultSize);
		boolean syntaxHighlight = prefs.getBoolean("syntax_highlight", true);
		boolean highlightCurrentLine = prefs.getBoolean("highlight_current_line", true);
		boolean showCursor = prefs.getBoolean("show_cursor", false);
		boolean scriptCopyDone = prefs.getBoolean(CopyUtil.SCRIPT_COPY_DONE, false);
		// Applies the stop-mode flag and line wrap once at start. Afterwards they change only
		// through the listener.
		stopScriptByUser(prefs.getBoolean("stopScriptByUser", false));
		setLineWrap(prefs.getBoolean("line_wrap", false));

		// SharedPreferences holds registered listeners weakly, so this field keeps the listener
		// alive for the activity's lifetime.
		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if ("editor_size".equals(key) || "result_size".equals(key)) {
					int editorSize = Integer.parseInt(sharedPreferences.getString("editor_size", "12"));
					int resultSize = Integer.parseInt(sharedPreferences.getString("result_size", "12"));
					etJavaScript.setTextSize(editorSize);
					etResult.setTextSize(resultSize);
					// No branch handles line_wrap itself. A new value takes effect along with a
					// size change or on the next onCreate.
					setLineWrap(sharedPreferences.getBoolean("line_wrap", false));

				} else if ("stopScriptByUser".equals(key)) {
					stopScriptByUser(sharedPreferences.getBoolean("stopScriptByUser", false));
				} else if ("openAiApiKey".equals(key)) {
					setOpenAIApiKey(sharedPreferences.getString("openAiApiKey", ""));
				} else if ("palmApiKey".equals(key)) {
					setPalmApiKey(sharedPreferences.getString("palmApiKey", ""));

				}
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(prefListener);

		// Without show_cursor the up and down buttons keep their layout visibility.
		if (showCursor) {
			btnUp.setVisibility(View.VISIBLE);
			btnDown.setVisibility(View.VISIBLE);
		}

		// The editor starts at half the display height in pixels. For example, a 1920 px display
		// gives a 960 px editor.
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();

		LayoutParams layoutParams = etJavaScript.getLayoutParams();
		layoutParams.height = height / 2;

		// Only onDoubleTap is overridden. The touch listener below returns the detector's result,
		// so the EditText handles a touch itself only when the detector returns false.
		final GestureDetector gestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						Display display = getWindowManager().getDefaultDisplay();
						int height = display.getHeight();

						// visible starts false, so the first double tap takes the else branch and
						// keeps the split. Later taps alternate. With MATCH_PARENT the editor
						// fills the screen while the result is GONE.
						if (visible) {
							etResult.setVisibility(View.GONE);
							etJavaScript.getLayoutParams().height = LayoutParams.MATCH_PARENT;
						} else {
							etJavaScript.getLayoutParams().height = (height / 2);
							etResult.setVisibility(View.VISIBLE);
						}
						visible = !visible;
						return true;
					}
				});

		etJavaScript.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// Computed before the copy and file restore. It decides below whether
		// AppRater.app_launched is called.
		boolean versionChanged = checkAndSetVersionNumber(prefs);
		// The legacy script copy runs only when all four conditions hold. The request code ties a
		// later grant to the copy in onRequestPermissionsResult.
		if (expandedSamples
				&& Util.checkLegacyScriptDirExists()
				&& !scriptCopyDone
				&& Util.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, Util.STORAGE_PERMISSION_CODE)) {
			// Copies the legacy script directory into the app's script storage path. If the
			// permission check fails instead, onRequestPermissionsResult runs the same copy once
			// the grant arrives.
			CopyUtil.copyDirectory(this, this,  new File(Util.getLegacyScriptStoragePath()), new File(Util.getScriptStoragePath(this)));
		}

		// An empty string means no file; clearAction writes "" here. Otherwise the last opened or
		// saved file is loaded into the editor.
		String lastJsFile = prefs.getString("lastJsFile", "");
		if (lastJsFile.length() > 0) {
			readJsFile(lastJsFile);
		}
		// Highlights the loaded text once right away. After that the watcher reschedules
		// highlighting two seconds after each edit.
		if (syntaxHighlight) {
			doSyntaxWork();
			myTextWatcher = new MyTextwatcher();
			etJavaScript.addTextChangedListener(myTextWatcher);
			syntaxHighlightRunnable = new Runnable() {
				@Override
				public void run() {
					doSyntaxWork();
				}
			};
		}
		etJavaScript.setEnableHighlightCurrentLine(highlightCurrentLine);
		// The app's external files and cache directories go to the native side before any script
		// can run.
		setStoagePath(getExternalFilesDir(null).getAbsolutePath(), getExternalCacheDir().getAbsolutePath());
		// Installs a process-wide in-memory CookieManager, so java.net connections keep cookies
		// between requests.
		CookieHandler.setDefault(new CookieManager());

		// The recognised text does not go into the editor. onActivityResult appends it to
		// inplaceInput.
		micButton = findViewById(R.id.micbutton);
		micButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ContextCompat.checkSelfPermission(LuaActivity.this, Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED) {
					checkPermission();
				}

				// The recognizer is started even while the permission request is still pending.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

				// Silence and minimum-length extras are in milliseconds, so 5000 means 5 seconds.
				intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 5000); // 5 s
				intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 5000); // 5 s
				intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 5000); // 5 s
				intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 5000); // 5 s

				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak to text ...");

				try {
					startActivityForResult(intent, REQUEST_CODE_SPEECH_INPUT);
				} catch (Exception e) {
					Toast.makeText(LuaActivity.this, " " + e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// AppRater.app_launched is skipped on any launch where checkAndSetVersionNumber stored a
		// newer version and showed the what's-new dialog.
		if (!versionChanged) {
			AppRater.app_launched(LuaActivity.this);
		}
	}

	/**
	 * With wrap on, horizontal scrolling is off and the right margin is 0. With wrap off, a 25 dp
	 * margin is converted to pixels with rounding: at density 2.0 that is (int)(25*2+0.5) = 50 px.
	 */
	private void setLineWrap(boolean enabled) {
		etJavaScript.setHorizontallyScrolling(!enabled);
		int margin = enabled ? 0 : 25;
		final float scale = etJavaScript.getResources().getDisplayMetrics().density;
		int pixelRight = (int) (margin * scale + 0.5f);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) etJavaScript.getLayoutParams();
		lp.rightMargin = pixelRight;
		etJavaScript.setLayoutParams(lp);
	}
	/**
	 * Checks all-files access from Android 11 (API R) on. Older versions report true.
	 */
	private boolean hasAllFilesAccessPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return Environment.isExternalStorageManager();
		} else {
			// For older versions, we don't need this specific check
			return true;
		}
	}

	/**
	 * Sends the user to the system settings page for all-files access. The app cannot see the
	 * outcome until it checks again.
	 */
	private void permissionStorage() {
		if (!hasAllFilesAccessPermission()) {
			// Request permission
			Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		}
	}

	/**
	 * An empty grantResults means the request was interrupted, so both branches test the length
	 * before reading index 0. Only a storage grant triggers work, the legacy script copy that
	 * onCreate skipped.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission,
										   int[] grantResults) {
		// Check if the request code corresponds to the permission request for reading external storage
		if (requestCode == Util.STORAGE_PERMISSION_CODE) {
			// Check if the permission was granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted, you can now read the external storage
				Toast.makeText(this, "Permission is granted", Toast.LENGTH_SHORT).show();
				// Here you can proceed with the file copy operation
				CopyUtil.copyDirectory(this, this, new File(Util.getLegacyScriptStoragePath()), new File(Util.getScriptStoragePath(this)));
			}
		}
		// A RECORD_AUDIO grant only shows a toast. The user has to tap the mic again.
		if (requestCode == RecordAudioRequestCode
				&& grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				Toast.makeText(this, "Permission Granted",
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true only when the installed versionCode is greater than the stored one. A first
	 * install reads 0 and so shows the dialog. If the package lookup fails, versionNumber stays 0,
	 * which is never greater, so nothing is shown or stored.
	 */
	private boolean checkAndSetVersionNumber(SharedPreferences prefs) {
		int oldVersionNumber = prefs.getInt(VERSION_KEY, 0);
		int versionNumber = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionNumber = packageInfo.versionCode;
		} catch (Exception e) {}

		if (versionNumber > oldVersionNumber) {
			showWhatsNewDialog();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(VERSION_KEY, versionNumber);
			// commit writes synchronously, so the new version is stored before onCreate goes on.
			editor.commit();
			return true;
		}
		return false;
	}

	private void showWhatsNewDialog() {
		LayoutInflater li = LayoutInflater.from(LuaActivity.this);
		View promptsView = li.inflate(R.layout.dialog_whatsnew, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LuaActivity.this);
		alertDialogBuilder.setView(promptsView)
						  .setTitle("Whats New")
						  .setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Saves the editor only when the BaseActivity check reports a move to the background, not on
	 * every stop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (super.wentToBackground()) {
			// save when you go to background
			editorSaveHelper.saveEditorState(jsFileName, etJavaScript.getText().toString());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (super.cameToForeGround()) {
			// restore from background
			EditorState state = editorSaveHelper.restoreEditorState();
			// setEditorTitle drops any trailing asterisk. The marker is then set from the saved
			// flag, after setText's watcher call has already added one.
			setEditorTitle(state.getFileName());
			jsFileName = state.getFileName();
			// Empty saved content leaves the current editor text as it is.
			if (state.getContent().length() > 0) {
				etJavaScript.setText(state.getContent());
			}
			setFileChangedMarker(state.isChanged());
			// setText above ran the watcher, which set the helper's flag too
			editorSaveHelper.setEditorChanged(state.isChanged());
		}
	}

	/**
	 * Releases the text-to-speech engine if a script ever created one.
	 */
	@Override
	public void onDestroy() {
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * Below Android M the permission is granted at install time, so no request is made.
	 */
	private void checkPermission()  {
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.RECORD_AUDIO},
					RecordAudioRequestCode);
		}
	}

	/**
	 * Debounces highlighting: each edit cancels the pending run and posts a new one 2000 ms later,
	 * so typing keeps postponing it. Each edit, including programmatic setText, also marks the
	 * editor changed.
	 */
	class MyTextwatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {
			timeoutHandler.removeCallbacks(syntaxHighlightRunnable);
			timeoutHandler.postDelayed(syntaxHighlightRunnable, 2000);
			setFileChangedMarker(true);
			editorSaveHelper.setEditorChanged(true);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {}
	}

	public void doSyntaxWork() {
		try {
			String text = null;
			int start = 0;
			final int syntaxAboveThreshold = 2000;
			if (etJavaScript.getText().length() <= syntaxAboveThreshold) {
				text = etJavaScript.getText().toString();
			} else {
				int h = etJavaScript.getHeight();
				int y1 = etJavaScript.getScrollY();
				int y2 = y1 + h;

				Layout layout = etJavaScript.getLayout();
				if (layout != null) {
					int firstVisibleLineNumber = layout.getLineForVertical(y1);
					int lastVisibleLineNumber = layout.getLineForVertical(y2);

					int newLineCount = 1;
					int end = 0;
					for (int i = 0; i < ((etJavaScript.getText().length())); ++i) {
						if (etJavaScript.getEditableText().charAt(i) == '\n') {
							newLineCount++;
							if (newLineCount == firstVisibleLineNumber) {
								start = i;
							} else if (newLineCount == lastVisibleLineNumber) {
								end = i;
								break;
							}
						}
					}
					// When the last visible line is never reached, end stays 0 and the method
					// returns before the old spans are removed.
					if (end == 0) {
						return;
					}
					text = etJavaScript.getText().toString().substring(start, end);
				}
			}

			// The layout is null before the first layout pass. The text then stays null and
			// nothing is recoloured.
			if (text == null) {
				return;
			}

			// Every foreground span in the whole text is removed, not just in the region, so
			// colours outside a partial region disappear until they are visible again.
			for (ForegroundColorSpan span: etJavaScript.getText().getSpans(0, etJavaScript.getText().length(), ForegroundColorSpan.class)) {
				etJavaScript.getText().removeSpan(span);
			}

			// Only the first style key of each result picks the colour.
			final List<ParseResult> results = parser.parse("lua", text);
				for (ParseResult result : results) {
					List<String> keys = result.getStyleKeys();
					String styleKey = keys.get(0);
					final int color = prettifyHighlighter.getColor(styleKey);
					etJavaScript.getEditableText().setSpan(new ForegroundColorSpan(color),
														   start + result.getOffset(), start + result.getOffset() +
														   result.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
		} catch (Exception ex) {}
	}

	/**
	 * Lets code off the UI thread ask for highlighting by posting doSyntaxWork to the UI thread.
	 */
	public void doSyntaxWorkAsync() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					doSyntaxWork();
				} catch (Exception ex) { }
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.FIRST, ID_CLEAR_RESULT, 2, getString(R.string.clear_result));
		menu.add(Menu.FIRST, ID_ABOUT, 3, getString(R.string.about));
		menu.add(Menu.FIRST, ID_PROFILETIME, 4, getString(R.string.execution_time));
		menu.add(Menu.FIRST, ID_PREFERENCES, 5, getString(R.string.preferences));
		menu.add(Menu.FIRST, ID_SEARCH, 6, getString(R.string.search));
		menu.add(Menu.FIRST, ID_COPY_TO_CLIPBOARD, 7, getString(R.string.copy_to_clipboard));
		menu.add(Menu.FIRST, ID_SEND_LUAFILE, 9, getString(R.string.send_file));
		menu.add(Menu.FIRST, ID_DONATION, 10, getString(R.string.donation));
		// The example submenu's items come from ExampleMenuHelper under its own group id, which
		// onOptionsItemSelected checks first.
		SubMenu subMenu = menu.addSubMenu(R.string.script_examples);
		exampleMenuHelper.addExampleSubmenu(subMenu);
		return true;
	}

	/**
	 * ID_GITHUB_SAMPLES has a case here but no menu.add call above. The method always returns
	 * false after passing the item to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items in the example group are treated as samples, and their item id is passed on as a
		// raw resource id.
		if (item.getGroupId() == ExampleMenuHelper.EXAMPLE_GROUP_ID) {
			insertSample(item.getItemId());
		} else {
			switch(item.getItemId()) {
				case ID_CLEAR_RESULT:
					etResult.setText("");
					break;
				case ID_ABOUT:
					startActivity(new Intent(this, AboutScreen.class));
					break;
				case ID_PROFILETIME:
					profileTime= !profileTime;
					break;
				case ID_PREFERENCES:
					startActivity(new Intent(this, LuaPreferencesActivity.class));
					break;
				case ID_SEARCH:
					openSearchDialog();
					break;
				case ID_COPY_TO_CLIPBOARD:
					IOUtils.setClipboard(this, etResult.getText().toString());
					break;
				case ID_GITHUB_SAMPLES:
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://scripts.example/luatest-samples"));
					startActivity(browserIntent);
					break;
				case ID_DONATION:
					Intent browserIntent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/luatest"));
					startActivity(browserIntent1);
					break;
				case ID_SEND_LUAFILE:
					// Sends the editor's file as stored on disk, so unsaved edits are not
					// included. A name that was never saved, like ".lua", usually shows the toast.
					String storagePath = Util.getScriptStoragePath(this);
					File file = new File(storagePath, jsFileName);
					if (file.exists()) {
						File[] files = { file };
						Util.sendMailAttachments(this, jsFileName, files, "");
					} else {
						Toast.makeText(this, String.format("Could not find file %s", jsFileName),
								Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
		super.onOptionsItemSelected(item);
		return false;
	}

	/**
	 * Asks for confirmation only when the editor has unsaved changes. Both paths clear first,
	 * which also resets the title, lastJsFile and jsFileName. The later setText fires the watcher,
	 * so the loaded sample shows as unsaved.
	 */
	private void insertSample(final int id) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					clearAction();
					etJavaScript.setText(Util.getStringResource(id, LuaActivity.this));
				}
			}
		};
		if (editorSaveHelper.isEditorChanged()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Script not saved. Proceed anyway?")
				   .setPositiveButton("Yes", dialogClickListener)
				   .setNegativeButton("No", dialogClickListener).show();
		} else {
			clearAction();
			etJavaScript.setText(Util.getStringResource(id, this));
		}
	}

	/**
	 * Order matters: setText fires the watcher, which adds the asterisk and sets the changed flag.
	 * setEditorTitle(null) then rewrites the title without it, and the last line clears the flag.
	 */
	private void clearAction() {
		etJavaScript.setText("");
		etResult.setText("");
		saveJsFileToPrefs("");
		setEditorTitle(null);
		jsFileName = ".lua";
		editorSaveHelper.setEditorChanged(false);
	}

	/**
	 * Dispatches clicks by view id. Ids without a case are ignored. btnRun both starts and stops a
	 * run through executeJS.
	 */
	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.btnRun:
			executeJS();
			break;
		case R.id.btnSave:
			saveToFile();
			break;
		case R.id.btnClear:
			clearAction();
			break;
		case R.id.btnOpen:
			startActivityForResult(new Intent(this, JsFileListActivity.class), JS_FILE_SELECT);
			break;
		case R.id.btnUp:
			etJavaScript.setSelection(0);
			break;
		case R.id.btnDown:
			if (etJavaScript.getText().length() > 0)
				etJavaScript.setSelection(etJavaScript.getText().length());

			break;
		case R.id.btnPreferences:
			startActivity(new Intent(this, LuaPreferencesActivity.class));
			break;
		}
	}

	/**
	 * For a picked file, the watcher is removed while loading so the load does not mark the editor
	 * changed or schedule a delayed highlight. Highlighting then runs once directly before the
	 * watcher is added back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == JS_FILE_SELECT) {
			if (data != null && resultCode == RESULT_OK) {
				String fileName = data.getStringExtra("JS_FILE_SELECT");
				if (fileName != null) {
					if(myTextWatcher != null) {
						etJavaScript.removeTextChangedListener(myTextWatcher);
					}
					readJsFile(fileName);
					if (myTextWatcher != null) {
						doSyntaxWork();
						etJavaScript.addTextChangedListener(myTextWatcher);
					}
					saveJsFileToPrefs(fileName);
				}
			}
		} else if (requestCode == PROMPT_FILE_SELECT) {
		} else if (requestCode == JSON_FORM_RESULT) {
			// A cancelled or empty form result reaches the native side as null, the same answer a
			// cancelled dialog gives.
			String result = null;
			if (data != null && resultCode == RESULT_OK) {
				result = data.getStringExtra(RunForm.JSON_FORM);
			}
			setInputFormReturn(result);
		}
		else if (requestCode ==  REQUEST_CODE_SPEECH_INPUT)
		{
			if (resultCode == RESULT_OK && data != null) {
				ArrayList<String> res = data.getStringArrayListExtra(
						RecognizerIntent.EXTRA_RESULTS);
				// Only the best recognition result is appended, after a space. requireNonNull
				// throws if the results extra is missing.
				inplaceInput.append(" " +Objects.requireNonNull(res).get(0));
			}
		}
	}

	/**
	 * apply writes in the background. A following getString in this process already sees the new
	 * value.
	 */
	private void saveJsFileToPrefs(String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastJsFile", value);
		editor.apply();
	}

	/**
	 * JsFileReader fills the builder and returns a tuple whose first element becomes the editor
	 * text. On a null tuple the name, title and text stay as they were, but the changed flag is
	 * still cleared.
	 */
	private void readJsFile(String fileName) {
		StringBuilder javaScriptCodeBuilder = new StringBuilder();
		Tuple2<String, Integer> fileTuple = JsFileReader.readFile(this, fileName, javaScriptCodeBuilder);
		if (fileTuple != null) {
			jsFileName = fileName;
			javaScriptCode = javaScriptCodeBuilder.toString();
			etJavaScript.setText(fileTuple.getFirst());
			if (fileTuple.getFirst().length() > 0) {
				// Puts the cursor at the end of a non-empty loaded text.
				etJavaScript.setSelection(etJavaScript.getText().length());
			}
			setEditorTitle(fileName);
		}
		editorSaveHelper.setEditorChanged(false);
	}

	private void setEditorTitle(String fileName) {
		if (fileName == null) {
			setTitle(getString(R.string.app_name));
		} else {
			setTitle(getString(R.string.app_name) + " (" + fileName + ")");
		}
	}

	/**
	 * Adds or removes one trailing asterisk, and repeated calls with the same value do nothing.
	 * For example, "App (a.lua)" with true becomes "App (a.lua)*", and false turns it back.
	 */
	private void setFileChangedMarker(boolean value) {
		String title = getTitle().toString();
		boolean alreadyChanged = title.endsWith("*");
		if (value && alreadyChanged) {
			return;
		} else if (!value && !alreadyChanged) {
			return;
		} else if (value) {
			setTitle(title + "*");
		} else if (alreadyChanged) {
			setTitle(title.substring(0, title.length() - 1));
		}
	}

  /**
   * With an empty editor no dialog is created, so Save does nothing. The entered name goes to
   * storeFileToDisk as an editor save.
   */
  private void saveToFile() {
    LayoutInflater li = LayoutInflater.from(LuaActivity.this);
    View promptsView = li.inflate(R.layout.filename, null);
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LuaActivity.this);
    alertDialogBuilder.setView(promptsView);
    final EditText userInput = promptsView.findViewById(R.id.edFilename);
    userInput.setText(jsFileName);
    if (etJavaScript.getText().length() > 0) {
    	alertDialogBuilder
						   .setCancelable(false)
						   .setPositiveButton("OK",
											  new DialogInterface.OnClickListener() {
												  @Override
												  public void onClick(DialogInterface dialog,int id) {
													  String filename = userInput.getText().toString();
													  storeFileToDisk(filename, false);
						   }
					})
						   .setNegativeButton("Cancel",
											  new DialogInterface.OnClickListener() {
												  @Override
												  public void onClick(DialogInterface dialog,int id) {
													  dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}

	/**
	 * The search runs on a new thread so the UI stays responsive. The spinner turned on here is
	 * turned off by searchInFiles when it finishes.
	 */
	private void openSearchDialog() {
		LayoutInflater li = LayoutInflater.from(LuaActivity.this);
		View promptsView = li.inflate(R.layout.search, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LuaActivity.this);
		alertDialogBuilder.setView(promptsView);
		final EditText userInput = promptsView.findViewById(R.id.edSearch);
		final CheckBox cbMatchCase = promptsView.findViewById(R.id.cbMatchCase);
		alertDialogBuilder.setCancelable(false)
						  .setPositiveButton("OK",
											 new DialogInterface.OnClickListener() {
												 @Override
												 public void onClick(DialogInterface dialog,int id) {
													 final String searchText = userInput.getText().toString();
													 final boolean matchCase = cbMatchCase.isChecked();
													 etResult.setText("");
													 Thread thread = new Thread() {
														 @Override
														 public void run() {
															 searchInFiles(searchText, matchCase);
														 }
													 };
					setProgressBarIndeterminateVisibility(true);
					thread.start();
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Runs off the UI thread and reaches views only through printSearchResult and runOnUiThread.
	 * Line numbers are zero-based, so a hit on the first line prints as "#0". A file header is
	 * printed once per file, before its first hit. Files that cannot be opened are skipped.
	 */
	private void searchInFiles(String searchText, boolean matchCase) {
		final List<String> fileNames = new ArrayList<>();
		JsFileListActivity.getSdCardLayouts(LuaActivity.this, fileNames);
		for (String fileName : fileNames) {
			File file = new File(Util.getScriptStoragePath(this) + fileName);
			if (file.exists()) {
				try {
					Scanner scanner = new Scanner(file);
					int lineNo = 0;
					boolean searchTitleLogged = false;
					while (scanner.hasNextLine()) {
						String lineFromFile = scanner.nextLine();
						boolean contains = false;
						if (!matchCase) {
							// Case-insensitive matching lowercases both sides with the default
							// locale.
							contains = lineFromFile.toLowerCase().contains(searchText.toLowerCase());
						} else {
							contains = lineFromFile.contains(searchText);
						}
						if (contains) {
							if (!searchTitleLogged) {
								printSearchResult("-------- " + fileName + " --------", true);
								searchTitleLogged = true;
							}
							printSearchResult("#" + lineNo + " " + lineFromFile, false);
						}
						lineNo++;
					}
					scanner.close();
				} catch (FileNotFoundException e) {}
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					setProgressBarIndeterminateVisibility(false);
				} catch (Exception e) {}
			}
		});
	}

	private void printSearchResult(final String log, final boolean fileName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// file content is plain text, so it is escaped before being rendered as HTML
					if (fileName) {
						etResult.append(Html.fromHtml("<b>" + TextUtils.htmlEncode(log) + "</b>"));
					} else {
						etResult.append(Html.fromHtml("<font color='gray'>" + TextUtils.htmlEncode(log) + "</font>"));
					}
					etResult.append("\n");
				} catch (Exception e) {}
			}
		});
	}

	/**
	 * fromJavaScript false means a save from the dialog: the name, title and changed state are
	 * updated before writing and restored to changed if the write fails. A script-initiated save
	 * (true) writes the same editor text but leaves the editor state alone. lastJsFile is updated
	 * only after a successful write.
	 */
	private void storeFileToDisk(String fileName, boolean fromJavaScript) {
		String path = Util.getScriptStoragePath(this);
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();

		if (!fromJavaScript) {
			jsFileName = fileName;
			setEditorTitle(fileName);
			setFileChangedMarker(false);
			editorSaveHelper.setEditorChanged(false);
		}
		File file = new File(path, fileName);
		try {
			// getBytes uses the platform default charset. A write failure is shown, the editor
			// stays marked as changed, and lastJsFile is left as it was.
			FileOutputStream f = new FileOutputStream(file);
			try {
				f.write(etJavaScript.getText().toString().getBytes());
			} finally {
				f.close();
			}
		} catch (IOException e) {
			errorCallback("save error: " + e.getMessage());
			if (!fromJavaScript) {
				setFileChangedMarker(true);
				editorSaveHelper.setEditorChanged(true);
			}
			return;
		}
		saveJsFileToPrefs(fileName);
	}



	/**
	 * Runs on the worker thread from executeJS. LUA_PATH_5_4 lets require find modules in the
	 * script directory, and the trailing ";;" keeps Lua's default search path. The time is taken
	 * inside the UI runnable, so it includes the posting delay; for example, 12,345,678 ns prints
	 * as "12.346 ms". Both posts go to the same main looper, so the result is appended before
	 * stopHourglass resets the UI.
	 */
	private void runScriptFunction() {
		try {
			final long startTime = System.nanoTime();

			Os.setenv("LUA_PATH_5_4", Util.getScriptStoragePath(this) + "?.lua;;", true);
			final String result = runScript2(etJavaScript.getText().toString());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						final double finishTime = (System.nanoTime() - startTime) / 1000000.0;
						if (profileTime) {
							Toast.makeText(LuaActivity.this, String.format("%.3f ms", finishTime), Toast.LENGTH_LONG).show();
						}
						doResultAppend(result);
					} catch (Exception ex) {
						Log.d("runScriptFunction", ex.getMessage());
					}
				}
			});
		} catch (Exception ex) {
			doResultAppend(ex.getMessage());
		} finally {
			stopHourglass();
		}
	}


	/**
	 * While a run is active this acts as stop: the UI is reset at once and the native side is
	 * asked to stop. Otherwise the result is cleared, the stop icon and spinner are shown, and the
	 * script runs on a new thread.
	 */
	private void executeJS() {
		if (isScriptRunning) {
			stopHourglass();
			stopScript();
		} else {
			etResult.setText("");
			javaScriptCode = etJavaScript.getText().toString();
			btnRun.setImageResource(R.drawable.stop);
			startHourglass();
			new Thread() {
				@Override
				public void run() {
					runScriptFunction();
				}
			}.start();
		}
	}

	/**
	 * Appends without a newline. doResultOutput below adds one.
	 */
	public void doResultAppend(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					etResult.append(text);
				} catch (Exception ex) {}
			}
		});
	}

	public void doResultOutput(final String text) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					etResult.append(text + "\n");
				} catch (Exception ex) {}
			}
		});
	}

	/**
	 * The ILogMessageCallback methods route messages to the result view on the UI thread.
	 */
	@Override
	public void log(final String msg) {
		logCallback(msg);
	}

	private void logCallback(final String log) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					etResult.append(log);
				} catch (Exception ex) {
					Log.d("logCallback", ex.getMessage());
				}
			}
		});
	}

	@Override
	public void error(String msg) {
		errorCallback(msg);
	}

	/**
	 * The text is HTML-escaped, so markup in an error message shows literally. Night mode uses a
	 * softer red.
	 */
	private void errorCallback(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (Util.isNightMode(LuaActivity.this)) {
						etResult.append(Html.fromHtml("<font color='#cd5c5c'>" + TextUtils.htmlEncode(error) + "</font>"));
					} else {
						etResult.append(Html.fromHtml("<font color='red'>" + TextUtils.htmlEncode(error) + "</font>"));
					}
					etResult.append("\n");
				} catch (Exception ex) {}
			}
		});
	}

	/**
	 * Unlike errorCallback, msg is rendered unescaped, so HTML tags in it take effect.
	 */
	private void printHtmlCallback(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					etResult.append(Html.fromHtml(msg));
				} catch (Exception ex) {}
			}
		});
	}

	/**
	 * Runs the request on the calling thread and returns the JSON result as text.
	 */
	private String httpRequestCallback(String line) {
		return HttpHelper.simpleRequestJson(line).toString();
	}

	private void toastCallback(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(LuaActivity.this, msg, Toast.LENGTH_LONG).show();
				} catch (Exception ex) {
					Log.d("toastCallback", ex.getMessage());
				}
			}
		});
	}

	/**
	 * Passes the current editor file name along with the attachment, while the attached file is
	 * the one named in the argument.
	 */
	private void sendFileCallback(final String fileName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(fileName);
					if (file.exists()) {
						File[] files = {file};
						Util.sendMailAttachments(LuaActivity.this, jsFileName, files, "");
					} else {
						Toast.makeText(LuaActivity.this, String.format("Could not find file %s", fileName),
									   Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					Log.d("sendFileCallback", ex.getMessage());
				}
			}
		});
	}

	/**
	 * Colours only the range just appended, from the old length to the new one. The cast works
	 * because an EditText buffer is Editable, which is Spannable.
	 */
	public static void appendColoredText(TextView tv, String text, int color) {
		int start = tv.getText().length();
		tv.append(text);
		int end = tv.getText().length();

		Spannable spannableText = (Spannable) tv.getText();
		spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
	}

	@Override
	public void info(String msg, int color) {
		infoCallback(msg, color);
	}

	private void infoCallback(final String log, final int color) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					appendColoredText(etResult, log + "\n", color);
				} catch (Exception ex) {}
			}
		});
	}

	/**
	 * Called on the UI thread from executeJS. stopHourglass undoes it from any thread by posting.
	 */
	private void startHourglass() {
		isScriptRunning = true;
		setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Runs on the UI thread and resets every run-time state: spinner, MQTT clients, run icon,
	 * inplace panel and the hidden editor. A prompt still waiting gets a null answer.
	 */
	private void stopHourglass() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					setProgressBarIndeterminateVisibility(false);
					mqttDisconnectCallback("");
					btnRun.setImageResource(R.drawable.play_filled);
					isScriptRunning = false;
					findViewById(R.id.pnlInplaceInput).setVisibility(View.GONE);
					etJavaScript.setVisibility(View.VISIBLE);
					inplaceAndHideMode = false;
					if (inplaceInputRunning) {
						setInputFormReturn(null);
						inplaceInputRunning = false;
					}
				} catch (Exception ex) {
					Log.d("stopHourglass", ex.getMessage());
				}
			}
		});
	}


	private void onCreateDialog(final String title, final String defaultText) {
		Log.d("onCreateDialog", "Start ..." + title);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					try {
						if ("@inplace".equals(title) || "@inplace@hide".equals(title)) {
							onCreateDialogInplace(title, defaultText);
						} else if ("@json@form".equals(title)) {
							onCreateDialogJsonForm(title, defaultText);
						} else {
							onCreateDialogIntern(title, defaultText).show();
						}
					} catch (Exception ex) {
						Log.d("onCreateDialog", ex.getMessage());
					}
				} else {
					Log.d("onCreateDialog", " is isFinishing");
				}
			}
		});
	}

	/**
	 * The answer comes later from InplaceOnOkClick or InplaceOnCancelClick, or from stopHourglass
	 * if the run ends first.
	 */
	protected void onCreateDialogInplace(final String title, final String defaultText) {
		if ("@inplace@hide".equals(title)){
			etJavaScript.setVisibility(View.GONE);
			inplaceAndHideMode = true;
		}
		findViewById(R.id.pnlInplaceInput).setVisibility(View.VISIBLE);
		inplaceInput.setText(defaultText);
		inplaceInput.requestFocus();
		inplaceInputRunning = true;
	}

	/**
	 * RunForm gets the form JSON and the night mode flag. Its answer returns through
	 * onActivityResult under JSON_FORM_RESULT.
	 */
	protected void onCreateDialogJsonForm(final String title, final String defaultText) {

		Intent intent = new Intent(LuaActivity.this, RunForm.class);
		intent.putExtra("jsonForm", defaultText);
		intent.putExtra("nightMode", Util.isNightMode(LuaActivity.this));
		startActivityForResult(intent, JSON_FORM_RESULT);
	}

	/**
	 * The dialog cannot be dismissed with back, so the buttons give the only answers: Ok sends the
	 * trimmed text and Cancel sends null. The cancel listener covers any programmatic cancel.
	 */
	protected Dialog onCreateDialogIntern(final String title, final String defaultValue) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(this);
		linearLayout.addView(input);
		alert.setView(linearLayout);
		alert.setCancelable(false);
		alert.setTitle(title);
		Log.d("onCreateDialogIntern", "started");
		if (defaultValue != null) {
			input.setText(defaultValue);
		}

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setInputFormReturn(null);
			}
		});

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				setInputFormReturn(value);
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				setInputFormReturn(null);
			}
		});

		return alert.create();
	}

	/**
	 * Any existing client is disconnected before a new one is created, so at most one pre-5 client
	 * exists. Its log, error and info messages go to the result view, and incoming messages reach
	 * the native side on the UI thread, with exceptions dropped.
	 */
	private void mqttConnectCallback(final String brokerUrl, final String clientId, final String username, final String password, final boolean cleanSession, final boolean useSSL, final String certificateFile) {
			if (mqttPublisher != null) {
				mqttPublisher.disconnect();
			}
			mqttPublisher = new MQTTPublisher(this, brokerUrl, clientId, username, password, cleanSession, useSSL, certificateFile, null, new ILogMessageCallback() {
				@Override
				public void log(String msg) {
					logCallback(msg);
				}

				@Override
				public void error(String msg) {
					errorCallback(msg);
				}

				@Override
				public void info(String msg, int color) {
					infoCallback(msg, color);
				}
			}, new IMqttMessageCallback() {
				@Override
				public void onMqttMessage(final String topic, final String message, String properties) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								LuaActivity.this.onMqttMessage(topic, message);
							} catch (Exception ex) {
								}
						}
					});
				}
			});
	}

	/**
	 * Same replacement rule as mqttConnectCallback for the version 5 client. Message properties
	 * are forwarded to the native side as well.
	 */
	private void mqtt5ConnectCallback(final String brokerUrl) {
		if (mqtt5Publisher != null) {
			mqtt5Publisher.disconnect();
		}
		mqtt5Publisher = new MQTT5Publisher(this, brokerUrl, null, new ILogMessageCallback() {
				@Override
				public void log(String msg) {
					logCallback(msg);
				}

				@Override
				public void error(String msg) {
					errorCallback(msg);
				}

				@Override
				public void info(String msg, int color) {
					infoCallback(msg, color);
				}
			}, new IMqttMessageCallback() {
				@Override
				public void onMqttMessage(final String topic, final String message, final String properties) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								onMqttMessage5(topic, message, properties);
							} catch (Exception ex) {
							}
						}
					});
				}
			});
	}

	/**
	 * Nulls both clients after disconnecting, so later publish and subscribe calls become no-ops
	 * until a new connect.
	 */
	private void mqttDisconnectCallback(String s) {
		if (mqttPublisher != null)
		{
			mqttPublisher.disconnect();
			mqttPublisher = null;
		}
		if (mqtt5Publisher != null)
		{
			mqtt5Publisher.disconnect();
			mqtt5Publisher = null;
		}
	}

	private void mqttPublishCallback(int qos, boolean retain, String msg, String topic) {
		if (mqttPublisher != null){
			mqttPublisher.publishMessage(topic, msg, qos, retain);
		}
	}

	private void mqtt5PublishCallback(int qos, boolean retain, String msg, String topic, String properties) {
		if (mqtt5Publisher != null){
			mqtt5Publisher.publishMessage(topic, msg, qos, retain, properties);
		}
	}

	/**
	 * Subscribes on each client that exists, so with both connected the topic is subscribed twice.
	 */
	private void mqttSubscribeCallback(int qos, String topic) {
		if (mqttPublisher != null){
			mqttPublisher.subscribeMessage(topic, qos);
		}
		if (mqtt5Publisher != null){
			mqtt5Publisher.subscribeMessage(topic, qos);
		}
	}

	/**
	 * Unsubscribing only reaches the pre-5 client.
	 */
	private void mqttUnSubscribeAllCallback(){
		if (mqttPublisher != null){
			mqttPublisher.unsubscribeAll();
		}
	}

	private void mqttUnSubscribeCallback(String topic){
		if (mqttPublisher != null){
			mqttPublisher.unsubscribe(topic);
		}
	}

	/**
	 * When no app can open the URI, an error line goes to the result view instead of throwing.
	 */
	private void intentCallback(String uri)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		if (i.resolveActivity(getPackageManager()) != null) {
			startActivity(i);
		} else {
			error("Could not resolve activity for: " + uri);
		}
	}

	/**
	 * The engine is created on the first call and that message is spoken once initialisation
	 * succeeds. If it fails, the message is dropped. Later calls go straight to ttsSpeak.
	 */
	private void ttsSpeakCallback(final String msg, final String localeString)	{
		if (textToSpeech == null)
		{
			textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS)
					{
						ttsSpeak(msg, localeString);
					}
				}
			});
		}
		else
		{
			ttsSpeak(msg, localeString);
				}
		}

	/**
	 * An unparsable locale string keeps the engine's previous language. QUEUE_ADD plays the
	 * message after anything already queued.
	 */
	private void ttsSpeak(String msg, String localeString)
	{
		if (textToSpeech != null){
			Locale targetLocale = I18nUtils.getLocaleFromString(localeString);
			if (targetLocale != null) {
				textToSpeech.setLanguage(targetLocale);
			}
			textToSpeech.speak(msg, TextToSpeech.QUEUE_ADD, null, "tts1");
		}
	}

	/**
	 * Native entry points into the library loaded below. Output and prompts come back through the
	 * callbacks and dialogs above.
	 */
	private native String runScript2(String line);
	private native void stopScriptByUser(boolean byUser);
  	private native void setStoagePath(String path, String path2);
	private native void setOpenAIApiKey(String apiKey);
	private native void setPalmApiKey(String apiKey);
	private native String stopScript();
	private native void setInputFormReturn(String res);
	private native void onMqttMessage(String topic, String msg);
	private native void onMqttMessage5(String topic, String msg, String properties);

	static {
		// Loaded when the class initialises, so the library is present before any native method is
		// called.
		System.loadLibrary("lua");
	}

	/**
	 * Sends the trimmed text as the answer. In hide mode the panel stays visible, and
	 * stopHourglass hides it when the run ends.
	 */
	private class InplaceOnOkClick implements View.OnClickListener {

			@Override
			public void onClick(View view) {
				String value = inplaceInput.getText().toString().trim();
				setInputFormReturn(value);
			inplaceInputRunning = false;
			if(!inplaceAndHideMode) {
				findViewById(R.id.pnlInplaceInput).setVisibility(View.GONE);
			}
			}
	}

	/**
	 * Always hides the panel, but leaves a hidden editor hidden until stopHourglass restores it.
	 */
	private class InplaceOnCancelClick implements View.OnClickListener {


		@Override
				public void onClick(View view) {
			setInputFormReturn(null);
			inplaceInputRunning = false;
			findViewById(R.id.pnlInplaceInput).setVisibility(View.GONE);

		}
	}
}
