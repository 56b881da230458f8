package com.mitetia.mobileReplay.recorder;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.EditText;

/**
 * It's a {@link Mask} to obfuscate content within an {@link EditText}, using the provided
 * {@link EditText}'s text layout to position the mask rects at sub-zones of the View.
 *
 */
class EditTextMask extends ViewMask {

    private EditText textView;

    EditTextMask(EditText textView, int maskPadding) {
        super(textView, maskPadding);
        this.textView = textView;
    }
    EditTextMask(EditText view) {
        this(view, 0);
    }

    @Override
    Rect[] getRects(Paint paint) {
        // There is one slot per line. A slot stays null when the line is empty or lies outside the
        // clipping rect, so callers may receive null entries.
        Rect[] rects = new Rect[textView.getLineCount()];
        paint.setTextSize(textView.getTextSize());

        Rect parentRect = getClippingRect(view);

        for (int idx = 0; idx < textView.getLineCount(); idx++) {
            Rect maskRect = getRectForLine(textView, idx);

            if (maskRect != null) { //validate rect
                Rect clippedRect = getRectInsideBounds(maskRect, parentRect);

                if (clippedRect != null) {
                    // The unclipped line rect is stored; clippedRect is only used to decide
                    // whether the line is visible at all.
                    rects[idx] = maskRect;
                }
            }
        }

        return rects;
    }

    /**
     * Gets the {@link Rect} to mask for the given line number in the {@link EditText}.
     * @param view View to get line rect;
     * @param line The line rect needed for
     * @return The rect for the specified line, {@code null} if line invalid length.
     */
    private Rect getRectForLine(EditText view, int line) {
        Rect boundsInRoot = getRectForView(view);
        Rect initialLineBounds = new Rect();
        // Line 0 is the reference point. Its offset to the view's root-relative bounds shifts
        // every line into root coordinates; for example, a view at (100,200) with line 0 at (8,10)
        // gives a delta of (92,190).
        view.getLineBounds(0, initialLineBounds);
        Point delta = new Point();
        delta.x = boundsInRoot.left - initialLineBounds.left;
        delta.y = boundsInRoot.top - initialLineBounds.top;
        Rect lineBounds = new Rect();
        view.getLineBounds(line, lineBounds);
        lineBounds.left += delta.x;
        lineBounds.right += delta.x;
        lineBounds.top += delta.y;
        lineBounds.bottom += delta.y;
        int lineStart = view.getLayout().getLineStart(line);
        int lineEnd = view.getLayout().getLineEnd(line);
        String textLine = view.getText().toString().substring(lineStart, lineEnd);
        if (textLine.length() == 0) {
            return null;
        }
        // Extends each line rect 4 pixels downward.
        lineBounds.bottom += 4;
        if (!textLine.endsWith("\n")) {
            // A trailing space is measured on lines without a newline, which widens the mask
            // slightly past the last character.
            textLine += " ";
        }
        float lineLength = view.getPaint().measureText(textLine);
        lineBounds.right = lineBounds.left + (int) Math.ceil(lineLength);
        return lineBounds;
    }
}
