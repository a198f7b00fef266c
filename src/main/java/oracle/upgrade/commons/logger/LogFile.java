package oracle.upgrade.commons.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * One log file. It is opened in append mode on the first write, creating its directory when
 * missing, so a logger can be built before its directory exists. Writes are serialized, so the
 * same file can be shared by the loggers of several threads.
 */
final class LogFile {

    private final File file;
    private Writer writer = null;

    LogFile(File file) {
        this.file = file;
    }

    /**
     * Appends the text and a line separator and flushes. A file that cannot be written is
     * reported on stderr, and the text is lost.
     */
    synchronized void write(String text) {
        try {
            if (writer == null) {
                File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null && !dir.isDirectory()) {
                    dir.mkdirs();
                }
                writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
            }
            writer.write(text);
            writer.write(System.lineSeparator());
            writer.flush();
        } catch (IOException e) {
            System.err.println("Unable to write the log file " + file.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    /**
     * Closes the file. A later write opens it again in append mode.
     */
    synchronized void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            System.err.println("Unable to close the log file " + file.getAbsolutePath() + ": " + e.getMessage());
        }
        writer = null;
    }
}
