/*
 * Draws synthetic barcodes into a BitMatrix, each a start guard, one codeword bar and a stop guard
 * with every module two pixels wide, and checks the eight corners that findFinderPatterns reports.
 * The boolean argument chooses between returning only one barcode and returning all of them.
 */
package app.finder;

import static org.junit.Assert.assertEquals;

import app.matrix.BitMatrix;

import com.google.zxing.ResultPoint;

import org.junit.Test;

import java.util.List;

public class BarcodeFinderTest {
    private static final int MODULE = 2;

    /** Draws a guard's bars (even runs) from x over rows top..bottom; returns the x after it. */
    private static int guard(BitMatrix image, int[] modules, int x, int top, int bottom) {
        for (int run = 0; run < modules.length; run++) {
            int width = modules[run] * MODULE;
            // Only even runs are bars; odd runs are spaces, which leave the bits clear but still
            // advance x.
            for (int dx = 0; run % 2 == 0 && dx < width; dx++) {
                for (int y = top; y <= bottom; y++) image.set(x + dx, y);
            }
            x += width;
        }
        return x;
    }

    /** A start guard, then the bar that opens the next codeword, then a stop guard. */
    private static void barcode(BitMatrix image, int top, int bottom) {
        int end = guard(image, BarcodeFinder.startPattern, 10, top, bottom);
        guard(image, new int[]{3}, end, top, bottom);
        guard(image, BarcodeFinder.stopPattern, 120, top, bottom);
    }

    /**
     * With MODULE 2, x 44 puts the start guard's right edge 17 modules after x 10, and x 156 puts
     * the stop guard's right edge 18 modules after x 120. The y values are the first and last
     * drawn rows.
     */
    private static void assertCorners(ResultPoint[] points, int top, int bottom) {
        // start guard: 0 top-left, 4 top-right, 1 bottom-left, 5 bottom-right; stop guard: 6, 2, 7, 3
        float[][] expected = {{10, top}, {10, bottom}, {156, top}, {156, bottom},
                {44, top}, {44, bottom}, {120, top}, {120, bottom}};
        for (int i = 0; i < 8; i++) {
            assertEquals("x of " + i, expected[i][0], points[i].getX(), 0f);
            assertEquals("y of " + i, expected[i][1], points[i].getY(), 0f);
        }
    }

    @Test
    public void findsTheGuardCornersOfOneOrSeveralBarcodes() {
        BitMatrix one = new BitMatrix(200, 60);
        barcode(one, 10, 39);
        List<ResultPoint[]> found = BarcodeFinder.findFinderPatterns(false, one);
        assertEquals(1, found.size());
        assertCorners(found.get(0), 10, 39);

        BitMatrix two = new BitMatrix(200, 140);
        barcode(two, 10, 39);
        barcode(two, 80, 109);
        List<ResultPoint[]> both = BarcodeFinder.findFinderPatterns(true, two);
        assertEquals(2, both.size());
        assertCorners(both.get(0), 10, 39);
        assertCorners(both.get(1), 80, 109);
        // With false, only one of the two barcodes is returned.
        assertEquals(1, BarcodeFinder.findFinderPatterns(false, two).size());

        assertEquals(0, BarcodeFinder.findFinderPatterns(true, new BitMatrix(200, 60)).size());
    }

    @Test
    public void aGuardUnderTenRowsIsNoBarcode() {
        BitMatrix image = new BitMatrix(200, 60);
        // Rows 10 to 17 give a guard eight rows tall, below the ten the finder needs.
        barcode(image, 10, 17);
        assertEquals(0, BarcodeFinder.findFinderPatterns(true, image).size());
    }
}
