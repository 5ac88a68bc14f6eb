/*
 * Runs a batch of commands in one su or sh process by writing them to its standard input, and
 * reports the shell's exit code together with its collected error output. A daemon thread drains
 * the error pipe while the commands are written, so the shell does not stall on a full pipe. The
 * error text is read only after that thread is joined.
 */
package app.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs shell commands in su (root) or sh.
 */
public class ShellExecutor {

    /**
     * errorMsg holds the shell's error text, or the exception's text when starting or feeding the
     * shell failed.
     */
    public static class CommandResult {
        public final int exitCode;
        public final String errorMsg;

        public CommandResult(int exitCode, String errorMsg) {
            this.exitCode = exitCode;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Writes the commands, then "exit", to the shell and waits at most timeoutSeconds. A shell
     * still running then is destroyed and the exit code is -1, as it is when the shell cannot
     * start. The error output is kept only when needResultMsg is set; standard output is dropped.
     */
    public static CommandResult execute(String[] commands, boolean root, boolean needResultMsg, int timeoutSeconds) {
        int exitCode = -1;
        final ByteArrayOutputStream error = new ByteArrayOutputStream();
        Process process = null;
        try {
            File devNull = new File("/dev/null");
            // When needResultMsg is false, the error stream goes to /dev/null, so the reader
            // thread sees end of stream at once and errorMsg stays empty.
            process = new ProcessBuilder(root ? "su" : "sh")
                    .redirectOutput(devNull)
                    .redirectError(needResultMsg ? ProcessBuilder.Redirect.PIPE : ProcessBuilder.Redirect.to(devNull))
                    .start();
            final InputStream err = process.getErrorStream();
            Thread reader = new Thread(() -> {
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = err.read(buf)) != -1) {
                        error.write(buf, 0, len);
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            OutputStream os = process.getOutputStream();
            for (String command : commands) {
                os.write((command + "\n").getBytes());
            }
            // The trailing exit ends the shell after the last command, and closing the stream
            // gives it end of input, so waitFor can return. A command's own exit, as in exit 3,
            // ends it earlier with that code.
            os.write("exit\n".getBytes());
            os.flush();
            os.close();
            if (process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                exitCode = process.exitValue();
                reader.join();
            } else {
                // On timeout the reader is not joined, so errorMsg holds only what arrived before
                // this point.
                process.destroy();
            }
        } catch (Exception e) {
            if (process != null) {
                process.destroy();
            }
            return new CommandResult(-1, e.toString());
        }
        return new CommandResult(exitCode, error.toString());
    }
}
