// Stand-in for MPAndroidChart 2.0's com.github.mikephil.charting.components.Legend (MPAndroidChart is not on Maven Central).
package com.github.mikephil.charting.components;

/**
 * The chart's legend. The stand-in PieChart draws none, so only whether it is wanted is kept.
 */
public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
