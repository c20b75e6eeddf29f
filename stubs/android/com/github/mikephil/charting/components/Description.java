// Stand-in for MPAndroidChart's Description (library not served): the chart's description text part.
package com.github.mikephil.charting.components;

/**
 * Never drawn here; the library draws its text.
 */
public class Description extends ComponentBase {
}
