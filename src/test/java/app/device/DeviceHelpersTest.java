/*
 * Drives the device helpers against real files in a per-test TemporaryFolder and against real
 * shells on the machine running the tests. The shell test needs an su that grants root, since it
 * expects the root shell to report uid 0.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrezo.mobileanjian.ipc.ClientService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class DeviceHelpersTest {
    /**
     * Matches a four-digit year followed by month, day, hour, minute and second in two digits
     * each.
     */
    private static final String TIMESTAMP = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File write(String name, String content) throws Exception {
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Sets the file's length without writing content, creating the file if absent, so the
     * tracker's size checks can be driven cheaply.
     */
    private static File sized(File file, long length) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file;
    }

    @Test
    public void fileHelpersHashCopyLogAndAddNoise() throws Exception {
        File source = write("a.txt", "abc");
        // A directory gives null rather than a hash.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.fileMd5(source));
        assertNull(FileUtil.fileMd5(temp.getRoot()));

        // The target starts longer than the source, so the check shows that copyFile truncates
        // rather than overwriting in place.
        File target = write("b.txt", "longer old content");
        FileUtil.copyFile(source, target);
        assertEquals("abc", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        // The logs folder does not exist yet, so appendLogLine has to create missing parents.
        String log = new File(temp.getRoot(), "logs/run.log").getPath();
        FileUtil.appendLogLine(log, "first", true);
        FileUtil.appendLogLine(log, "second", true);
        List<String> lines = Files.readAllLines(new File(log).toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).matches("second\\. time: " + TIMESTAMP));
        // With false the file is rewritten, leaving only the new line.
        FileUtil.appendLogLine(log, "third", false);
        assertEquals(1, Files.readAllLines(new File(log).toPath()).size());

        String original = "the quick brown fox";
        String noisy = new String(FileUtil.addNoise(original.getBytes()));
        int added = noisy.length() - original.length();
        assertTrue("added " + added, added >= 5 && added <= 70);
        // Walks the original's characters in order through the noisy text, so noise may only be
        // inserted, never replace or reorder characters.
        int at = 0;
        for (char c : original.toCharArray()) {
            at = noisy.indexOf(c, at) + 1;
            assertTrue("lost " + c, at > 0);
        }
    }

    @Test
    public void unexpectedStopLogGoesToTheSessionDataDir() throws Exception {
        ClientService.ClientContext = new ClientService.Context();
        ClientService.ClientContext.session = new ClientService.Session();
        ClientService.ClientContext.session.dataDir = new ClientService.DataDir();
        ClientService.ClientContext.session.dataDir.path = new File(temp.getRoot(), "data").getPath();
        try {
            UnexpectedStopLog.appendLog("engine died");
            UnexpectedStopLog.appendLog("again");
        } finally {
            // Reset in finally so the static context does not leak into other tests.
            ClientService.ClientContext = null;
        }
        List<String> lines = Files.readAllLines(new File(temp.getRoot(), "data/unexpected_stop.log").toPath());
        assertEquals(2, lines.size());
        // A bracketed stamp, two spaces, then the message; the data folder did not exist before
        // appendLog.
        assertTrue(lines.get(0), lines.get(0).matches("\\[" + TIMESTAMP + "]  engine died"));
    }

    @Test
    public void soTrackerAsksForReloadUntilAKnownLargeFileStaysTheSame() throws Exception {
        // The tracker keeps static state across calls, so each setPath starts a new case; an empty
        // path asks for reload with its own status.
        MqmSoTracker.setPath("");
        assertTrue(MqmSoTracker.needsReload());
        assertEquals("mqm so path is empty", MqmSoTracker.status);

        File so = new File(temp.getRoot(), "libmqm.so");
        MqmSoTracker.setPath(so.getPath());
        assertTrue(MqmSoTracker.needsReload());
        assertTrue(MqmSoTracker.status, MqmSoTracker.status.startsWith("mqm so missing"));

        // A 1 KB file exists but is flagged too small and still needs a reload.
        sized(so, 1024);
        assertTrue(MqmSoTracker.needsReload());
        assertTrue(MqmSoTracker.sizeTooSmall);

        // After growing to 5 MB and a fresh setPath, the file is accepted.
        sized(so, 5L * 1024 * 1024);
        MqmSoTracker.setPath(so.getPath());
        assertFalse(MqmSoTracker.needsReload());
        assertFalse(MqmSoTracker.sizeTooSmall);

        // Growing the same file to 6 MB without setPath counts as a replacement, so the tracker
        // remembers the size it accepted.
        sized(so, 6L * 1024 * 1024);
        assertTrue(MqmSoTracker.needsReload());
        assertTrue(MqmSoTracker.status, MqmSoTracker.status.startsWith("mqm so replaced, size changed"));
    }

    @Test
    public void arrayChecksAndRandomLetters() {
        assertTrue(ArrayUtils.hasNull(new Object[]{"a", null}));
        assertFalse(ArrayUtils.hasNull(new Object[]{"a"}));
        assertTrue(ArrayUtils.isEmpty(null));
        assertTrue(ArrayUtils.isEmpty(new Object[0]));
        assertFalse(ArrayUtils.isEmpty(new Object[]{"a"}));
        assertTrue(RandomUtil.randomLetters(12).matches("[a-z]{12}"));
        assertEquals("", RandomUtil.randomLetters(0));
    }

    @Test
    public void shellReportsExitCodeAndErrorsAndStopsAtItsTimeout() {
        // id -u writes to the error stream so its output reaches errorMsg, since standard output
        // is discarded; exit 3 then becomes the exit code.
        ShellExecutor.CommandResult root = ShellExecutor.execute(
                new String[]{"id -u >&2", "exit 3"}, true, true, 10);
        assertEquals(3, root.exitCode);
        assertEquals("0", root.errorMsg.trim());

        ShellExecutor.CommandResult failed = ShellExecutor.execute(
                new String[]{"ls /nonexistent-dir"}, false, true, 10);
        assertTrue(failed.exitCode != 0);
        assertTrue(failed.errorMsg, failed.errorMsg.contains("nonexistent-dir"));

        // With a one-second limit the sleep 5 shell is destroyed, giving -1 well before its five
        // seconds.
        long start = System.currentTimeMillis();
        assertEquals(-1, ShellExecutor.execute(new String[]{"sleep 5"}, false, true, 1).exitCode);
        assertTrue(System.currentTimeMillis() - start < 4000);
    }
}
