/*
 * Checks screen capture through the DisplayStandIn window service, and decoding of image bytes and
 * paths, under Robolectric with native graphics so bitmap pixels are real.
 */
package com.zalrezo.screencap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import display.DisplayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotUtilsTest {

    private static Bitmap screen(int width, int height) {
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLUE);
        // One red pixel on blue makes any shift or flip of the copy show up in the pixel
        // comparison.
        screen.setPixel(1, 2, Color.RED);
        return screen;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void screenshotCopiesTheDisplayIntoAPooledBitmap() {
        Bitmap screen = screen(8, 6);
        DisplayStandIn.install(screen);
        Bitmap shot = ScreenShotUtils.screenshot(0);
        assertEquals(8, shot.getWidth());
        assertEquals(6, shot.getHeight());
        assertArrayEquals(pixels(screen), pixels(shot));

        ScreenShotUtils.recycleScreenshot(shot);
        // After recycleScreenshot the next capture returns the very same bitmap, so the shot went
        // back to a pool.
        assertSame(shot, ScreenShotUtils.screenshot(0));

        // A display of a different size gives a shot of the new size, not a pooled 8 by 6 bitmap.
        DisplayStandIn.install(screen(5, 9));
        Bitmap rotated = ScreenShotUtils.screenshot(0);
        assertEquals(5, rotated.getWidth());
        assertEquals(9, rotated.getHeight());
    }

    @Test
    public void decodingGivesRawPixelsOrNull() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        screen(7, 3).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Four bytes per pixel, so 7 by 3 pixels give 84 bytes.
        assertEquals(7 * 3 * 4, ScreenShotUtils.getBitmapForData(png.toByteArray()).length);
        // Undecodable bytes and a missing file both give null.
        assertNull(ScreenShotUtils.getBitmapForData(new byte[]{1, 2, 3}));
        assertNull(ScreenShotUtils.getBitmapForPath("/nonexistent/screen.png"));
    }
}
