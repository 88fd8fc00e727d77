/*
 * Draws text justified across the view width when wrapping is turned on through setText(String,
 * boolean); otherwise the base TextView draws it. onDraw splits the text into paragraphs and
 * newline tokens, then repeatedly asks createWrappedLine for the next line of a paragraph, spreads
 * that line's leftover width over its word gaps, draws the words, cuts the line off the paragraph
 * and revisits it. Drawing stops once more lines than getMaxLines have been drawn.
 */
package com.melveto.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class JustifyTextView extends AppCompatTextView {

    private Paint paint = new Paint();
    private Rect rect = new Rect();
    private boolean wrapEnabled;
    private Paint.Align textAlign = Paint.Align.LEFT;

    public JustifyTextView(Context context) {
        super(context);
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JustifyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(String st, boolean _wrap) {
        wrapEnabled = _wrap;
        super.setText(st);
    }

    public void setTextAlign(Paint.Align align) {
        textAlign = align;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!wrapEnabled) {
            super.onDraw(canvas);
        } else {
            paint.setColor(getCurrentTextColor());
            paint.setTypeface(getTypeface());
            paint.setTextSize(getTextSize());
            paint.setTextAlign(textAlign);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            String mText = getText().toString();
            // Splitting before and after each newline keeps it as its own token: "a\nb" gives "a",
            // "\n", "b".
            String[] paragraphs = mText.split("((?<=\n)|(?=\n))");

            for (int i = 0; i < paragraphs.length; i++) {
                if (!paragraphs[i].equals("\n")) {
                    paragraphs[i] = paragraphs[i].trim();
                }
            }

            paint.getTextBounds(paragraphs[0], 0, paragraphs[0].length(), rect);
            float x = getPaddingLeft();
            float y = rect.height();
            float widthAvailable = getWidth() - getPaddingLeft() - getPaddingRight();

            float lineHeight = getLineHeight();
            float spacingWidth = paint.measureText(" ");

            int lines = 1;

            for (int i = 0; i < paragraphs.length && lines <= getMaxLines(); i++) {

                String str = paragraphs[i];
                if (str.length() == 0) {
                } else {
                    if (str.equals("\n")) {
                        // A paragraph's last line adds no height, so the newline token supplies
                        // the step to the next paragraph.
                        y += lineHeight;
                    } else {
                        str = str.trim();
                        Object[] wrappedLine = createWrappedLine(str, paint, spacingWidth, widthAvailable);
                        String line = (String) wrappedLine[0];
                        float spacingLeft = ((Float) (wrappedLine[1])).floatValue();

                        String[] words = line.split(" ");
                        x = 0;
                        float spacing = 0f;

                        // Float.MIN_VALUE marks a line holding the whole rest of the paragraph; it
                        // is left unjustified. Otherwise 30 px left over on a 4-word line adds 10
                        // px to each of the 3 gaps.
                        if (spacingLeft != Float.MIN_VALUE) {
                            spacing = spacingLeft / (float) (words.length - 1);
                        }

                        for (int j = 0; j < words.length; j++) {
                            // For RIGHT the words are walked from the last, the first ends at the
                            // right padding and x moves left.
                            String word = textAlign == Paint.Align.RIGHT ? words[words.length - 1 - j] : words[j];

                            if (j == 0) {
                                if (textAlign == Paint.Align.RIGHT) {
                                    canvas.drawText(word, getWidth() - getPaddingRight(), y, paint);
                                    x += getWidth() - getPaddingRight();
                                } else {
                                    canvas.drawText(word, getPaddingLeft(), y, paint);
                                    x += getPaddingLeft();
                                }
                            } else {
                                canvas.drawText(word, x, y, paint);
                            }

                            if (textAlign == Paint.Align.RIGHT) {
                                x -= paint.measureText(word) + spacingWidth + spacing;
                            } else {
                                x += paint.measureText(word) + spacingWidth + spacing;
                            }
                        }
                        lines++;

                        if (paragraphs[i].length() > 0) {
                            // line can end with the space after its last word, so the remainder
                            // starts at the next word; an emptied paragraph is revisited once and
                            // skipped as empty.
                            paragraphs[i] = paragraphs[i].substring(line.length());

                            float lineIncrement = 0.0f;

                            if (paragraphs[i].length() > 0) {
                                lineIncrement = lineHeight;
                            }

                            y += lineIncrement;
                            // Process the rest of this paragraph on the next line
                            i--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills a line greedily and returns {line text, leftover px}; with 100 px, words of 40, 30 and
     * 50 px and a 5 px space, 20 px remain after two words and the third does not fit.
     */
    protected static Object[] createWrappedLine(String block, Paint paint, float spaceOffset, float widthAvailable) {
        String[] words = block.split("\\s");
        float wordWidth = 0;
        String line = "";
        float totalLineWidth = widthAvailable;

        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            wordWidth = paint.measureText(word);
            totalLineWidth -= wordWidth;

            if (totalLineWidth <= 0) {
                // Word does not fit: break it letter by letter
                totalLineWidth += wordWidth;
                String[] chars = word.split("");

                for (String letter : chars) {
                    wordWidth = paint.measureText(letter);
                    totalLineWidth -= wordWidth;

                    if (totalLineWidth <= 0 && line.length() > 0) {
                        if (line.endsWith(" ")) {
                            // The trailing space was charged against the width but is not drawn,
                            // so its width goes back into the leftover.
                            return new Object[]{line, totalLineWidth + wordWidth + spaceOffset};
                        }

                        return new Object[]{line, totalLineWidth + wordWidth};
                    }

                    line += letter;
                }

                return new Object[]{line, totalLineWidth + wordWidth + spaceOffset};
            }

            line += word + " ";
            totalLineWidth -= spaceOffset;
        }

        // A block that fits whole is the paragraph's final line; the sentinel tells onDraw not to
        // justify it.
        if (paint.measureText(block) <= widthAvailable) {
            return new Object[]{block, Float.MIN_VALUE};
        }

        // Reached when every word passed the per-word check yet the measured block is wider than
        // the width.
        return new Object[]{line, totalLineWidth};
    }
}
