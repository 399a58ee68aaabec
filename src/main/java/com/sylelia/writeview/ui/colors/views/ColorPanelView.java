/*
 * Each frame draws two rectangles: the whole view in grey, then the colour inset by the border
 * width, so the grey shows only as a frame. setColor changes the inner paint and redraws, and the
 * swatch starts black.
 */
package com.sylelia.writeview.ui.colors.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A swatch filling the view with one colour inside a thin grey border.
 */
public class ColorPanelView extends View {

    private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float borderWidth;

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One dp in pixels, for example 3 on a density-3 screen.
        borderWidth = getResources().getDisplayMetrics().density;
        borderPaint.setColor(Color.GRAY);
        colorPaint.setColor(Color.BLACK);
    }

    public void setColor(int color) {
        colorPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
        // A translucent colour blends over the grey fill, not over whatever lies behind the view.
        canvas.drawRect(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth, colorPaint);
    }
}
