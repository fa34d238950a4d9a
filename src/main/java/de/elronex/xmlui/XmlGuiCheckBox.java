/*
 * Wraps a single CheckBox in a LinearLayout so the form can read its state as text.
 */
package de.elronex.xmlui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class XmlGuiCheckBox extends LinearLayout {

    CheckBox chkBox;

    public XmlGuiCheckBox(Context context, String label, String initialValue)
    {
        super(context);

        chkBox = new CheckBox(context);
        chkBox.setText(label);
        // Starts checked only when the initial value is exactly "checked"; "true" or "" leave it
        // unchecked.
        chkBox.setChecked("checked".equals(initialValue));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        chkBox.setLayoutParams(layoutParams);


        addView(chkBox);
    }

    public XmlGuiCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the strings "true" or "false", which XmlGuiFormField.getJsonData turns into a JSON
     * boolean.
     */
    public String getValue()
    {
      if (chkBox.isChecked()) {
          return ("true");
      }  else {
          return ("false");
      }
    }
}
