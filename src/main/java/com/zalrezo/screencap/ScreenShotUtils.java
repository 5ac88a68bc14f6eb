/*
 * Captures the device screen as an ARGB_8888 Bitmap by reaching hidden SurfaceControl,
 * ScreenCapture and IWindowManager APIs through reflection, choosing one of four capture paths by
 * SDK level. The static initializer resolves only the handles needed for the running SDK level,
 * and screenshot() holds a shared lock while it dispatches to the matching path. Except on the
 * pre-Android 9 path, each path turns the raw capture into a mutable software bitmap, copies it
 * into a bitmap taken from a pool keyed by size, and returns that pooled bitmap. Callers hand it
 * back through recycleScreenshot. Two separate helpers decode encoded image bytes or files into
 * raw pixel arrays.
 */
package com.zalrezo.screencap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.view.IWindowManager;
import android.view.SurfaceControl;

import screen.ScreenSize;
import settings.SettingsHolder;
import pool.BitmapPool;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class ScreenShotUtils {
    /**
     * Pool for the current capture size; sPoolW and sPoolH record that size, and -1 means no pool
     * has been built yet.
     */
    private static BitmapPool sPool;
    private static int sPoolW = -1;
    private static int sPoolH = -1;

    /**
     * Held by screenshot() and recycleScreenshot(), so a pool swap during capture and a release
     * back into the pool cannot overlap.
     */
    private static final Object lock = new Object();

    /**
     * Each reflective handle is set only in the SDK range that uses it and stays null elsewhere.
     */
    private static Method screenshotMethodPreV9;
    private static Method screenshotMethodV9Plus;

    private static Class<?> surfaceControlClass;
    private static Class<?> screenCaptureClass;
    private static Class<?> captureArgsClass;
    private static Class<?> captureArgsBuilderClass;
    private static Class<?> screenCaptureListenerClass;
    private static Class<?> synchronousScreenCaptureListenerClass;
    private static Class<?> screenshotHardwareBufferClass;

    private static Method getPhysicalDisplayIdsMethod;
    private static Method getPhysicalDisplayTokenMethod;
    private static Method captureDisplayMethod;
    private static Method getHardwareBufferMethod;
    private static Method asBitmapMethod;
    /**
     * These four are shared: the Android 12 block binds them on DisplayCaptureArgs.Builder, and
     * the Android 14 block rebinds setSourceCrop and build on ScreenCapture.CaptureArgs.Builder.
     */
    private static Method setSourceCropMethod;
    private static Method setPixelFormatMethod;
    private static Method setSizeMethod;
    private static Method buildMethod;
    private static Method createSyncCaptureListenerMethod;
    private static Method getBufferMethod;

    private static Class<?> displayCaptureArgsBuilderClass;
    private static Constructor<?> displayCaptureArgsBuilderConstructor;

    static {
        // Failures are swallowed, so any handle left null makes its capture path throw inside its
        // own try, and that path then returns null.
        try {
            surfaceControlClass = Class.forName("android.view.SurfaceControl");

            // The four SDK ranges (below P, P to R, S to T, U and above) do not overlap, so
            // exactly one block runs.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P ) {
                screenshotMethodPreV9 = surfaceControlClass.getMethod("screenshot", int.class, int.class);
            }

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&Build.VERSION.SDK_INT<Build.VERSION_CODES.S)
            {
                screenshotMethodV9Plus = surfaceControlClass.getMethod("screenshot", Rect.class, int.class, int.class, int.class);
            }

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&& Build.VERSION.SDK_INT<Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                getPhysicalDisplayIdsMethod = SurfaceControl.class.getDeclaredMethod("getPhysicalDisplayIds");
                getPhysicalDisplayTokenMethod = SurfaceControl.class.getDeclaredMethod("getPhysicalDisplayToken", long.class);

                captureDisplayMethod = SurfaceControl.class.getDeclaredMethod("captureDisplay", Class.forName("android.view.SurfaceControl$DisplayCaptureArgs"));
                screenshotHardwareBufferClass = Class.forName("android.view.SurfaceControl$ScreenshotHardwareBuffer");
                getHardwareBufferMethod = screenshotHardwareBufferClass.getMethod("getHardwareBuffer");
                asBitmapMethod = screenshotHardwareBufferClass.getDeclaredMethod("asBitmap");

                displayCaptureArgsBuilderClass = Class.forName("android.view.SurfaceControl$DisplayCaptureArgs$Builder");
                displayCaptureArgsBuilderConstructor = displayCaptureArgsBuilderClass.getDeclaredConstructor(IBinder.class);
                setSourceCropMethod = displayCaptureArgsBuilderClass.getDeclaredMethod("setSourceCrop", Rect.class);
                setPixelFormatMethod = displayCaptureArgsBuilderClass.getDeclaredMethod("setPixelFormat", int.class);
                setSizeMethod = displayCaptureArgsBuilderClass.getDeclaredMethod("setSize", int.class, int.class);
                buildMethod = displayCaptureArgsBuilderClass.getDeclaredMethod("build");
            }
            // The inner catch prints the failure but keeps any handles resolved before it.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    screenCaptureClass = Class.forName("android.window.ScreenCapture");
                    captureArgsClass = Class.forName("android.window.ScreenCapture$CaptureArgs");
                    captureArgsBuilderClass = Class.forName("android.window.ScreenCapture$CaptureArgs$Builder");
                    screenCaptureListenerClass = Class.forName("android.window.ScreenCapture$ScreenCaptureListener");
                    synchronousScreenCaptureListenerClass = Class.forName("android.window.ScreenCapture$SynchronousScreenCaptureListener");
                    screenshotHardwareBufferClass = Class.forName("android.window.ScreenCapture$ScreenshotHardwareBuffer");

                    setSourceCropMethod = captureArgsBuilderClass.getDeclaredMethod("setSourceCrop", Rect.class);
                    buildMethod = captureArgsBuilderClass.getDeclaredMethod("build");

                    createSyncCaptureListenerMethod = screenCaptureClass.getMethod("createSyncCaptureListener");
                    // This captureDisplay takes a display id, the built CaptureArgs and a listener
                    // that receives the result.
                    captureDisplayMethod = IWindowManager.class.getMethod("captureDisplay", int.class, captureArgsClass, screenCaptureListenerClass);

                    getBufferMethod = synchronousScreenCaptureListenerClass.getMethod("getBuffer");
                    asBitmapMethod = screenshotHardwareBufferClass.getMethod("asBitmap");
                    getHardwareBufferMethod = screenshotHardwareBufferClass.getMethod("getHardwareBuffer");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception ignored) {
        }
    }


    /**
     * Rebuilds the pool only when the size changes; for example, a 1080x2400 pool gets a 2400x1080
     * capture after rotation, so its cached bitmaps are recycled and cleared under poolLock before
     * a fresh pool is built.
     */
    private static void ensurePool(int w, int h) {
        if (sPool == null || sPoolW != w || sPoolH != h) {
            if (sPool != null) {
                synchronized (sPool.poolLock) {
                    for (Bitmap bmp : sPool.bitmaps) if (!bmp.isRecycled()) bmp.recycle();
                    sPool.bitmaps.clear();
                }
            }
            sPool = new BitmapPool(w, h, Bitmap.Config.ARGB_8888, 2);
            sPoolW = w; sPoolH = h;
        }
    }


    /**
     * When display settings are enabled, the capture asks for the ScreenSize dimensions; otherwise
     * it passes 0,0.
     */
    private static Bitmap screenshotPreAndroid9() {
        Bitmap bitmap = null;
        try {
            if (SettingsHolder.INSTANCE.settings.displaySettings.enabled) {
                bitmap = (Bitmap) screenshotMethodPreV9.invoke(null, ScreenSize.width, ScreenSize.height);
            } else {
                bitmap = (Bitmap) screenshotMethodPreV9.invoke(null, 0, 0);
            }
            // Throws if invoke returned null, which sends control to the catch and yields null.
            bitmap.getConfig();

        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Releases the buffer behind the capture; a null buffer or any reflection failure is ignored.
     */
    private static void closeHardwareBufferQuietly(Object screenshotHardwareBufferObj) {
        try {
            HardwareBuffer hb = (HardwareBuffer) getHardwareBufferMethod.invoke(screenshotHardwareBufferObj);
            if (hb != null) {
                hb.close();
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Returns the decoded pixels in the bitmap's own layout, not the encoded bytes; a 100x50 image
     * decoded as ARGB_8888 gives 100*50*4 = 20,000 bytes. Null data throws on data.length.
     */
    public static byte[] getBitmapForData(byte[] data) {

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // 图片不存在 没找到
        if (bitmap == null) {
            return null;
        }
        // A heap ByteBuffer from allocate() is array-backed, so array() returns exactly the copied
        // pixels.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        // 返回二进制
        return byteBuffer.array();
    }

    /**
     * Same conversion as getBitmapForData, reading from a file path; a missing or undecodable file
     * gives null.
     */
    public static byte[] getBitmapForPath(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // 图片不存在 没找到
        if (bitmap == null) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        // 返回二进制
        return byteBuffer.array();
    }

    /**
     * A bitmap matching the current pool size goes back into the pool; any other size, such as one
     * from a replaced pool or a raw pre-Android 9 capture, is recycled. It does nothing when no
     * pool exists or bmp is null.
     */
    public static void recycleScreenshot(Bitmap bmp) {
        // Under the capture lock, so a pool that a capture is replacing is never read half-built.
        synchronized (lock) {
            if (sPool == null || bmp == null) return;
            if (bmp.getWidth() == sPoolW && bmp.getHeight() == sPoolH) {
                sPool.release(bmp);
            } else {
                bmp.recycle();
            }
        }
    }


    /**
     * The rotation argument is used only on the Android 9 to 11 path; the other paths ignore it.
     */
    public static Bitmap screenshot(int rotation) {
        synchronized (lock) {

            //Android14
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                return screenshot14();
            }

            /* Android 12*/
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S &&Build.VERSION.SDK_INT<Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                return screenshot12();
            }

            /*Android9 ～Android11*/
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P &&Build.VERSION.SDK_INT <Build.VERSION_CODES.S) {

                return ScreenShotUtils.screenshotAndroid9Plus(rotation);
            }

            /* Android 9 以下 */
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P)
            {
                return ScreenShotUtils.screenshotPreAndroid9();
            }

            return null;
        }
    }

    /**
     * Captures the first physical display; an empty id array throws, and the catch turns that into
     * a null result.
     */
    public static Bitmap screenshot12() {
        Bitmap bitmap =null;
        try {

            // 获取 physical display ID 数组
            long[] displayIds = (long[]) getPhysicalDisplayIdsMethod.invoke(null);

            // 以第一个 physical display ID 为参数，调用 getPhysicalDisplayToken 方法获取 IBinder
            IBinder token  = (IBinder) getPhysicalDisplayTokenMethod.invoke(null, displayIds[0]);


            // The builder setters are chained through their return values, and build() comes last
            // to produce the DisplayCaptureArgs.
            Object builder = displayCaptureArgsBuilderConstructor.newInstance(token);
            builder = setSourceCropMethod.invoke(builder, new Rect());
            builder = setPixelFormatMethod.invoke(builder, PixelFormat.RGBA_8888);

            builder = setSizeMethod.invoke(builder, 0, 0);

            Object displayCaptureArgs = buildMethod.invoke(builder);


            // captureDisplay is static here, so it is invoked with a null receiver.
            Object screenshotHardwareBufferObj = captureDisplayMethod.invoke(null, displayCaptureArgs);

            if (screenshotHardwareBufferObj != null) {
                //调用 asBitmap() 方法
                Bitmap hwBmp = (Bitmap) asBitmapMethod.invoke(screenshotHardwareBufferObj);
                // 先拿到软件位图再关闭 HardwareBuffer
                Bitmap soft = null;

                try {
                    // force=true always copies, even when asBitmap's result already looks mutable
                    // ARGB_8888, because that bitmap reads from the buffer closed right after.
                    soft = toSoftwareBitmap(hwBmp, true);
                } finally {
                    closeHardwareBufferQuietly(screenshotHardwareBufferObj);
                }

                // 先判空，截图失败就别折腾
                if (soft == null) {

                    return null;
                }
                // 复用池
                ensurePool(soft.getWidth(), soft.getHeight());
                // The returned bitmap is the pooled copy, not soft, so callers hold a bitmap the
                // pool can take back in recycleScreenshot.
                Bitmap dst = sPool.acquire();
                // 全量拷贝
                new Canvas(dst).drawBitmap(soft, 0, 0, null);
                // 覆盖完了，soft 可以回池或销毁
                bitmap =dst;
                // soft has exactly the pool's dimensions, so it is offered to the pool instead of
                // being recycled.
                sPool.release(soft);
            }
        } catch (Exception ignored) {
        }
        return bitmap;
    }




    /**
     * Targets display 0 with an empty source crop; the synchronous listener makes getBuffer return
     * the result once captureDisplay has been invoked.
     */
    public static Bitmap screenshot14() {
        Rect sourceCrop = new Rect(0, 0, 0, 0);

        try {
            IWindowManager windowManager = IWindowManager.Stub.asInterface(
                    ServiceManager.getServiceOrThrow("window"));

            // Builds CaptureArgs through the builder's no-argument constructor; the crop is set on
            // the builder before build().
            Object captureArgsBuilder = captureArgsBuilderClass.newInstance();
            setSourceCropMethod.invoke(captureArgsBuilder, sourceCrop);

            Object captureArgs = buildMethod.invoke(captureArgsBuilder);
            Object captureListener = createSyncCaptureListenerMethod.invoke(null);

            // The window manager binder is the receiver here, unlike the static Android 12 call.
            captureDisplayMethod.invoke(windowManager, 0, captureArgs, captureListener);

            Object screenshotHardwareBufferObj = getBufferMethod.invoke(captureListener);


            if (screenshotHardwareBufferObj != null) {
                //调用 asBitmap() 方法
                Bitmap hwBmp = (Bitmap) asBitmapMethod.invoke(screenshotHardwareBufferObj);
                // android14 记得留坑→先拿到软件位图再关闭 HardwareBuffer
                Bitmap soft = null;

                try {
                    // force=true copies the pixels out before the HardwareBuffer is closed in the
                    // finally block.
                    soft = toSoftwareBitmap(hwBmp, true);
                } finally {
                    closeHardwareBufferQuietly(screenshotHardwareBufferObj);
                }

                // 先判空，截图失败就别折腾
                if (soft == null) {

                    return null;
                }

                // 复用池
                ensurePool(soft.getWidth(), soft.getHeight());
                // The pool copy is returned, so soft can be released right after the draw.
                Bitmap dst = sPool.acquire();
                // 全量拷贝
                new Canvas(dst).drawBitmap(soft, 0, 0, null);
                // 覆盖完了，soft 可以回池或销毁
                sPool.release(soft);
                return dst;

            } else {

                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

    }

    /**
     * Passes an empty crop and 0x0 size along with the caller's rotation to the P to R screenshot
     * overload.
     */
    private static Bitmap screenshotAndroid9Plus(int rotation) {
        Bitmap bitmap = null;
        try {
            Rect sourceCrop = new Rect(0, 0, 0, 0);

            Bitmap raw = (Bitmap) screenshotMethodV9Plus.invoke(
                    null,
                    sourceCrop,
                    0,                    // width = 0 -> 用默认分辨率
                    0,                    // height = 0 -> 同上
                    rotation              // 显示方向
            );
            // API28~30: 先转软件位图，原始图可立即回收省内存
            Bitmap soft = toSoftwareBitmap(raw);

            // 先判空，截图失败就别折腾
            if (soft == null) {
                return null;
            }

            // 复用池
            ensurePool(soft.getWidth(), soft.getHeight());
            // Without force, soft may be the raw capture itself when it was already mutable
            // ARGB_8888; in either case it is released to the pool after the copy.
            bitmap=sPool.acquire();
            // 全量拷贝
            new Canvas(bitmap).drawBitmap(soft, 0, 0, null);
            // 覆盖完了，soft 可以回池或销毁
            sPool.release(soft);
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }


    /**
     * Copies only when src is not already a mutable ARGB_8888 bitmap.
     */
    private static Bitmap toSoftwareBitmap(Bitmap src) {
        return toSoftwareBitmap(src, false);
    }

    /**
     * Returns null for null input; otherwise returns src itself, or a mutable ARGB_8888 copy.
     */
    private static Bitmap toSoftwareBitmap(Bitmap src, boolean force) {
        if (src == null) return null;

        // The fast path is skipped when force is set, so forced callers always get a separate
        // bitmap.
        if (!force && src.getConfig() == Bitmap.Config.ARGB_8888 && src.isMutable()) return src;

        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        // src is recycled even when copy yields null, so callers must not touch src after this
        // call and must treat a null return as a failed capture.
        src.recycle();
        return out;
    }

}
