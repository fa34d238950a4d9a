/*
 * Paints a band in highlightPaint's colour behind the line that holds the cursor, before the
 * normal text drawing. The band is off until setEnableHighlightCurrentLine turns it on.
 */
package de.elronex.luatest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The script editor. With the current-line highlight on, it draws a band behind the line that
 * holds the cursor.
 */
public class MyEditText extends EditText {
    private final Rect lineRect = new Rect();
    private final Paint highlightPaint = new Paint();
    private boolean enableHighlightCurrentLine = false;

    {
        highlightPaint.setColor(0x302196F3);
    }

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableHighlightCurrentLine(boolean enable) {
        enableHighlightCurrentLine = enable;
        // invalidate makes the change show at once rather than at the next redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // There is no Layout before the view is laid out, and a negative selection start means no
        // cursor; in either case no band is drawn.
        if (enableHighlightCurrentLine && layout != null && getSelectionStart() >= 0) {
            int line = layout.getLineForOffset(getSelectionStart());
            getLineBounds(line, lineRect);
            lineRect.left = 0;
            // The band runs from x 0 to the larger of the view width and the text width, plus the
            // horizontal scroll, so it still spans the visible area when the view is scrolled.
            lineRect.right = Math.max(getWidth(), layout.getWidth()) + getScrollX();
            canvas.drawRect(lineRect, highlightPaint);
        }
        // Drawing the band first puts the text on top of it.
        super.onDraw(canvas);
    }
}
