/*
 * Static fields shared by the whole process; both are 0 until assigned.
 */
package screen;

/**
 * The configured screen size in pixels.
 */
public class ScreenSize {
    public static int width;
    public static int height;
}
