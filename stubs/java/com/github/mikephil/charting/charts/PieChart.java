// Stand-in for MPAndroidChart 2.0's com.github.mikephil.charting.charts.PieChart (MPAndroidChart is not on Maven Central).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

/**
 * A pie or donut chart. Each entry is a slice whose angle is proportional to its value, drawn
 * clockwise from the top in the data set's colours. On each slice the value (or its percentage of
 * the sum) is written through the data's formatter, with the slice's label below it. Radii are in
 * percent of the pie's radius.
 */
public class PieChart extends View {

    private static final float START_ANGLE = 270f;

    private PieData data;
    private boolean drawHole = true;
    private boolean holeTransparent = false;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private boolean usePercentValues = false;
    private String description = "";
    private final Legend legend = new Legend();
    /** Share of each slice's angle that is drawn, from 0 to 1 while animateY runs. */
    private float phaseY = 1f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint transparentCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF outerRect = new RectF();
    private final RectF innerRect = new RectF();

    public PieChart(Context context) {
        super(context);

        slicePaint.setStyle(Paint.Style.FILL);
        holePaint.setColor(Color.WHITE);
        transparentCirclePaint.setColor(Color.WHITE);
        transparentCirclePaint.setAlpha(105);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        descriptionPaint.setColor(Color.BLACK);
        descriptionPaint.setTextAlign(Paint.Align.RIGHT);
        descriptionPaint.setTextSize(dp(9f));
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /**
     * A transparent hole shows what is behind the chart; otherwise the hole is white.
     */
    public void setHoleColorTransparent(boolean enable) {
        holeTransparent = enable;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /**
     * The translucent ring around the hole reaches this radius; at or below the hole's radius no
     * ring shows.
     */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    /**
     * When true, the formatter is given each value's percentage of the sum instead of the value.
     */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Written in the bottom right corner when not empty.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Grows the slices from nothing to their full angles over the duration.
     */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseY = 0f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (description != null && description.length() > 0)
            canvas.drawText(description, getWidth() - getPaddingRight() - dp(10f), getHeight() - getPaddingBottom() - dp(10f), descriptionPaint);

        if (data == null || data.getDataSet() == null)
            return;

        PieDataSet dataSet = data.getDataSet();
        List<Entry> entries = dataSet.getYVals();
        float sum = dataSet.getYValueSum();
        if (sum <= 0)
            return;

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f - dp(10f);
        if (radius <= 0)
            return;
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        float innerRadius = drawHole ? radius * holeRadius / 100f : 0f;

        outerRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        innerRect.set(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius);

        // Slices: a sector, or a ring sector when there is a hole, so a transparent hole stays
        // empty.
        float angle = START_ANGLE;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.abs(entries.get(i).getVal()) / sum * 360f * phaseY;
            if (sweep > 0) {
                slicePaint.setColor(dataSet.getColor(i));
                path.reset();
                if (sweep >= 360f) {
                    path.addCircle(centerX, centerY, radius, Path.Direction.CW);
                    if (innerRadius > 0)
                        path.addCircle(centerX, centerY, innerRadius, Path.Direction.CCW);
                } else if (innerRadius > 0) {
                    path.arcTo(outerRect, angle, sweep);
                    path.arcTo(innerRect, angle + sweep, -sweep);
                    path.close();
                } else {
                    path.moveTo(centerX, centerY);
                    path.arcTo(outerRect, angle, sweep);
                    path.close();
                }
                canvas.drawPath(path, slicePaint);
            }
            angle += sweep;
        }

        if (drawHole) {
            float transparentRadius = radius * transparentCircleRadius / 100f;
            if (transparentRadius > innerRadius)
                canvas.drawCircle(centerX, centerY, transparentRadius, transparentCirclePaint);
            if (!holeTransparent)
                canvas.drawCircle(centerX, centerY, innerRadius, holePaint);
        }

        drawValues(canvas, entries, sum, centerX, centerY, radius, innerRadius);
    }

    /**
     * Writes each slice's value at the middle of its ring, and its label one line below.
     */
    private void drawValues(Canvas canvas, List<Entry> entries, float sum, float centerX, float centerY, float radius, float innerRadius) {
        valuePaint.setColor(data.getValueTextColor());
        valuePaint.setTextSize(dp(data.getValueTextSize()));
        float lineHeight = valuePaint.getFontSpacing();
        float textRadius = drawHole ? (radius + innerRadius) / 2f : radius * 0.64f;
        ValueFormatter formatter = data.getValueFormatter();
        List<String> xVals = data.getXVals();

        float angle = START_ANGLE;
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float sweep = Math.abs(entry.getVal()) / sum * 360f * phaseY;
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = centerX + (float) (textRadius * Math.cos(middle));
            float y = centerY + (float) (textRadius * Math.sin(middle));

            float value = usePercentValues ? entry.getVal() / sum * 100f : entry.getVal();
            String text = formatter != null ? formatter.getFormattedValue(value) : Float.toString(value);
            canvas.drawText(text, x, y, valuePaint);

            if (entry.getXIndex() >= 0 && entry.getXIndex() < xVals.size() && xVals.get(entry.getXIndex()) != null)
                canvas.drawText(xVals.get(entry.getXIndex()), x, y + lineHeight, valuePaint);

            angle += sweep;
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
