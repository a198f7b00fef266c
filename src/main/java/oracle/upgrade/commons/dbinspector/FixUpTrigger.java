/*
 * Runs the fixup of one check for one container as a Callable task. call() serializes the work per
 * container through a semaphore for exclusive checks. executeFixUp then registers a STARTED
 * placeholder in the shared multimap, logs the planned action, runs the fix, counts down the
 * overall latch plus either the serial or the parallel latch, and replaces the placeholder with
 * the FINISHED result. Progress reporting is skipped without a JobProgress, and per-check messages
 * go to the check's logger while the elapsed time goes to the main logger.
 */
package oracle.upgrade.commons.dbinspector;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.WLatch;

@SuppressWarnings("unused")
public class FixUpTrigger implements Callable<FixupResult> {

    private final Language lang = Language.getInstance();

    private final Check check;
    private final String oh;
    private final String conName;
    private final UpgLogger localLogger;
    /**
     * Main logger, used only for the elapsed-time message; localLogger is the check's own logger.
     */
    private final UpgLogger logger;
    private final WLatch latch, sFxLatch, pFxLatch;
    private final JobProgress jobProgress;
    /**
     * One semaphore per container name, shared by all triggers, so exclusive fixups in the same
     * container run one at a time.
     */
    private final Map<String, Semaphore> mutexes;
    private final Multimap<String, FixupResult> fixupsQueue;

    // ********************************************************************************************************************

    public FixUpTrigger(Check check,
                        String oh,
                        String conName,
                        UpgLogger logger,
                        WLatch latch,
                        WLatch sFxLatch,
                        WLatch pFxLatch,
                        JobProgress jobProgress,
                        Map<String, Semaphore> mutexes,
                        Multimap<String, FixupResult> fixupsQueue) {

        this.check = check;
        this.oh = oh;
        this.conName = conName;
        this.localLogger = check.getLogger();
        this.logger = logger;
        this.latch = latch;
        this.sFxLatch = sFxLatch;
        this.pFxLatch = pFxLatch;
        this.jobProgress = jobProgress;
        this.mutexes = mutexes;
        this.fixupsQueue = fixupsQueue;
    }

    // ********************************************************************************************************************

    @Override
    public FixupResult call() throws InterruptedException {

        // For EXCLUSIVE checks the map must hold a semaphore for conName, otherwise acquire is
        // called on null. Release sits in finally so an exception in the fix does not leave the
        // container locked. If acquire is interrupted, the fix never starts and no latch is
        // counted down.
        if (check.getMutexMode().equals(Check.ExecutionMode.EXCLUSIVE)) {
            Semaphore mutex = mutexes.get(conName);
            mutex.acquire();
            FixupResult result;
            try {
                result = executeFixUp();
            } finally {
                mutex.release();
            }

            return result;
        }

        // Non-exclusive fixups run without taking any permit.
        return executeFixUp();
    }

    // ********************************************************************************************************************

    private FixupResult executeFixUp() {

        long startFix = System.currentTimeMillis();

        FixupResult fixup = new FixupResult(conName, check.getCheckName(), "STARTED");

        if (jobProgress != null) {
            jobProgress.updatePDBFixupsRun(conName, check.getCheckName(), 0, "");
        }

        // Keeps the placeholder instance so it can be removed at the end, after fixup has been
        // replaced by the result of runFix.
        FixupResult old = fixup;
        fixupsQueue.put(conName, fixup);
        String fixError = null;

        try {

            // Called only to get the action for the log message; the fix itself is run by runFix
            // below.
            Action fx = check.fixUpCode(oh, conName, false);

            String fixCode = fx.getCode();

            // Java actions are logged with a fixed description instead of their code.
            if (fx.getType() == Action.Type.JAVA) {
                fixCode = "Java based fixup";
            }

            localLogger.info(lang.entxt("DBUI_RUNNING_FIX", check.getCheckName(),
                    conName, fx.getType(), fixCode));

            fixup = check.runFix(oh, conName, true);

        } catch (Exception e) {
            localLogger.error(lang.entxt("DBUI_FIXUP_ERROR", check.getCheckName(),
                    conName, "RUNTIME_ERR"), e);
            // toString keeps the exception class name along with its message. On this path fixup
            // is still the placeholder.
            fixError = e.toString();

        } finally {
            // Each run counts down exactly two latches: the overall one, plus the serial or the
            // parallel one chosen by isSerialFixUp. Doing this in finally releases waiters even
            // after an exception, and before the queue entry is updated.
            latch.countDown();

            if (check.isSerialFixUp()) {
                sFxLatch.countDown();
            } else {
                pFxLatch.countDown();
            }
        }

        String enMsg;

        // Either a thrown exception or a result flagged as a runtime error counts as failed, and
        // the thrown text takes precedence in the message. Unlike checks, fixups have no separate
        // failure outcome.
        if (fixError != null || fixup.isRuntimeError()) {
            enMsg = lang.entxt("DBUI_XXCHECK", conName, check.getCheckName(), check.getSeverity(),
                    fixError != null ? fixError : fixup.getErrorMessage());
            localLogger.error(enMsg);

            enMsg = lang.entxt("DBUI_FIXUP_FINISH", check.getCheckName(), conName, "RUNTIME_ERR");
            localLogger.info(enMsg);

            if (jobProgress != null) {
                jobProgress.addFixupWithError(conName, check.getCheckName(), "");
            }
        } else {
            localLogger.info(lang.entxt("DBUI_FIXUP_FINISH", check.getCheckName(), conName, "SUCCESSFUL"));
        }

        fixup.setStatus("FINISHED");

        if (jobProgress != null) {
            jobProgress.updatePDBFixupsRun(conName, check.getCheckName(), 1, "");
        }

        fixupsQueue.remove(conName, old);
        fixupsQueue.put(conName, fixup);

        long endFix = System.currentTimeMillis();
        // Elapsed time is reported in whole seconds by integer division, so 2500 ms logs as 2.
        logger.info(lang.entxt("DBUI_1", check.getCheckName(), (endFix - startFix) / 1000, conName));

        return fixup;
    }

    // ********************************************************************************************************************

    public boolean isSerialFixUp() {
        return check.isSerialFixUp();
    }

    // ********************************************************************************************************************

    public byte getWeight() {
        return check.getWeight();
    }

    // ********************************************************************************************************************

    public String getConName() {
        return conName;
    }
}
