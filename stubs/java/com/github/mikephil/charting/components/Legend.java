// Stand-in for MPAndroidChart 2.0's com.github.mikephil.charting.components.Legend (MPAndroidChart is not on Maven Central).
package com.github.mikephil.charting.components;

/**
 * The chart's legend. The app only turns it off, and the stand-in PieChart draws none.
 */
public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
