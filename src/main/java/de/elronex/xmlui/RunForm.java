/*
 * Turns a JSON form description from the launching intent into a scrollable Android form and
 * returns the filled-in values as the activity result. onCreate reads the JSON and a night-mode
 * flag and picks the theme. ShowFormData then parses the JSON into an XmlGuiForm of
 * XmlGuiFormField entries and calls DisplayForm, which creates one widget per field and stores it
 * in that field's obj. OK runs CheckForm over those widgets and, when the form is valid, returns
 * the form's JSON result under JSON_FORM; Cancel returns RESULT_CANCELED. theForm is the state
 * shared by parsing, display, validation and submission.
 */
package de.elronex.xmlui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class RunForm extends Activity
{
    /**
     * Extra key of the result intent. The input JSON is read under the different key "jsonForm".
     */
    public static final String JSON_FORM="JSON_FORM";

    /**
     * Set from the intent's "nightMode" extra, false when absent, and used only to choose the
     * theme.
     */
    private boolean nightMode;
    XmlGuiForm theForm;
    String tag = RunForm.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent myIntent = getIntent(); // gets the previously created intent
        String theJsonForm = null;

        if (myIntent != null) {
            // A missing "jsonForm" extra yields null, which makes Json.parse throw; ShowFormData
            // catches that and shows a toast.
            theJsonForm = myIntent.getStringExtra("jsonForm");
            nightMode = myIntent.getBooleanExtra("nightMode", false);
        } else {
            Log.e(tag, "No Intent?  We're not supposed to be here...");
            finish();
            return;
        }

        // stupid light/dark theme switching ..

        if (nightMode)
            setTheme(android.R.style.Theme_Material);
        else
            setTheme(android.R.style.Theme_Material_Light);

        // ShowFormData builds every view with this activity as context, so the theme must be set
        // before this call to apply to them.
        ShowFormData(theJsonForm);
    }

    /**
     * Returns false if any required field's current value is null or only whitespace, or if
     * reading any field throws. Every field is visited and logged, even after one has failed.
     * Checkbox values are "true" or "false" and never empty. Fields without a widget, such as
     * dividers, give null, so a divider marked required keeps the form invalid. Example: a
     * required text box holding "  " trims to length 0 and fails.
     */
    private boolean CheckForm()
    {
        boolean valid = true;

        String itemData;

        try {
            for (int i = 0 ; i < theForm.fields.size(); i++) {
                itemData = (String) theForm.fields.elementAt(i).getData();
                Log.i(tag, theForm.fields.elementAt(i).getName() + " is [" + itemData + "]");

                if (theForm.fields.elementAt(i).isRequired()) {
                    if ((null == itemData) || (itemData.trim().length() == 0)) {
                        valid = false;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Error in CheckForm()::" + e.getMessage());
            e.printStackTrace();
            valid = false;
        }

        return valid;
    }

    /**
     * Builds a full-width line one density-independent pixel high; density 2.75 gives (int)2.75 =
     * 2 px. The margins are raw pixels, not dp. The colour goes through Util.hex2Rgb, so it must
     * stay in #RRGGBB form.
     */
    private View addDivider(Context c)
    {
        View div = new View(c);
        float one = c.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(one * 1));
        mp.setMargins(5,10,5,10);
        div.setLayoutParams(mp);
        div.setBackgroundColor(Util.hex2Rgb("#33B5E5"));
        return (div);
    }

    /**
     * Builds the tree ScrollView, then a vertical LinearLayout with one child per field, then a
     * button row, and sets it as the content view. Each widget is stored in its field's obj so
     * getData and getJsonData can read it later. Returns false if any step throws, and in that
     * case no content view is set.
     */
    private boolean DisplayForm()
    {
        try {
            ScrollView sv = new ScrollView(this);

            LinearLayout formLayout = new LinearLayout(this);

            // A ScrollView holds a single child, so every field view goes into formLayout.
            sv.addView(formLayout);

            formLayout.setOrientation(LinearLayout.VERTICAL);
            // setFitsSystemWindows exists only from API 14, so the call is guarded.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                formLayout.setFitsSystemWindows(true);
            }

            boolean isRequired;

            // Type names must match exactly. A field of any other type gets no view, and its obj
            // stays null.
            for (int i = 0 ; i < theForm.fields.size(); i++) {
                if (theForm.fields.elementAt(i).getType().equals("text")) {
                    isRequired = theForm.fields.elementAt(i).isRequired();
                    String requiredIndicator = "";
                    // Required fields get "*" before their label, matching the hint in the error
                    // dialog. Checkboxes below get no marker.
                    if (isRequired) {
                        requiredIndicator = "*";
                    }
                    theForm.fields.elementAt(i).obj = new XmlGuiEditBox(this, requiredIndicator + theForm.fields.elementAt(i).getLabel(),
                                                                        theForm.fields.elementAt(i).getInitialValue());
                    formLayout.addView( (XmlGuiEditBox) theForm.fields.elementAt(i).obj);
                }

                if (theForm.fields.elementAt(i).getType().equals("numeric")) {
                    isRequired = theForm.fields.elementAt(i).isRequired();
                    String requiredIndicator = "";
                    if (isRequired) {
                        requiredIndicator = "*";
                    }
                    // Same edit box as "text", but makeNumeric limits the input to a signed
                    // decimal number.
                    theForm.fields.elementAt(i).obj = new XmlGuiEditBox(this, requiredIndicator + theForm.fields.elementAt(i).getLabel(),
                            theForm.fields.elementAt(i).getInitialValue());
                    ((XmlGuiEditBox) theForm.fields.elementAt(i).obj).makeNumeric();
                    formLayout.addView( (XmlGuiEditBox) theForm.fields.elementAt(i).obj);
                }

                if (theForm.fields.elementAt(i).getType().equals("choice")) {
                    isRequired = theForm.fields.elementAt(i).isRequired();
                    String requiredIndicator = "";
                    if (isRequired) {
                        requiredIndicator = "*";
                    }
                    // options is the "|"-separated list from the JSON, which XmlGuiPickOne splits
                    // into items.
                    theForm.fields.elementAt(i).obj = new XmlGuiPickOne(this, requiredIndicator + theForm.fields.elementAt(i).getLabel(),
                                                                        theForm.fields.elementAt(i).getOptions(), theForm.fields.elementAt(i).getInitialValue());
                    formLayout.addView( (XmlGuiPickOne) theForm.fields.elementAt(i).obj);
                }

                if (theForm.fields.elementAt(i).getType().equals("checkbox")) {
                    theForm.fields.elementAt(i).obj = new XmlGuiCheckBox(this, theForm.fields.elementAt(i).getLabel(),
                                                                         theForm.fields.elementAt(i).getInitialValue());
                    formLayout.addView( (XmlGuiCheckBox) theForm.fields.elementAt(i).obj );
                }

                // Dividers add a view but set no obj, so they carry no value.
                if (theForm.fields.elementAt(i).getType().equals("divider")) {
                    formLayout.addView(addDivider(this));
                }
            }

            // Button row aligned to the end edge. Cancel is added before OK, so OK sits at the far
            // end.
            LinearLayout layout = new LinearLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setGravity(Gravity.END);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(lp);

            Button btnOk = new Button(this);
            Button btnCancel = new Button(this);

            btnOk.setText("OK");
            btnCancel.setText("Cancel");

            LinearLayout.LayoutParams buttonLayoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

            buttonLayoutParams.gravity=Gravity.END;
            btnOk.setLayoutParams(buttonLayoutParams);

            // Each button gets its own params object, so the two views do not share one
            // LayoutParams instance.
            buttonLayoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

            buttonLayoutParams.gravity=Gravity.END;
            btnCancel.setLayoutParams(buttonLayoutParams);

            layout.addView(btnCancel);
            layout.addView(btnOk);
            formLayout.addView(layout);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    // Cancel returns an intent with no extras.
                    setResult(Activity.RESULT_CANCELED, i);
                    finish();
                }
            });


            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On invalid input the dialog only informs the user, and the form stays open
                    // for correction.
                    if (!CheckForm()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(formLayout.getContext()).create();
                        alertDialog.setTitle("Error");
                        alertDialog.setMessage("Please enter all required (*) fields");
                        alertDialog.show();
                    } else {
                        // ShowFormData sets submitTo to "loopback", so OK returns the form's JSON
                        // result under JSON_FORM and closes. The empty case does nothing and
                        // leaves the activity open.
                        switch (theForm.getSubmitTo()) {
                            case "loopback":
                                Intent i = new Intent();
                                i.putExtra(JSON_FORM, theForm.getJsonResult().toString());
                                setResult(Activity.RESULT_OK, i);
                                finish();
                                break;
                            case "":
                                break;
                        }
                    }
                }

            });
            setContentView(sv);

            // The title comes from the JSON "title" key, or "" when it is missing.
            this.setTitle(theForm.getFormName());

        } catch (Exception e) {
            Log.e(tag, "Error Displaying Form");
            return (false);
        }
        return (true);
    }

    /**
     * Expects JSON of the form {"form": {"title": ..., "fields": [{"name", "label", "type",
     * "required", "initial", "options"}, ...]}}. Missing string keys default to "" and a missing
     * "required" to false. Unparsable text, a missing "form" or "fields", or a key present with
     * the wrong JSON type throws instead. The catch logs the error and shows a "Form not valid!"
     * toast, leaving the activity with no content view.
     */
    private void ShowFormData(String aJsonForm)
    {
        JsonObject fo;
        JsonArray fData;
        JsonObject fdo;
        XmlGuiFormField field;

        try {
            JsonObject vj = Json.parse(aJsonForm).asObject();
            if ((fo = vj.get("form").asObject()) == null) {
                Log.e(tag, "No form, let's bail");
                return;
            }

            // A new form replaces theForm. Fields are appended in JSON order, which is also their
            // order on screen.
            theForm = new XmlGuiForm();

            theForm.setFormName(fo.getString("title", ""));
            theForm.setSubmitTo("loopback");

            fData = fo.get("fields").asArray();

            for (JsonValue item: fData) {
                fdo = item.asObject();
                field = new XmlGuiFormField();
                field.setName(fdo.getString("name", ""));
                field.setLabel(fdo.getString("label", ""));
                field.setType(fdo.getString("type", ""));
                field.setRequired(fdo.getBoolean("required", false));
                field.setInitialValue(fdo.getString("initial", ""));
                field.setOptions(fdo.getString("options", ""));

                theForm.getFields().add(field);
            }

            Log.i(tag, theForm.toString());

            DisplayForm();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "Couldn't parse the Form. " + e.getMessage());
            Toast.makeText(getApplicationContext(), "Form not valid!",
                    Toast.LENGTH_LONG).show();
        }
    }
}
