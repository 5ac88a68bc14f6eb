/*
 * Runs the version, uid and libc probes under Robolectric, expecting SDK 35 with preview SDK 0,
 * and sets the process uid through ShadowProcess.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.version.VersionChecks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceProbesTest {

    @Test
    public void versionChecksAtSdk35() {
        assertEquals(0, VersionChecks.getPreviewSdkInt());
        assertTrue(VersionChecks.isAtLeastAndroid11());
        assertTrue(VersionChecks.isAtLeastAndroid13());
        assertTrue(VersionChecks.isAtLeastAndroid14());
    }

    @Test
    public void isRootOnlyForUidZero() {
        ShadowProcess.setUid(0);
        assertTrue(RandomUtil.isRoot());
        ShadowProcess.setUid(10001);
        assertFalse(RandomUtil.isRoot());
    }

    @Test
    public void libcProbeReadsTheElfMachine() throws Exception {
        File libc = new File("/system/lib/libc.so");
        // The probe reads /system/lib/libc.so on the machine running the test, so the test
        // requires that file to be absent and expects a missing file to count as not x86.
        assertFalse("this machine has " + libc, libc.exists());
        assertTrue(LibcArchProbe.isNotX86());
        // Records whether /system had to be made, so the finally block removes only what the test
        // created.
        File created = libc.getParentFile().exists() ? null : new File("/system");
        libc.getParentFile().mkdirs();
        // The probe has to read this header's machine field as x86, which turns isNotX86 false.
        byte[] header = {0x7f, 'E', 'L', 'F', 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 3, 0};
        Files.write(libc.toPath(), header);
        try {
            assertFalse(LibcArchProbe.isNotX86());
        } finally {
            libc.delete();
            if (created != null) {
                new File("/system/lib").delete();
                created.delete();
            }
        }
    }
}
