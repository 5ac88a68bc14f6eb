/*
 * Bits lie row by row in one flat array, with (x, y) at y * width + x, so (3, 2) of a width-10
 * matrix is index 23. set can only turn a bit on, never clear it.
 */
package app.matrix;

/**
 * A two-dimensional grid of bits; true is a dark (bar) pixel.
 */
public class BitMatrix {
    public final int width;
    public final int height;
    private final boolean[] bits;

    public BitMatrix(int width, int height) {
        this.width = width;
        this.height = height;
        this.bits = new boolean[width * height];
    }

    public boolean get(int x, int y) {
        return bits[y * width + x];
    }

    public void set(int x, int y) {
        bits[y * width + x] = true;
    }
}
