// Stand-in for MPAndroidChart 2.0's com.github.mikephil.charting.data.PieDataSet (MPAndroidChart is not on Maven Central).
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The slices' values and colours: slice i takes colour i. The label is not drawn.
 */
public class PieDataSet {

    private final List<Entry> yVals;
    private List<Integer> colors;

    public PieDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public int getColor(int index) {
        return colors.get(index);
    }

    /**
     * The sum of the values, the whole of the pie.
     */
    public float getYValueSum() {
        float sum = 0;
        for (Entry entry : yVals)
            sum += entry.getVal();
        return sum;
    }
}
