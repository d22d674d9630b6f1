package com.obralor.whiteboard;

import android.graphics.PointF;

/**
 * A resize handle: its point and which corner or edge it drags. direction holds one of the
 * constants below.
 */
public class WBSizeMark {
    public static final int Unknown = 0;

    public static final int TopLeft = 1;
    public static final int TopRight = 2;
    public static final int BottomLeft = 3;
    public static final int BottomRight = 4;
    public static final int Left = 5;
    public static final int Right = 6;
    public static final int Top = 7;
    public static final int Bottom = 8;

    public PointF point = new PointF();
    public int direction = Unknown;
}
