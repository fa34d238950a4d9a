/*
 * Labelled text input: a TextView label beside an EditText that fills the remaining width, with
 * the value read and written as text.
 */
package de.elronex.xmlui;

import android.content.Context;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XmlGuiEditBox extends LinearLayout{

    TextView label;
    EditText txtBox;

    public XmlGuiEditBox(Context context, String _labelText, String _initialValue)
    {
        super(context);

        label = new TextView(context);
        label.setText(_labelText);

        txtBox = new EditText(context);

        // A null or empty initial value leaves the box blank.
        if (!Util.isEmptyString(_initialValue)) {
            txtBox.setText(_initialValue);
        }
        txtBox.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        addView(label);
        addView(txtBox);
    }

    public XmlGuiEditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void makeNumeric() {
        // Limits input to digits with an optional sign and decimal point by replacing the box's
        // key listener, so it must be called after construction.
        DigitsKeyListener dkl = new DigitsKeyListener(true, true); // allow negative, allow decimal
        txtBox.setKeyListener(dkl);
    }

    public String getValue()
    {
        return (txtBox.getText().toString());
    }

    public void setValue(String val)
    {
        txtBox.setText(val);
    }
}
