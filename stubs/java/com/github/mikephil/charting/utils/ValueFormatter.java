// Stand-in for MPAndroidChart 2.0's com.github.mikephil.charting.utils.ValueFormatter (MPAndroidChart is not on Maven Central).
package com.github.mikephil.charting.utils;

/**
 * Turns a value into the text written on its slice.
 */
public interface ValueFormatter {

    String getFormattedValue(float value);
}
