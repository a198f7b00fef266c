/*
 * Collects the options for a DBUpgradeInspector through chained setters and fills in defaults when
 * create() is called. Callers get an instance from newInstance, chain any setters, then call
 * create(). create() makes temporary files for missing before, during and after files, falls back
 * to the JVM temp directory for the log base and temp directory, and derives the steady data and
 * failed-checks log name from the stage. The inspector is handed this builder itself and reads the
 * settled values through the getters.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

@SuppressWarnings("unused")
public class DBUIBuilder {

    /**
     * Selects which set of checks the inspector uses; autoupgradeMode and preupgradeMode switch
     * it, and the last call wins.
     */
    enum ChecksSet {PREUPGRADE, AUTOUPGRADE}

    ;

    /**
     * The only way to obtain a builder, since the constructor is private.
     */
    public static DBUIBuilder newInstance(UpgradeConfig uc, UpgLogger logger) {
        return new DBUIBuilder(uc, logger);
    }

    // ====================================== All the DB Up Inspector profile options will be here ======================================

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    /**
     * These stay null until a setter gives a path or create() fills them with new empty temp
     * files.
     */
    private File beforeUpgPFile = null;
    private File duringUpgPFile = null;
    private File afterUpgPFile = null;

    private String logsBase = null;
    private String tempDir = null;

    private SteadyData steadyData = null;

    /**
     * Defaults to PRECHECKS. It also feeds the default steady data and the failed-checks log name,
     * so it must be set before create() to affect them.
     */
    private Stage stage = Stage.PRECHECKS;

    private JobProgress jobProgress = null;

    /**
     * Used unless preupgradeMode is called.
     */
    private ChecksSet checksSet = ChecksSet.AUTOUPGRADE;

    private String failedChecksLogName = null;

    /**
     * Read once per builder and used as the default for both logsBase and tempDir.
     */
    private final String systemTempDir = System.getProperty("java.io.tmpdir");

    // ********************************************************************************************************************

    private DBUIBuilder(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    // ********************************************************************************************************************

    public DBUpgradeInspector create() {
        // Each default is applied only while the field is still null, so a second create() call
        // reuses the values from the first instead of making new temp files.
        try {
            if (beforeUpgPFile == null) {
                // Files.createTempFile makes an empty file in the default temp directory, with a
                // random name between the prefix and suffix.
                beforeUpgPFile = Files.createTempFile("before", ".txt").toFile();
            }

            if (duringUpgPFile == null) {
                duringUpgPFile = Files.createTempFile("during", ".txt").toFile();
            }

            if (afterUpgPFile == null) {
                afterUpgPFile = Files.createTempFile("after", ".txt").toFile();
            }

            if (logsBase == null) {
                logsBase = systemTempDir;
            }

            if (tempDir == null) {
                tempDir = systemTempDir;
            }

            // Built with the stage current at this call; a later stage() call does not change it.
            if (steadyData == null) {
                steadyData = SteadyData.newInstance(uc, logger, stage);
            }

            if (failedChecksLogName == null) {
                // Uses logsBase after its own default has been applied above. Example: logsBase
                // /tmp and stage PRECHECKS give /tmp/failed_prechecks.log.
                failedChecksLogName = logsBase + File.separator + "failed_" + stage.name().toLowerCase() + ".log";
            }

        } catch (Exception e) {
            // Any failure is printed, then rethrown as IllegalStateException carrying only the
            // message, not the original exception as cause.
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage());
        }

        return new DBUpgradeInspector(this);
    }

    // ********************************************************************************************************************

    public DBUIBuilder before(String before) {
        // Only wraps the path; nothing here checks that the file exists.
        beforeUpgPFile = new File(before);
        return this;
    }

    public DBUIBuilder after(String after) {
        afterUpgPFile = new File(after);
        return this;
    }

    public DBUIBuilder during(String during) {
        duringUpgPFile = new File(during);
        return this;
    }

    // ********************************************************************************************************************

    public DBUIBuilder logsBase(String logsBase) {
        // Creates the directory when it is missing. Files.createDirectory makes a single level, so
        // the parent must already exist. On failure the builder throws IllegalStateException and
        // keeps its previous logsBase.
        if (!Files.exists(Paths.get(logsBase))) {
            try {
                Files.createDirectory(Paths.get(logsBase));
                this.logsBase = logsBase;

            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage());
            }
        } else {
            this.logsBase = logsBase;
        }

        return this;
    }

    // ********************************************************************************************************************

    public DBUIBuilder tempDir(String tempDir) {
        // Stored as given, without checking or creating the directory.
        this.tempDir = tempDir;
        return this;
    }

    // ********************************************************************************************************************

    public DBUIBuilder steadyData(SteadyData steadyData) {
        // Supplying steady data here skips the default that create() would build.
        this.steadyData = steadyData;
        return this;
    }

    // ********************************************************************************************************************

    public DBUIBuilder stage(Stage stage) {
        this.stage = stage;
        return this;
    }

    // ********************************************************************************************************************

    public DBUIBuilder jobProgress(JobProgress jobProgress) {
        this.jobProgress = jobProgress;
        return this;
    }

    // ********************************************************************************************************************

    public DBUIBuilder autoupgradeMode() {
        checksSet = ChecksSet.AUTOUPGRADE;
        return this;
    }

    // ********************************************************************************************************************

    public DBUIBuilder preupgradeMode() {
        checksSet = ChecksSet.PREUPGRADE;
        return this;
    }

    // ********************************************************************************************************************

    public DBUIBuilder failedChecksLogName(String name) {
        // Overrides the derived default name; the name is used as given and is not resolved
        // against logsBase.
        failedChecksLogName = name;
        return this;
    }

    // ********************************************************************************************************************

    public UpgradeConfig getUc() {
        return uc;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public File getBeforeUpgPFile() {
        return beforeUpgPFile;
    }

    public File getDuringUpgPFile() {
        return duringUpgPFile;
    }

    public File getAfterUpgPFile() {
        return afterUpgPFile;
    }

    public String getLogsBase() {
        return logsBase;
    }

    public String getTempDir() {
        return tempDir;
    }

    public SteadyData getSteadyData() {
        return steadyData;
    }

    public Stage getStage() {
        return stage;
    }

    public JobProgress getJobProgress() {
        return jobProgress;
    }

    public ChecksSet getChecksSet() {
        return checksSet;
    }

    public String getFailedChecksLogName() {
        return failedChecksLogName;
    }
}
