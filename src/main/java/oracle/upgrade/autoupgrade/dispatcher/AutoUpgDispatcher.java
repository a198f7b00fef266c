/*
 * Runs one upgrade job: it logs a fresh start or a restart, detects a same-version non-CDB to PDB
 * conversion in deploy mode or else validates the supported versions at setup, and then hands
 * execution to a DispatcherExecuteContext built around a checks object and an upgrade object. Both
 * of those objects share a bounded text queue with a daemon reader thread, which records thread
 * ids and prints check and fixup failures. Errors whose action is "Rerun" re-enter run() up to
 * three times. A nesting level ensures that only the outermost run() closes the job, stops the
 * logger and interrupts the reader. killSwitch lets another caller stop the context and mark the
 * job aborted.
 */
package oracle.upgrade.autoupgrade.dispatcher;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherDBHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherExecuteContext;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherOSHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.threads.CheckThreads;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrorControl;
import oracle.upgrade.commons.errors.ErrorManagement;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class AutoUpgDispatcher extends BackBone implements Runnable {

    private final Language lang = Language.getInstance();
    /**
     * Filled by the reader thread with the ids that follow "catctl@" or "monitor@", and read by
     * killSwitch on the caller's thread, so a copy-on-write list lets both threads use it without
     * locking.
     */
    private final List<String> listThreadsIds = new CopyOnWriteArrayList<>();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final UpgLogger globalLogger;
    /**
     * Holds up to 1024 * 2 = 2048 pending messages from the checks and upgrade objects until the
     * reader thread takes them.
     */
    private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(1024 * 2);
    private DispatcherExecuteContext executeContext;
    private ManageStatus manageStatus;
    /**
     * Counts reruns across nested run() calls and is never reset, so one dispatcher instance
     * reruns a job at most three times.
     */
    private int numberResumes = 0;
    private Thread bqueue;
    /**
     * Set by the outermost run() just before it interrupts the reader, so the reader can tell a
     * final interrupt from any other.
     */
    private boolean jobDone = false;
    /**
     * Depth of run() calls re-entered through errorHandling; 0 means the outermost call, which
     * alone finalizes the job.
     */
    private int errorHandlingLevel = 0;
    private final Settings settings;
    /**
     * Details of the last error handled, with its action and error code; if it is still null at
     * the outermost end, the job end time is recorded.
     */
    private oracle.upgrade.commons.pojos.Error error = null;
    private ErrorManagement errorHandler = null;
    private final String userLoggerFullpath;

    /**
     * Creates the dispatcher for a job and prepares its execution context.
     *
     * @param upgCfg
     * @param jobId
     * @param logger
     * @param settings
     */
    public AutoUpgDispatcher(UpgradeConfig upgCfg, int jobId, UpgLogger logger, Settings settings) {
        setJobId(jobId);
        setName("disp-" + jobId);
        this.settings = settings;
        this.logger = logger;
        this.upgCfg = upgCfg;
        this.manageStatus = ManageStatus.getInstance();
        this.globalLogger = this.settings.getLogger();
        this.userLoggerFullpath = upgCfg.path(Directories.JOB_DIRECTORY.name());
        globalLogger.info(lang.entxt("AUD_3", getJob().getJobId(), getJob().getDbname()));
        globalLogger.info(lang.entxt("JM_JOB_UPDATE", getJob().toString()));
        Utilities.printBuildInfo(logger, this.settings.getBuild());

        //Initialize
        AutoUpgChecks autoUpgChecks = new AutoUpgChecks(upgCfg, logger, jobId, queue);
        AutoUpgrade autoUpgrade = new AutoUpgrade(upgCfg, logger, jobId, queue);

        this.executeContext = new DispatcherExecuteContext(upgCfg, getJob().getJobId(), logger, autoUpgChecks, autoUpgrade);

    }

    /**
     * Runs the job, handles its errors and, at the outermost level, finishes the job.
     *
     */
    @Override
    public void run() {

        // A job still in SETUP is starting for the first time; any other stage is a resume, so the
        // operation is reset to PREPARING and old error details are cleared.
        if (getJob().getStage() == Stage.SETUP) {
            updateMessage(lang.entxt("START"));
            globalLogger.info(lang.entxt("AUD_1", upgCfg.getDbName(), settings.getDepMode().name()));
            logger.info(lang.entxt("AUD_1", upgCfg.getDbName(), settings.getDepMode().name()));
        } else {
            updateOperationAndStatus(Operation.PREPARING, Status.RUNNING);
            updateErrorDetails("");
            globalLogger.info(lang.entxt("AUD_2", upgCfg.getDbName(), settings.getDepMode().name()));
            logger.info(lang.entxt("AUD_2", upgCfg.getDbName(), settings.getDepMode().name()));
        }
        getJob().setMonitored(true);
        getJob().initializeMarks();
        boolean sameVer = false;
        try {
            // Any AutoUpgException from the same-version check is caught here and not rethrown, so
            // sameVer stays false and execution continues.
            try {
                // check if we are trying to do non-CDB --> PDB conversion to same version
                if (!"N/A".equals(upgCfg.getTargetCdb())) {
                    if (DispatcherDBHelper.canConvCDBSameVersion(logger, upgCfg)) {
                        sameVer = true;
                    }
                }
            } catch (AutoUpgException aue) {
                if (aue.getMessage().contains(Constants.ERROR1608)) {
                    if (("N/A".equals(upgCfg.getTargetCdb()) && (settings.getDepMode() != DeployMode.DEPLOY))) {
                        // ignore error
                    }
                }
            }
            // Deploy mode with a same-version conversion only sets a flag; otherwise version
            // support is validated only in SETUP, so resumed jobs skip that validation.
            if ((settings.getDepMode() == DeployMode.DEPLOY) && sameVer) {
                setNonCDBToPDBSameVersion(true);
                logger.info(lang.txt("NONCDB_TO_PDB_SAME_VERSION"));
            } else if (getJob().getStage() == Stage.SETUP) {
                oracle.upgrade.commons.helpers.Utilities.validateSupportedVersionForTheUpgradeScenario(
                        upgCfg,
                        logger,
                        settings.getDepMode()
                );
            }
            runDispatcher();
        } catch (AutoUpgException | IllegalArgumentException | IllegalStateException e) {
            // ErrorControl turns the message into error details whose action and error code drive
            // errorHandling.
            errorHandler = ErrorControl.printError(e.getMessage(), logger, userLoggerFullpath, getJob());
            error = errorHandler.getErrorDetails();
            globalLogger.error(lang.entxt("AUD_4", getJob().getJobId(), errorHandler.getErrorDetails().getCause()), e,
                    lang.txt("AUD_4", getJob().getJobId(), errorHandler.getErrorDetails().getCause()));
            logger.error(lang.entxt("AUD_4", getJob().getJobId(), errorHandler.getErrorDetails().getCause()),
                    lang.txt("AUD_4", getJob().getJobId(), errorHandler.getErrorDetails().getCause()));
            try {
                // errorHandling may call run() again on this thread; if it throws, the job is set
                // to ERROR with an internal-error message instead.
                errorHandling();
            } catch (Exception ex) {
                logger.error(lang.entxt("INTERNAL_ERROR"), lang.txt("INTERNAL_ERROR"));
                updateStatusAndMessage(Status.ERROR, lang.txt("DISPATCHER_INTERNAL_ERROR"));
                updateErrorDetails(lang.txt("INTERNAL_ERROR"));
            }
        } catch (Exception ex) {
            globalLogger.error(lang.entxt("EXCEPTION_ERROR"), ex, lang.txt("EXCEPTION_ERROR"));
            logger.error(lang.entxt("EXCEPTION_ERROR"), ex, lang.txt("EXCEPTION_ERROR"));
        }

        // Nested reruns skip this block. For example, the first attempt fails with "Rerun", the
        // level goes to 1 and the nested run succeeds without finalizing; the level returns to 0
        // and this outer call finalizes once.
        if (errorHandlingLevel == 0) {
            if (error == null) {
                setJobEndTime();
            }
            setEndMark(getJob().getStage());
            // A NullPointerException here means the progress tracker has no entry for the
            // upper-cased database name; it is logged as a warning and finishing goes on.
            try {
                manageStatus.getManageProgress().getProgress().getJob(getJob().getDbname().toUpperCase()).setJobDone();
            } catch (NullPointerException e) {
                logger.warn(lang.entxt("NULLPOINTER_ERROR"));
            }
            globalLogger.info(lang.entxt("ENDING_DISPATCHER", upgCfg.getDbName()));
            DispatcherOSHelper.writeStageSummary(getJob().getJobId(), logger);
            logger.info(lang.entxt("ENDING_DISPATCHER", upgCfg.getDbName()));
            // Must be set before the interrupt, because the reader checks it only when take() is
            // interrupted.
            jobDone = true;
            if (bqueue != null) {
                bqueue.interrupt();
            }
            logger.stopLogger();

            updateOperation(Operation.STOPPED);
        }

    }

    /**
     * This method is used to decide what to do on error.
     *
     */
    private void errorHandling() {
        String message = errorHandler.getMessage();
        String action = error.getAction();
        String errorCode = error.getError();
        // "Rerun" resumes only jobs that are not aborted; killSwitch sets ABORTED before calling
        // this method, so a kill always takes the else branch.
        if (action.equals("Rerun") && getJob().getStatus() != Status.ABORTED) {
            // numberResumes values 0, 1 and 2 pass, which allows three reruns; on the fourth
            // failure the job is set to ERROR.
            if (this.numberResumes < 3) {
                this.numberResumes++;
                logger.info(lang.entxt("DISPATCHER_RESUMING", getJob().getJobId(), upgCfg.getDbName()));
                updateOperationAndStatus(Operation.EXECUTING, Status.RUNNING);
                try {
                    this.errorHandlingLevel++;
                    // Re-enters run() recursively on the same thread; the finally block restores
                    // the level even if run() throws.
                    run();
                } finally {
                    this.errorHandlingLevel--;
                }
            } else {
                logger.error(lang.entxt("DISPATCHER_TRIED_TO_RESUME_UNSUCCESSFULLY", message, userLoggerFullpath, getJob().getJobId()));
                updateStatusAndMessage(Status.ERROR, errorCode);
                updateErrorDetails(message);
            }
        } else {
            logger.error(lang.entxt("DISPATCHER_FAILED_DUE_TO_ABORTING", message, getJob().getJobId(), upgCfg.getDbName()));
            // An ABORTED status is kept instead of being overwritten with ERROR.
            if (getJob().getStatus() != Status.ABORTED) {
                updateStatusAndMessage(Status.ERROR, errorCode);
                updateErrorDetails(message);
            }
        }
    }

    /**
     * Cleans all dispatcher trace of execution of resources. This methods is
     * used by kill.
     *
     * @return true if all resource where removed correctly, false if not.
     * @throws AutoUpgException
     */
    public boolean killSwitch() throws AutoUpgException {
        boolean killed;
        try {
            pulse();
            executeContext.killCtx();
            // Stages are compared by their numeric value; from DBUPGRADE onward the kill counts
            // only if the threads whose ids the reader collected are dead, and earlier stages
            // count as killed.
            if (getJob().getStage().getVal() >= Stage.DBUPGRADE.getVal()) {
                killed = CheckThreads.areDbUpgradThreadsDead(listThreadsIds, logger);
            } else {
                killed = true;
            }

        } catch (AutoUpgException e) {
            // A stage that cannot be aborted leaves the job as it is; AbortJob reports it.
            if (e.getMessage().contains(Constants.ERROR1605)) {
                throw e;
            }
            errorHandler = ErrorControl.printError(e.getMessage(), logger, userLoggerFullpath, getJob());
            error = errorHandler.getErrorDetails();
            // The job is marked aborted first, so errorHandling does not resume it through run().
            updateStatusAndMessage(Status.ABORTED, lang.entxt("KILLED_JOB", getJob().getJobId()));
            errorHandling();
            killed = false;
        } catch (Exception e) {
            // The code and text are joined with '#', the same form runDispatcher uses for wrapped
            // errors.
            throw new AutoUpgException(Constants.ERROR1601 + "#" + lang.entxt("DISPATCHER_FAILED_DUE_TO", e.getMessage()));
        }
        // Reached after success and after a failed kill. It is skipped for a stage that cannot be
        // aborted and when another exception is rethrown as ERROR1601.
        updateStatusAndMessage(Status.ABORTED, lang.entxt("KILLED_JOB", getJob().getJobId()));
        return killed;
    }

    /**
     * This method runs the dispatcher and its executeContext.
     *
     * @throws AutoUpgException
     */
    private void runDispatcher() throws AutoUpgException {
        // The reader is started before execution begins, so messages put on the queue during
        // execution are consumed.
        jobHeartbeat();
        try {
            executeContext.executeDispatcher();
        } catch (AutoUpgException e) {
            // AutoUpgException is logged and rethrown unchanged, while any other exception is
            // wrapped under ERROR1601.
            logger.error(lang.entxt("DISPATCHER_FAILED_DUE_TO", e.getMessage()), e);
            throw e;
        } catch (Exception e) {
            String error = lang.txt("DISPATCHER_FAILED_DUE_TO", e.toString());
            logger.error(error, e);
            throw new AutoUpgException(Constants.ERROR1601 + "#" + error);
        }
    }

    /**
     * Starts, unless already running, a daemon thread that reads the job's message queue.
     */
    private void jobHeartbeat() {
        // The name is fixed per job id; if a live thread already has it, as on a rerun, no second
        // reader starts and bqueue keeps its earlier value.
        String queueThreadName = "bqueue-" + getJob().getJobId();
        Predicate<Thread> containsThreadsName = thread -> thread.getName().equals(queueThreadName);

        if (Thread.getAllStackTraces().keySet().stream().anyMatch(containsThreadsName)) {
            return;
        }
        bqueue = new Thread(queueThreadName) {

            @Override
            public void run() {
                String mesg;
                String[] info;
                String formatStr;
                Object[] arguments;
                while (true) {
                    try {
                        // Blocks until a message arrives.
                        String entry = queue.take();
                        if (entry.startsWith("catctl@") || entry.startsWith("monitor@")) {
                            // For "catctl@1234", splitting on "@" gives "1234" at index 1, which
                            // is stored for killSwitch.
                            listThreadsIds.add(entry.split("@")[1]);
                            logger.info(lang.entxt("DBUPGRADE_SAYS", entry));
                        } else if (entry.startsWith("checkerror@@")) {
                            mesg = lang.entxt("CHECK_WITH_RUNNING_EXCEPTION");
                            // For "checkerror@@S@@C@@P", splitting on "@@" gives [checkerror, S,
                            // C, P], so conName is P, stage is S and checkName is C.
                            info = entry.split("@@");
                            formatStr = mesg + "  (conName=\"{0}\",stage=\"{1}\",checkName=\"{2}\")";
                            arguments = new Object[]{info[3], info[1], info[2]};
                            mesg = (MessageFormat.format(formatStr, arguments));
                            // Check and fixup failures go to standard error, not to the job
                            // logger.
                            System.err.println(mesg);
                        } else if (entry.startsWith("fixuperror@@")) {
                            mesg = lang.entxt("FIXUP_WITH_RUNNING_EXCEPTION");
                            info = entry.split("@@");
                            formatStr = mesg + "  (conName=\"{0}\",stage=\"{1}\",checkName=\"{2}\")";
                            arguments = new Object[]{info[3], info[1], info[2]};
                            mesg = (MessageFormat.format(formatStr, arguments));
                            System.err.println(mesg);
                        }
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, and the loop ends only when jobDone is
                        // already true; otherwise the reader keeps looping.
                        Thread.currentThread().interrupt();
                        if (jobDone) {
                            return;
                        }
                    }
                }
            }
        };
        // As a daemon, the reader does not keep the JVM alive if it never sees jobDone.
        bqueue.setDaemon(true);
        bqueue.start();
    }

}
