package com.obralor.whiteboard;

/**
 * A line from (x1, y1) to (x2, y2) in float coordinates.
 */
public class LineF {
    public float x1, y1, x2, y2;

    public LineF() {
    }

    public LineF(float x1, float y1, float x2, float y2) {
        set(x1, y1, x2, y2);
    }

    public void set(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public void set(LineF line) {
        set(line.x1, line.y1, line.x2, line.y2);
    }
}
