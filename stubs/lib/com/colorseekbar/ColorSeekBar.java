/*
 * Draws an eight-colour band with a thumb at a position clamped to 0..100; each touch or set
 * redraws and reports the blended colour, alpha position fixed at 255.
 */
package com.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for ColorSeekBar, which is not served here: a bar of positions 0 to 100 along a band
 * of colours, with a thumb that follows the finger.
 */
public class ColorSeekBar extends View {
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPosition = 50;
    private OnColorChangeListener mListener;

    public interface OnColorChangeListener {
        void onColorChangeListener(int color, int colorBarPosition, int alphaBarPosition);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        mListener = listener;
    }

    public void setColorBarPosition(int position) {
        mPosition = Math.max(0, Math.min(100, position));
        invalidate();
        if (mListener != null) {
            mListener.onColorChangeListener(getColor(), mPosition, 255);
        }
    }

    public int getColorBarPosition() {
        return mPosition;
    }

    /** The value at the current position, 0 to 100. */
    public float getColorBarValue() {
        return mPosition;
    }

    /** The colour of the band at the current position. */
    public int getColor() {
        // Position 50 gives 3.5: i 3, f 0.5, halfway from green to cyan, rgb(0, 255, 127).
        float at = mPosition / 100f * (COLORS.length - 1);
        int i = Math.min((int) at, COLORS.length - 2);
        float f = at - i;
        int a = COLORS[i];
        int b = COLORS[i + 1];
        return Color.rgb((int) (Color.red(a) + (Color.red(b) - Color.red(a)) * f),
                (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * f),
                (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        mPaint.setShader(new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, h / 3, w, h * 2 / 3, mPaint);
        mPaint.setShader(null);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawCircle(w * mPosition / 100f, h / 2, h / 2, mPaint);
        mPaint.setColor(getColor());
        canvas.drawCircle(w * mPosition / 100f, h / 2, h / 3, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() > 0) {
            setColorBarPosition(Math.round(event.getX() * 100 / getWidth()));
        }
        return true;
    }
}
