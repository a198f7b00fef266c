/*
 * Boots AutoUpgrade: main builds the single instance, whose constructor runs the command-line
 * chain to obtain a file lock, the Settings and a JobsMonitor; start then prints the banner,
 * starts the monitor and runs the console until it returns. The static queues, job table, monitor,
 * latch and settings are shared state that other classes reach through this class. After the
 * console ends, the lock is released, the logger is stopped and the exit code reflects any aborted
 * or failed jobs. main waits for the monitor only once the jobsDone latch has counted down, then
 * exits the JVM with that code.
 */
package oracle.upgrade.autoupgrade.boot;

import java.io.File;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import oracle.upgrade.autoupgrade.config.CLIProcessor;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.console.Core;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ExitCode;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;

/**
 * Launcher to initialize all the required resources.
 *
 */
public final class AutoUpgMain {

    /**
     * Bounded to 1024 entries: once full, ArrayBlockingQueue blocks put and fails offer.
     */
    public static final BlockingQueue<String>            cmdQueue = new ArrayBlockingQueue<>(1024);
    /**
     * Concurrent map keyed by job number; this same instance is handed to CLIProcessor, which
     * passes it to its ContextFinder link.
     */
    public static final Map<Integer, Job>                jobsTable = new ConcurrentHashMap<>();
    public static final Map<Integer, TaskState>          restoreQueue = new HashMap<>();
    public static final Map<Integer, TaskState>          abortQueue = new HashMap<>();

    public static JobsMonitor jobsMonitor = null;
    /**
     * Stays null unless assigned elsewhere; main joins the monitor only when this is non-null and
     * already at zero.
     */
    public static CountDownLatch jobsDone = null;
    public static Settings settings = null;
    private final UpgLogger logger;
    /**
     * Instance field initializers run before the constructor body, so these resource bundles are
     * added to the shared Language before the command-line chain runs, and any text looked up
     * there can resolve.
     */
    private final Language lang = Language.getInstance(). addResource("/resources/common/lang/text").
            addResource("/resources/autoupgrade/lang/text").
            addResource("/resources/common/error_mgtm/errors").
            populate();

    private static AutoUpgMain instance = null;

    // Lock file held while AutoUpgrade runs; released once the console finishes.
    private final FileLock fileLock;
    private final String lockFile;

    /**
     * Anything the chain throws leaves this constructor before settings or jobsMonitor are set,
     * and reaches main's handlers.
     */
    private AutoUpgMain(String[] args) {

        CLIProcessor processor = new CLIProcessor(args, jobsTable);
        SettingsGear settingsGear = processor.processCLIParams();

        this.fileLock = settingsGear.getFileLock();
        this.lockFile = settingsGear.getLockFile();
        // settings is static and must be assigned before JobsMonitor is built from it and before
        // the logger is read from it.
        settings = settingsGear.getSettings();
        jobsMonitor = new JobsMonitor(settings);
        this.logger = settings.getLogger();
    }

    /**
     * Only the first call builds the instance; later calls return that instance and ignore their
     * own args.
     */
    public static AutoUpgMain newInstance(String[] args) {
        if (instance == null) {
            instance = new AutoUpgMain(args);
        }
        return instance;
    }

    public int start(){
        return autoUpgrade();
    }

    /**
     * A boot that stops on request (help, version, sample file, clear recovery data) ends
     * normally; a configuration error is printed and ends with a failing exit code.
     */
    public static void main(String[] args) throws InterruptedException {
        int exitCode;
        try {
            exitCode = newInstance(args).start();
            // Once every job is done, the jobs monitor protects the logs and removes the state
            // files after the console stops: the run ends when it has.
            if (jobsDone != null && jobsDone.getCount() == 0) {
                jobsMonitor.join();
            }
        } catch (BootStopRequest stop) {
            exitCode = ExitCode.ALL_IS_FINE.getVal();
        } catch (ConfigurationError error) {
            System.err.println(error.getMessage());
            exitCode = ExitCode.FINISHED_WITH_EXCEPTIONS.getVal();
        }
        // Always ends the JVM with the chosen code, which also stops any threads still running.
        System.exit(exitCode);
    }

    private int autoUpgrade() {
        try {

            // On a first run, an empty database list ends the run early with a success code,
            // before the monitor or the console start; a resumed run skips this count check.
            if (settings.isFirstExecution()) {
                if (settings.getDbs().size() == 0) {
                    System.err.println(lang.entxt(("JS_NO_DATABASES_AVAILABLE")));
                    return ExitCode.ALL_IS_FINE.getVal();
                }
                System.out.println(lang.txt("JM_INITIAL_BANNER"));
                logger.info(lang.entxt("JM_STARTING_JOBS"));

                // Only the wording of the summary differs between ANALYZE and other modes; both
                // lines show the database count.
                if (settings.getDepMode().equals(DeployMode.ANALYZE)) {
                    System.out.println(lang.txt("JM_SUMM_ANALYZED", settings.getDbs().size()));
                } else {
                    System.out.println(lang.txt("JM_SUMM_PROC", settings.getDbs().size()));
                }
            } else {
                System.out.println(lang.txt("JM_INITIAL_BANNER"));
                logger.info(lang.entxt("JM_RESUMING_PREV_JOBS"));
            }
            // JobManager.
            jobsMonitor.start();

            // Settings.toString returns a fixed text, so this logs that the settings are
            // initialized, not their values.
            logger.info(lang.entxt("C_CUR_SET", settings.toString()), lang.txt("C_CUR_SET", settings.toString()));
            // Console.
            try {
                Core core = new Core(settings, logger);
                core.start();
            } catch (IllegalStateException | IllegalArgumentException ex) {
                System.err.println(lang.txt("UNEXPECTED_ERR") + " " + ex.getMessage());
                logger.error(lang.entxt("UNEXPECTED_ERR"), ex, lang.txt("UNEXPECTED_ERR"));
            } finally {
                // Runs whether or not the console failed; the lock is released now, but the lock
                // file is removed only when the JVM exits.
                this.fileLock.release();
                new File(this.lockFile).deleteOnExit();
            }

            // Any aborted or failed job changes the exit code.
            if ((JobsReporter.getAbortedJobs().size() != 0) || (JobsReporter.getFailedJobs().size() != 0)) {
                return ExitCode.FINISHED_WITH_EXCEPTIONS.getVal();
            }
        } catch (Exception e) {
            logger.error(lang.entxt("UNEXPECTED_ERR"), e, lang.txt("UNEXPECTED_ERR"));
            return ExitCode.FINISHED_WITH_EXCEPTIONS.getVal();
        } finally {
            // Stops the logger on every path, including the early return for an empty database
            // list.
            logger.stopLogger();
        }

        return ExitCode.ALL_IS_FINE.getVal();
    }
}
