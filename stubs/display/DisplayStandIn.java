/*
 * Stand-in for a device's display, for tests only: the device is not rebuilt. It registers an
 * IWindowManager as the "window" service whose captureDisplay hands the capture listener a buffer
 * holding the screen bitmap given here.
 */
package display;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.view.IWindowManager;
import android.window.ScreenCapture;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.ObjIntConsumer;

public final class DisplayStandIn {

    public static void install(Bitmap screen) {
        IWindowManager windowManager = (IWindowManager) Proxy.newProxyInstance(
                IWindowManager.class.getClassLoader(), new Class<?>[]{IWindowManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("captureDisplay")) {
                        resultConsumer(args[2]).accept(new Buffer(screen), 0);
                    }
                    return null;
                });
        ShadowServiceManager.addBinderService("window", IWindowManager.class, windowManager);
    }

    /** The listener keeps the consumer of its result in an ObjIntConsumer field. */
    @SuppressWarnings("unchecked")
    private static ObjIntConsumer<Object> resultConsumer(Object listener) throws IllegalAccessException {
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == ObjIntConsumer.class) {
                    field.setAccessible(true);
                    return (ObjIntConsumer<Object>) field.get(listener);
                }
            }
        }
        throw new IllegalStateException("no result consumer in " + listener.getClass());
    }

    /** A captured screen: asBitmap gives a copy of its pixels; there is no hardware buffer. */
    private static final class Buffer extends ScreenCapture.ScreenshotHardwareBuffer {
        private final Bitmap screen;

        Buffer(Bitmap screen) {
            super(null, ColorSpace.get(ColorSpace.Named.SRGB), false, false);
            this.screen = screen;
        }

        @Override
        public Bitmap asBitmap() {
            // Returns a software ARGB_8888 copy, whereas the platform's asBitmap wraps the
            // captured hardware buffer as a hardware bitmap.
            return screen.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
