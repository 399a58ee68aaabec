/*
 * Keeps the colour as HSV floats plus a separate alpha, and getColor rebuilds the ARGB value from
 * them. onSizeChanged lays out the two areas and builds the hue and darkening gradients.
 * updateSatValShader rebuilds the white-to-hue gradient whenever the hue or layout changes. A
 * touch belongs to the area it started in until up or cancel, and moveTracker turns its position
 * into HSV values, redraws and reports getColor to the listener.
 */
package com.sylelia.writeview.ui.colors.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour in HSV: a square on the left sets saturation (left to right) and value (top to
 * bottom), and a bar on the right sets the hue, red at the top. Alpha is kept from setColor.
 */
public class ColorPickerView extends View {

    private final float density;
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final Paint satValPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sliderTrackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Hue 0..360 at index 0, then saturation and value 0..1. The view starts as black.
     */
    private final float[] hsv = {0f, 0f, 0f};
    private int alpha = 0xFF;
    // Which area the current touch started in: 0 none, 1 the square, 2 the hue bar.
    private int touchedArea;
    /**
     * Optional, and moveTracker checks it for null.
     */
    private OnColorChangedListener onColorChangedListener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        sliderTrackerPaint.setColor(0xFF1C1C1C);
        sliderTrackerPaint.setStyle(Paint.Style.STROKE);
        sliderTrackerPaint.setStrokeWidth(2 * density);
        trackerPaint.setStyle(Paint.Style.STROKE);
        trackerPaint.setStrokeWidth(2 * density);
    }

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        onColorChangedListener = listener;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    /**
     * Moves the trackers to the colour. The listener is not called.
     */
    public void setColor(int color) {
        alpha = Color.alpha(color);
        // colorToHSV writes into the existing array, so the trackers read the new values on the
        // next draw.
        Color.colorToHSV(color, hsv);
        // The square's gradient depends on the hue. Before the first layout satValRect is empty,
        // so onSizeChanged builds the shader again.
        updateSatValShader();
        invalidate();
    }

    public void setSliderTrackerColor(int color) {
        sliderTrackerPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 30 dp hue bar sits at the right edge after a 10 dp gap, and the square takes the rest.
        // Width 300 px, density 2, no padding: bar 240..300, square 0..220.
        float hueWidth = 30 * density;
        float spacing = 10 * density;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = w - getPaddingRight();
        float bottom = h - getPaddingBottom();
        hueRect.set(right - hueWidth, top, right, bottom);
        // The max keeps the square from getting a negative width on a narrow view.
        satValRect.set(left, top, Math.max(left, hueRect.left - spacing), bottom);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // Seven stops from hue 360 down to 0 in 60-degree steps, spread evenly because no
            // positions are passed.
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        }
        huePaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        // The value overlay runs from transparent at the top to opaque black at the bottom,
        // darkening the square downward.
        valuePaint.setShader(new LinearGradient(0, satValRect.top, 0, satValRect.bottom,
                0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
        updateSatValShader();
    }

    private void updateSatValShader() {
        int pureHue = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        // The gradient spans the square's width at full value, from white at the left to the pure
        // hue at the right.
        satValPaint.setShader(new LinearGradient(satValRect.left, 0, satValRect.right, 0,
                Color.WHITE, pureHue, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(satValRect, satValPaint);
        // The black overlay has to be drawn after the saturation fill for the darkening to show.
        canvas.drawRect(satValRect, valuePaint);
        canvas.drawRect(hueRect, huePaint);

        // These reverse the mapping in moveTracker. Saturation 0.5 and value 0.25 in a 220 x 400
        // square at the origin place the tracker at (110, 300).
        float x = satValRect.left + hsv[1] * satValRect.width();
        float y = satValRect.top + (1f - hsv[2]) * satValRect.height();
        float radius = 8 * density;
        trackerPaint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, radius, trackerPaint);
        trackerPaint.setColor(Color.WHITE);
        // A white ring inside a black one stays visible on both light and dark colours.
        canvas.drawCircle(x, y, radius - 2 * density, trackerPaint);

        // Hue 360 maps to the top and 0 to the bottom. Hue 120 in a 400 px bar from 0 gives y =
        // 240 / 360 * 400, about 267.
        float hueY = hueRect.top + (360f - hsv[0]) / 360f * hueRect.height();
        float half = 3 * density;
        canvas.drawRect(hueRect.left - half, hueY - half, hueRect.right + half, hueY + half, sliderTrackerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The area is fixed at touch-down. Later moves outside it still update that area,
            // clamped to its edges.
            touchedArea = satValRect.contains(x, y) ? 1 : hueRect.contains(x, y) ? 2 : 0;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            touchedArea = 0;
        }
        // A down event outside both areas returns false, so the view gets no more events for that
        // gesture. Any action other than down, move and up is also refused.
        if (touchedArea == 0 || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP)) {
            return false;
        }
        // The up position is applied too, so the lift point is the final colour.
        moveTracker(x, y);
        if (action == MotionEvent.ACTION_UP) {
            touchedArea = 0;
        }
        return true;
    }

    private void moveTracker(float x, float y) {
        if (touchedArea == 1) {
            // Clamping keeps saturation and value in 0..1 when the finger leaves the square.
            hsv[1] = clamp((x - satValRect.left) / satValRect.width());
            hsv[2] = 1f - clamp((y - satValRect.top) / satValRect.height());
        } else {
            // Touching halfway down the bar gives hue 180. Only this branch rebuilds the square's
            // shader, since that shader depends on the hue alone.
            hsv[0] = 360f - clamp((y - hueRect.top) / hueRect.height()) * 360f;
            updateSatValShader();
        }
        invalidate();
        if (onColorChangedListener != null) {
            // The reported colour includes the alpha kept from setColor.
            onColorChangedListener.onColorChanged(getColor());
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
