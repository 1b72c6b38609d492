/*
 * Draws a vertical progress track of stepsCount line segments, each followed by a circle, running
 * from the top down to the bottom padding, with colors read from ConfigurationManager. Segment
 * length and horizontal center are recomputed on every draw, and computeYForStep uses them to give
 * the center y of a circle, counting step 0 from the bottom. Results of computeYForStep therefore
 * follow the last draw.
 */
package com.cylelix.quiz.core.quiz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;

public class QuizProgressView extends View
{
    /**
     * Five density-independent pixels rounded down: at density 2, a 10 px radius and a 20 px
     * diameter.
     */
    private final float DOT_RADIUS = (float)Math.floor(5d * getResources().getDisplayMetrics().density);
    private final float DOT_DIAMETER = DOT_RADIUS*2f;
    private int stepsCount = 0;
    private Paint linePaint = new Paint();
    private Paint dotStrokePaint;
    private Paint dotFillPaint;
    /**
     * Set only in onDraw, and 0 before the first draw.
     */
    private float segmentLength;
    private float midX;

    public QuizProgressView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        linePaint.setColor(ConfigurationManager.sharedInstance().colorForKey("quizProgress.color.line"));
        linePaint.setStrokeWidth( (float)Math.floor(1d * getResources().getDisplayMetrics().density) );

        dotStrokePaint = new Paint();
        dotStrokePaint.setColor(ConfigurationManager.sharedInstance().colorForKey("quizProgress.color.circleStroke"));
        dotStrokePaint.setStyle(Paint.Style.STROKE);
        dotStrokePaint.setStrokeWidth( (float)Math.floor(1d * getResources().getDisplayMetrics().density) );

        dotFillPaint = new Paint();
        dotFillPaint.setStyle(Paint.Style.FILL);
        dotFillPaint.setColor(ConfigurationManager.sharedInstance().colorForKey("quizProgress.color.circleFill"));
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        computeSegmentLength();

        RectF rect = new RectF();
        float currentY = 0f;

        // Each pass adds one segment and one circle, so the last circle ends exactly at the height
        // minus the bottom padding.
        for( int step = 0; step < stepsCount; ++step)
        {
            // dessin du segment
            canvas.drawLine(midX, (float) Math.floor(currentY), midX, (float) Math.floor(currentY + segmentLength), linePaint);

            // dessin de la bulle pleine
            currentY += segmentLength;
            rect.set(midX - DOT_RADIUS, (float)Math.floor(currentY), midX + DOT_RADIUS, (float)Math.floor(currentY + DOT_DIAMETER));
            canvas.drawArc(rect,0f,360f,false, dotFillPaint);

            // dessin de la bulle
            rect.set(midX - DOT_RADIUS, (float)Math.floor(currentY), midX + DOT_RADIUS, (float)Math.floor(currentY + DOT_DIAMETER));
            // The outline is drawn after the fill so it stays visible on top.
            canvas.drawArc(rect,0f,360f,false, dotStrokePaint);

            currentY += DOT_DIAMETER;
        }
    }

    private void computeSegmentLength()
    {
        // Space left after the circles is shared by the segments: height 500, bottom padding 30, 3
        // steps and 20 px circles give (500 - 30 - 60) / 3, about 136.7 px.
        segmentLength = ((float)getHeight() - (float)getPaddingBottom() - (float)stepsCount*(DOT_DIAMETER)) /  (float)stepsCount;
        midX = (float)Math.floor((float)getWidth()/2f);
    }


    //region Accesseurs
    public void setStepsCount(int stepsCount)
    {
        this.stepsCount = stepsCount;
        invalidate();
    }

    public float computeYForStep(int step)
    {
        // Steps outside 0 to stepsCount - 1, and any step when stepsCount is 0, give 0.
        if( step >= 0 && step < stepsCount)
        {
            // Counts up from the bottom: with the numbers above, step 0 gives 470 - 10 = 460, the
            // bottom circle's center, and step 1 gives 470 - floor(156.7 + 10) = 304.
            return (float)(getHeight()-getPaddingBottom() - Math.floor((float)step*(segmentLength+DOT_DIAMETER) + DOT_RADIUS));
        }
        else
        {
            return 0f;
        }
    }
    //endregion
}
