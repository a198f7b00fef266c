package oracle.upgrade.commons.logger;

import java.io.File;

/**
 * Builds an UpgLogger whose files live under the logs directory given to the constructor. The
 * local and incidents logs are either new files or shared with another logger.
 */
public final class UpgLoggerBuilder {

    private final String logsDir;
    private LogFile main = null;
    private LogFile local = null;
    private LogFile incidents = null;
    private boolean debug = false;

    public UpgLoggerBuilder(String logsDir) {
        this.logsDir = logsDir;
    }

    /**
     * Main log file, e.g. "autoupgrade.log".
     */
    public UpgLoggerBuilder newAppender(String fileName) {
        this.main = new LogFile(new File(logsDir, fileName));
        return this;
    }

    /**
     * User-facing log that receives the localized texts.
     */
    public UpgLoggerBuilder newLocalAppender(String name) {
        this.local = new LogFile(new File(logsDir, name));
        return this;
    }

    /**
     * Log that receives the warnings and errors.
     */
    public UpgLoggerBuilder newIncidentsAppender(String name) {
        this.incidents = new LogFile(new File(logsDir, name));
        return this;
    }

    public UpgLoggerBuilder shareLocalLoggers(UpgLogger logger) {
        this.local = logger.getLocal();
        return this;
    }

    public UpgLoggerBuilder shareIncidentLoggers(UpgLogger logger) {
        this.incidents = logger.getIncidents();
        return this;
    }

    public UpgLoggerBuilder debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public UpgLogger create() {
        return new UpgLogger(main, local, incidents, debug);
    }
}
