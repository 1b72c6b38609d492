// Stand-in for MPAndroidChart 2.0's com.github.mikephil.charting.data.PieDataSet (MPAndroidChart is not on Maven Central).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices' values and colours. Slice i takes colour i, and the colours repeat when there are
 * fewer colours than slices.
 */
public class PieDataSet {

    private final List<Entry> yVals;
    private final String label;
    private List<Integer> colors = new ArrayList<>();

    public PieDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals == null ? new ArrayList<Entry>() : yVals;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    /**
     * The sum of the values, the whole of the pie.
     */
    public float getYValueSum() {
        float sum = 0;
        for (Entry entry : yVals)
            sum += Math.abs(entry.getVal());
        return sum;
    }
}
