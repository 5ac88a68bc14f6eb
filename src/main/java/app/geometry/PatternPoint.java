/*
 * Keeps its coordinates also as public final fields, alongside ResultPoint's getX and getY.
 */
package app.geometry;

import com.google.zxing.ResultPoint;

/**
 * A guard corner found by BarcodeFinder, with its coordinates as public fields.
 */
public class PatternPoint extends ResultPoint {
    public final float x;
    public final float y;

    public PatternPoint(float x, float y) {
        super(x, y);
        this.x = x;
        this.y = y;
    }
}
