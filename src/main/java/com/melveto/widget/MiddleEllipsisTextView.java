/*
 * Shortens multi-line text that does not fit by cutting out its middle and inserting an ellipsis.
 * The amount kept comes from how many characters the first getMaxLines() lines of the layout hold.
 */
package com.melveto.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MiddleEllipsisTextView extends AppCompatTextView {
    private String ELLIPSIS = " ... ";

    public MiddleEllipsisTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMaxLines() > 1) {
            final int textLength = getText().length();
            final int viewablelength = getVisibleLength();
            if (textLength > viewablelength) {
                // Keeps room for the five characters of ELLIPSIS within the visible length.
                setText(ellipsisMiddle(getText().toString(), viewablelength - ELLIPSIS.length()));
            }
        }
    }

    private int getVisibleLength() {
        final int start = getLayout().getLineStart(0);
        final int end = getLayout().getLineEnd(Math.min(getMaxLines(), getLayout().getLineCount()) - 1);
        return getText().toString().substring(start, end).length();
    }

    /**
     * Example: 20 characters with nkeep 10 give startBits 10, endBits 10 and end_midpoint 5. The
     * result keeps characters 0-4 and 15-19 around the ellipsis, which is ten characters in total.
     */
    private String ellipsisMiddle(final String text, final int nkeep) {
        if (text == null) {
            return null;
        }
        if (nkeep < 1) {
            return text;
        }
        int textLength = text.length();
        if (textLength <= nkeep) {
            return text;
        }
        if (nkeep == 1) {
            return text.substring(0, 1) + "...";
        }
        int startBits = (int) Math.ceil(textLength / 2);
        int endBits = textLength - nkeep;
        int end_midpoint = (int) Math.ceil(endBits / 2);
        return text.substring(0, startBits - end_midpoint)
                + ELLIPSIS
                + text.substring(startBits + (endBits - end_midpoint));
    }
}
