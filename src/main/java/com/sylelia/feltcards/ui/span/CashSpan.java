/*
 * Replaces a span's characters with a round badge mSize pixels wide, draws the text centred over
 * it, then draws a smaller "$" just left of the text and slightly raised. getSize reports mSize as
 * the width, so layout reserves the badge width whatever the text is.
 */
package com.sylelia.feltcards.ui.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylelia.feltcards.util.DPs;

public class CashSpan extends ReplacementSpan {
    private int mBackgroundColor;
    private int mTextColor;
    private int mSize;

    public CashSpan(int backgroundColor, int textColor, int size) {
        super();
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mSize = size;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, @NonNull Paint paint) {
        // Drawing on a copy keeps the color and size changes out of the shared paint.
        Paint p = new Paint(paint);
        float bgPadding = mSize / 2f;
        p.setColor(mBackgroundColor);
        Rect textBounds = new Rect();
        // Bounds are measured over the whole text, not just start..end.
        p.getTextBounds(text.toString(), 0, text.length(), textBounds);

        // For example, a text height of 30, mSize 40 and dp1 of 3 give 30 - 20 - 1.5 = 8.5. The
        // top argument is not used.
        float rectTop = (textBounds.height() - bgPadding - DPs.dp1/2f);
        RectF oval = new RectF(x, rectTop, x + mSize, rectTop + mSize);
        canvas.drawRoundRect(oval, mSize, mSize, p);

        p.setColor(mTextColor);
        // Centres the text on the badge's middle x + mSize/2. With x 0, mSize 40 and text width
        // 24, textX is 8.
        float textX = (x + bgPadding - textBounds.width()/2f);
        canvas.drawText(text, start, end, textX, y, p);

        // The "$" is drawn at 70% of the text size.
        p.setTextSize(p.getTextSize() * 0.7f);

        p.getTextBounds("$", 0, 1, textBounds);
        // Sits dp1 to the left of the text and a quarter of its own height above the baseline.
        canvas.drawText("$", 0, 1, textX - textBounds.width() - DPs.dp1 , y - textBounds.height()/4f, p);
    }

    /**
     * The width ignores the text and paint. The font metrics are left untouched, so line height
     * comes from the surrounding text.
     */
    private int getTagWidth(CharSequence text, int start, int end, Paint paint) {
    	return mSize;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
    	Paint p = new Paint(paint);
        return getTagWidth(text, start, end, p);
    }
}
