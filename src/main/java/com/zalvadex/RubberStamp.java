package com.zalvadex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Pair;

/**
 * Stamps text on a copy of a bitmap.
 */
public class RubberStamp {
    private final Context mContext;

    public RubberStamp(Context context) {
        mContext = context;
    }

    /**
     * A copy of the config's base with its text drawn at the config's position, turned by its
     * rotation about the text's centre.
     */
    public Bitmap addStamp(RubberStampConfig config) {
        Bitmap result = config.base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(config.textColor);
        paint.setAlpha(config.alpha);
        paint.setShader(config.textShader);
        paint.setTextSize(config.textSize);
        if (config.textFont != null) {
            paint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), config.textFont));
        }
        Rect bounds = new Rect();
        paint.getTextBounds(config.text, 0, config.text.length(), bounds);
        Pair<Integer, Integer> at = PositionCalculator.getCoordinates(config.position,
                result.getWidth(), result.getHeight(), bounds.width(), bounds.height());
        canvas.save();
        canvas.rotate(config.rotation, at.first + bounds.width() / 2f, at.second - bounds.height() / 2f);
        canvas.drawText(config.text, at.first, at.second, paint);
        canvas.restore();
        return result;
    }
}
