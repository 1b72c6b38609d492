// Stand-in for MPAndroidChart 2.0's com.github.mikephil.charting.utils.PercentFormatter (MPAndroidChart is not on Maven Central).
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

/**
 * Writes a percentage with one decimal and a percent sign, for example 75 as "75.0 %".
 */
public class PercentFormatter implements ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    @Override
    public String getFormattedValue(float value) {
        return format.format(value) + " %";
    }
}
