// Stand-in for MPAndroidChart's ILineDataSet (library not served): the type of line data sets.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
