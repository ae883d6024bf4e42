/*
 * Draws a row of equal rounded bars that span the view's height, filling the first ones with
 * barColor and the rest with emptyBarColor in proportion to progress out of max. Bar sizes, colors
 * and max come from XML attributes when inflated, otherwise from defaults that init scales by
 * density. setProgress clamps the value and requests a redraw, and onDraw works out the bar count
 * again from the current width.
 */
package com.eldenia.voicerecorder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.eldenia.voicerecorder.R;

public class AmplitudeView extends View {

    private int barColor;
    private int emptyBarColor;
    private int barWidth;
    private int barSpacing;
    private int cornerRadius;

    private int max;
    private int progress;
    /**
     * Horizontal dots per inch divided by 160, used to turn the default bar sizes into pixels.
     */
    private float density;

    public AmplitudeView(Context context) {
        super(context);

        this.barColor = 0xD20C4300;
        this.emptyBarColor = 0x54535500;
        this.progress = 0;
        this.max = 100;

        init(context);
    }

    public AmplitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.barColor = 0xD20C4300;
        this.emptyBarColor = 0x54535500;
        this.progress = 0;
        this.max = 100;

        // init runs before the attributes are read so density is already set for the fallback
        // sizes below.
        init(context);

        TypedArray attr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AmplitudeView, 0, 0);

        try {
            max = attr.getInt(R.styleable.AmplitudeView_android_max, max);
            barWidth = attr.getDimensionPixelSize(R.styleable.AmplitudeView_barWidth, (int) (5 * density));
            barSpacing = attr.getDimensionPixelSize(R.styleable.AmplitudeView_barSpacing, (int) (4 * density));
            cornerRadius = attr.getDimensionPixelSize(R.styleable.AmplitudeView_cornerRadius, (int) (1 * density));
            barColor = attr.getColor(R.styleable.AmplitudeView_barColor, barColor);
            emptyBarColor = attr.getColor(R.styleable.AmplitudeView_emptyBarColor, emptyBarColor);
        } finally {
            attr.recycle();
        }
    }

    private void init(Context context) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        density = displaymetrics.xdpi / 160.0f;

        barWidth = (int) (5 * density);
        barSpacing = (int) (4 * density);
        cornerRadius = (int) (1 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(barColor);

        Paint emptyPaint = new Paint();
        emptyPaint.setColor(emptyBarColor);

        // Adding one spacing to the width counts the last bar, which has no gap after it; e.g.
        // width 100, bar 5, spacing 4 gives 104 / 9 = 11 bars.
        int barCount = (getWidth() + barSpacing) / (barWidth + barSpacing);
        // Scales progress to the bar count with rounding: progress 50 of max 100 over 11 bars
        // gives round(5.5) = 6 filled bars.
        int progressBars = Math.round((float) (progress * barCount) / max);

        float y1 = 0;
        float y2 = getHeight();
        float totalWidth = (barWidth + barSpacing) * barCount - barSpacing;
        // Centers the row: with the numbers above, totalWidth is 9 * 11 - 4 = 95, so the first bar
        // starts at 2.5.
        float x1 = (getWidth() - totalWidth) / 2;
        float x2 = x1 + barWidth;

        for (int i = 0; i < barCount; i++) {
            RectF rect = new RectF(x1, y1, x2, y2);

            if (i < progressBars) {
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            } else {
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, emptyPaint);
            }

            x1 = x2 + barSpacing;
            x2 = x1 + barWidth;
        }
    }

    public void setProgress(int progress) {
        if (progress < 0) {
            this.progress = 0;
        } else if (progress > max) {
            this.progress = max;
        } else {
            this.progress = progress;
        }

        invalidate();
    }

    /**
     * Only stores the value, with no redraw and no re-clamping of the stored progress, so call it
     * before setProgress.
     */
    public void setMax(int max) {
        this.max = max;
    }
}
