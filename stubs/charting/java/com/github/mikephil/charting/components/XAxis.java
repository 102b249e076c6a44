// Stand-in replacement of MPAndroidChart's XAxis, written for this app: the chart always writes
// the x labels under the bars, the one position the app asks for.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }
}
