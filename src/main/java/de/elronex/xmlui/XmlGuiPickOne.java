/*
 * Labelled drop-down choice. The options string is split on "|" into spinner items, an initial
 * value selects its matching item, and getValue returns the current selection as text.
 * CustomSpinnerAdapter draws both the closed spinner and the drop-down rows as padded 16sp text
 * views.
 */
package de.elronex.xmlui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class XmlGuiPickOne extends LinearLayout{

    String tag = XmlGuiPickOne.class.getName();
    TextView label;
    Spinner spinner;
    ArrayAdapter<String> aa;

    public XmlGuiPickOne(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XmlGuiPickOne(Context context, String labelText, String options, String initialValue)
    {
        super(context);

        label = new TextView(context);
        label.setText(labelText);

        spinner = new Spinner(context);

        // "|" is a regex metacharacter, hence the escape. "a|b|c" gives three items and "" gives
        // one empty item; trailing empty parts are dropped, so "a|b|" gives two.
        String[] opt = options.split("\\|");

        aa = new CustomSpinnerAdapter(context, opt, 16);
        spinner.setAdapter(aa);

        // The match is exact and case-sensitive. A value not in the list makes getPosition return
        // -1, and the spinner keeps its first item.
        if (!Util.isEmptyString(initialValue)) {
            // find the index
            int index = aa.getPosition(initialValue);
            if (index >= 0) {
                spinner.setSelection(index);
            }
        }

        addView(label);
        addView(spinner);
    }

    /**
     * Text of the selected item, which for this adapter is the option string itself.
     */
    public String getValue() {
        return (spinner.getSelectedItem().toString());
    }

    public class CustomSpinnerAdapter extends ArrayAdapter<String> {

        private final Context context;
        private final String[] items;
        private final int marginInDp;

        /**
         * marginInDp is in density-independent pixels. The items array is kept to look up the text
         * for each position.
         */
        public CustomSpinnerAdapter(final Context context, final String[] objects, final int marginInDp) {
            super(context, android.R.layout.simple_spinner_item, objects);
            this.context = context;
            this.items = objects;
            this.marginInDp = marginInDp;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Reuses convertView when the spinner passes one back, otherwise creates a TextView.
         * Either way the layout params, padding and text are reset, so a recycled view shows the
         * right item. With 16 dp at density 2.0 the margin is 32 px and the vertical padding 16
         * px. setTextSize(16) is in scaled pixels.
         */
        private View getCustomView(int position, View convertView, ViewGroup parent) {
            final TextView textView;

            if (convertView == null) {
                // create a plain text view for each spinner item
                textView = new TextView(context);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, // This will define text view width
                        ViewGroup.LayoutParams.WRAP_CONTENT // This will define text view height
                );
                textView.setLayoutParams(lp);

            } else {
                textView = (TextView) convertView;
            }

            // Get raw margin converted to device density independent pixel (dp)
            float margin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    marginInDp,
                    context.getResources().getDisplayMetrics()
            );
            int marginInPx = (int) margin; // Margin you need in pixels

            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            marginParams.setMargins(marginInPx, marginInPx, marginInPx, marginInPx);

            textView.setLayoutParams(marginParams);

            textView.setPadding(marginInPx, marginInPx/2, marginInPx, marginInPx/2);

            textView.setText(items[position]);
            textView.setTextSize(16);

            return textView;
        }
    }

}
