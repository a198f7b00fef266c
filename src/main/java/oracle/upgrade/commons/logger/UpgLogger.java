package oracle.upgrade.commons.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Logger used by every class. Each entry goes to the main file in English. The localized text of
 * the two- and three-argument forms goes to the local (user-facing) log, and warnings and errors
 * also go to the incidents log, when these are set. Debug entries are written only when the
 * logger was built with debug on. Instances are made by UpgLoggerBuilder and are thread-safe.
 */
public final class UpgLogger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final LogFile main;
    private final LogFile local;
    private final LogFile incidents;
    private final boolean debug;

    UpgLogger(LogFile main, LogFile local, LogFile incidents, boolean debug) {
        this.main = main;
        this.local = local;
        this.incidents = incidents;
        this.debug = debug;
    }

    LogFile getLocal() {
        return local;
    }

    LogFile getIncidents() {
        return incidents;
    }

    public boolean isDebug() {
        return debug;
    }

    public void debug(String text) {
        if (debug) {
            log(Level.DEBUG, text, null, null);
        }
    }

    public void info(String text) {
        log(Level.INFO, text, null, null);
    }

    public void info(String text, String localizedText) {
        log(Level.INFO, text, null, localizedText);
    }

    public void info(String text, Throwable t) {
        log(Level.INFO, text, t, null);
    }

    public void info(String text, Throwable t, String localizedText) {
        log(Level.INFO, text, t, localizedText);
    }

    public void warn(String text) {
        log(Level.WARN, text, null, null);
    }

    public void warn(String text, String localizedText) {
        log(Level.WARN, text, null, localizedText);
    }

    public void warn(String text, Throwable t) {
        log(Level.WARN, text, t, null);
    }

    public void warn(String text, Throwable t, String localizedText) {
        log(Level.WARN, text, t, localizedText);
    }

    public void error(String text) {
        log(Level.ERROR, text, null, null);
    }

    public void error(String text, String localizedText) {
        log(Level.ERROR, text, null, localizedText);
    }

    public void error(String text, Throwable t) {
        log(Level.ERROR, text, t, null);
    }

    public void error(String text, Throwable t, String localizedText) {
        log(Level.ERROR, text, t, localizedText);
    }

    /**
     * Closes the files of this logger, the shared local and incidents logs included. Used for the
     * global and job loggers, which own them.
     */
    public void stopLogger() {
        stopStageLogger();
        if (local != null) {
            local.close();
        }
        if (incidents != null) {
            incidents.close();
        }
    }

    /**
     * Closes only the main file; the local and incidents logs stay open for the logger that
     * shared them.
     */
    public void stopStageLogger() {
        if (main != null) {
            main.close();
        }
    }

    private void log(Level level, String text, Throwable t, String localizedText) {
        String time = LocalDateTime.now().format(TIME);
        String entry = time + " " + level + " [" + Thread.currentThread().getName() + "] " + text;
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            entry += System.lineSeparator() + trace.toString().trim();
        }
        if (main != null) {
            main.write(entry);
        }
        if (incidents != null && (level == Level.WARN || level == Level.ERROR)) {
            incidents.write(entry);
        }
        if (local != null && localizedText != null) {
            local.write(time + " " + level + " " + localizedText);
        }
    }

    private enum Level {
        DEBUG, INFO, WARN, ERROR
    }
}
