package com.obralor.whiteboard;

import com.facebook.react.bridge.ReadableArray;
import com.shockwave.pdfium.util.SizeF;

/**
 * Converts React props to the values the whiteboard uses.
 */
public class PropHelper {

    /**
     * The numbers of the array, or null for a null array.
     */
    public static float[] toFloatArray(ReadableArray array) {
        if (array == null) return null;
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) array.getDouble(i);
        }
        return values;
    }

    /**
     * A size from [width, height].
     */
    public static SizeF createSize(float[] size) {
        return new SizeF(size[0], size[1]);
    }
}
