/*
 * Hands out bitmaps of one size and config and takes them back, reusing the most recently released
 * one first. Both methods guard the list with poolLock, but creating a new bitmap and recycling a
 * rejected one happen outside the lock.
 */
package pool;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps up to capacity bitmaps of one size for reuse.
 */
public class BitmapPool {
    public final Object poolLock = new Object();
    public final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private final int width;
    private final int height;
    private final Bitmap.Config config;
    private final int capacity;

    public BitmapPool(int width, int height, Bitmap.Config config, int capacity) {
        this.width = width;
        this.height = height;
        this.config = config;
        this.capacity = capacity;
    }

    /**
     * Returns the bitmap released last, or a new mutable one when the pool is empty.
     */
    public Bitmap acquire() {
        synchronized (poolLock) {
            if (!bitmaps.isEmpty()) {
                // Taking from the end keeps removal constant-time and makes reuse last in, first
                // out.
                return bitmaps.remove(bitmaps.size() - 1);
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * Keeps bmp while there is room and its size fits; otherwise it is recycled.
     */
    public void release(Bitmap bmp) {
        synchronized (poolLock) {
            // Only width and height are compared; the config of bmp is not checked.
            if (bitmaps.size() < capacity && bmp.getWidth() == width && bmp.getHeight() == height) {
                bitmaps.add(bmp);
                return;
            }
        }
        bmp.recycle();
    }
}
