package oracle.upgrade.commons.processes;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Drains a process output stream on a thread of its own, so the process never blocks on a full
 * pipe.
 */
public final class ReadInputStream {

    private ReadInputStream() {
    }

    /**
     * Starts a thread that reads the stream to its end, appending each line and a line separator
     * to out and, when fileName is not null, writing it to that file (replacing its content).
     * Callers join() the returned thread before using out.
     *
     * @param in       stream to read
     * @param out      receives the lines
     * @param fileName file that also receives the lines, or null
     * @param logger   logger
     * @return the started thread
     */
    public static Thread asynchronousRead(final InputStream in, final StringBuffer out, final String fileName,
                                          final UpgLogger logger) {
        Thread reader = new Thread(() -> {
            Writer file = null;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                if (fileName != null) {
                    file = new FileWriter(fileName);
                }
                String line;
                while ((line = br.readLine()) != null) {
                    out.append(line).append(Constants.NEW_LINE);
                    if (file != null) {
                        file.write(line);
                        file.write(Constants.NEW_LINE);
                    }
                }
            } catch (IOException e) {
                logger.warn("Error reading the process output" + (fileName != null ? " into " + fileName : ""), e);
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        logger.warn("Error closing " + fileName, e);
                    }
                }
            }
        });
        reader.start();
        return reader;
    }
}
