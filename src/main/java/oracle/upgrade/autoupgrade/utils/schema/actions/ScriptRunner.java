/*
 * Launches an external user-action command and copies its combined stdout and stderr line by line
 * into an action log, using a background thread. The two runScript overloads differ only in where
 * the log goes and which UserAction they consult. Per-database runs use the UpgradeConfig
 * preupgrade or postupgrade directory, and global runs use the AutoUpgrade log directory from
 * Settings. Both log the start and the trace file, then call execute, which waits for the process
 * and then for the reader. SQLAction reuses stdoutReader for sqlplus output.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Execute a script and read its output stream.
 */
class ScriptRunner {

    private ScriptRunner() {}

    static void runScript(UpgLogger logger, boolean before, UpgradeConfig uc,
                          List<String> cmd) {

        Language lang = Language.getInstance();
        String time;
        String actionLog;
        UserAction action;

        // Pre- and post-upgrade runs both write a file named action_stdout.log and are told apart
        // only by directory. The action is looked up again here so its critical flag belongs to
        // the script being run.
        if (before) {
            time = "before";
            actionLog = uc.path(Directories.PREUPGRADE_DIR.name())
                    + File.separator + "action_stdout.log";
            action = uc.getBeforeAction();
        } else {
            time = "after";
            actionLog = uc.path(Directories.POSTUPGRADE_DIR.name())
                    + File.separator + "action_stdout.log";
            action = uc.getAfterAction();
        }

        logger.info(lang.entxt("SR_EXECUTING", time),
                lang.txt("SR_EXECUTING", time));
        logger.info(lang.entxt("SR_EXEC_TRACES", actionLog),
                lang.txt("SR_EXEC_TRACES", actionLog));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Merging stderr into stdout lets the single reader thread capture both streams. It also
        // leaves no stderr pipe unread, so the child cannot stall on a full buffer there.
        pb.redirectErrorStream(true);

        execute(pb, actionLog, logger, action, time);
    }

    static void runScript(UpgLogger logger, boolean before, Settings settings,
                          List<String> cmd) {

        Language lang = Language.getInstance();
        String time;
        String actionLog;
        UserAction action;

        // Global logs share one directory, so the file name carries the moment:
        // before_action_stdout.log for a before run, after_action_stdout.log for an after run.
        if (before) {
            time = "before";
            actionLog = settings.getAutoUpgLogs() + File.separator
                    + "before_action_stdout.log";
            action = settings.getBeforeAction();
        } else {
            time = "after";
            actionLog = settings.getAutoUpgLogs() + File.separator
                    + "after_action_stdout.log";
            action = settings.getAfterAction();
        }

        logger.info(lang.entxt("SR_EXECUTING", time),
                lang.txt("SR_EXECUTING", time));
        logger.info(lang.entxt("SR_EXEC_TRACES", actionLog),
                lang.txt("SR_EXEC_TRACES", actionLog));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);

        execute(pb, actionLog, logger, action, time);
    }

    private static void execute(ProcessBuilder pb, String actionLog,
                                UpgLogger logger, UserAction action,
                                String time) {

        Language lang = Language.getInstance();

        try {

            // The child starts in the JVM's temp directory, so relative paths in the command or
            // script resolve there.
            pb.directory(new File(System.getProperty("java.io.tmpdir")));
            Process p = pb.start();

            Thread reader = stdoutReader(p, actionLog, logger);

            // Handling timeout could be nice
            int exit = p.waitFor();
            // Joining the reader after waitFor makes sure the whole output is in the log before
            // the end message. The exit code is only logged, so a non-zero exit does not trigger
            // the critical handling below.
            reader.join();
            logger.info(lang.entxt("SR_ACTION_END", exit));

        } catch (IOException e) {
            logger.warn(
                    lang.entxt("SR_ACTION_EXCEPTION", Utilities.formatTrace(e)));
            // Only an IOException, such as a command that cannot be started, reaches this check. A
            // critical action aborts with IllegalStateException, and otherwise the run continues
            // after a warning.
            if (action.isCritical()) {
                logger.error(
                        lang.entxt("SR_CRITICAL_ERR", time, action.getScript()),
                        lang.txt("SR_CRITICAL_ERR", time, action.getScript()));
                throw new IllegalStateException(
                        "Execution error on critical user action");
            } else {
                logger.warn(lang.entxt("SR_ERR_CONTINUE"));
            }
        } catch (InterruptedException ie) {
            // The interrupt status is restored for callers further up. The method still returns
            // normally, so a critical action is not escalated.
            Thread.currentThread().interrupt();
            logger.error(lang.entxt("SR_INTERRUPTION"));
        }
    }

    /**
     * stdout reader
     *
     * @param process Process to read
     * @param actionLog filename
     * @param logger   logger
     * @return the started reader thread
     */
    static Thread stdoutReader(Process process, String actionLog,
                             UpgLogger logger) {
        Language lang = Language.getInstance();
        // Output is copied on a separate thread named usr-action-rdr, returned started; a caller
        // that doesn't join it may return while it is still writing.
        Thread reader = new Thread(() -> {
            final Path path = Paths.get(actionLog);
            // CREATE plus APPEND keeps output from earlier runs in the same file. The stdout
            // starts marker written first divides one run's section from the next.
            final StandardOpenOption[] options = {StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND};

            // Output is decoded with the platform default charset and written as UTF-8, and each
            // line ends with the platform separator. try-with-resources closes the process stream
            // and the file even on error.
            try (InputStream stdout = process.getInputStream();
                 BufferedReader br = new BufferedReader(
                         new InputStreamReader(stdout));
                 BufferedWriter bw = Files.newBufferedWriter(path,
                         StandardCharsets.UTF_8, options)) {

                String line;
                bw.append("stdout starts").append(System.lineSeparator());

                while ((line = br.readLine()) != null) {
                    bw.append(line).append(System.lineSeparator());
                }

            } catch (IOException e) {
                // A read or write failure is only warned about on this thread and never reaches
                // the caller.
                logger.warn(
                        lang.entxt("SR_READ_IO_ERR", Utilities.formatTrace(e)));
            }
        }, "usr-action-rdr");
        reader.start();
        return reader;
    }
}
