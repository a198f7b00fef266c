/*
 * Runs one check against one container as a Callable task and reports the outcome through shared
 * objects. call() first places a STARTED result in the shared multimap under the container name,
 * runs the check, and counts down the shared latch whether or not the check threw. It then logs
 * the outcome and swaps the placeholder for the final result marked FINISHED. Every JobProgress
 * call is skipped when no progress object was given.
 */
package oracle.upgrade.commons.dbinspector;

import java.util.concurrent.Callable;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.WLatch;

@SuppressWarnings({"strictfp", "unused"})
public class CheckTrigger implements Callable<ResultGear> {

    private final Language lang = Language.getInstance();

    private final Check check;
    private final String oh;
    private final String conName;
    private final UpgLogger localLogger;
    private final JobProgress jobProgress;
    private final WLatch latch;
    private final Multimap<String, ResultGear> checksQueue;

    // ********************************************************************************************************************

    public CheckTrigger(Check check,
                        String oh,
                        String conName,
                        JobProgress jobProgress,
                        WLatch latch,
                        Multimap<String, ResultGear> checksQueue) {

        this.check = check;
        this.oh = oh;
        this.conName = conName;
        // The logger is taken from the check, so the check must be non-null when the task is
        // built.
        this.localLogger = check.getLogger();
        this.jobProgress = jobProgress;
        this.latch = latch;
        this.checksQueue = checksQueue;
    }

    // ********************************************************************************************************************

    @Override
    public ResultGear call() {

        // Placeholder result, registered below so the check shows up in the queue before it runs.
        ResultGear gear = new ResultGear(conName, check.getCheckName(), "STARTED");

        if (jobProgress != null) {
            jobProgress.updatePDBChecksRun(conName, check.getCheckName(), 0, "");
        }

        // Keeps the exact placeholder instance so it can be removed at the end, after gear has
        // been replaced by the check's own result.
        ResultGear old = gear;
        checksQueue.put(conName, gear);
        boolean crashed = false;

        try {
            localLogger.info(lang.entxt("DBUI_CHECK_RUN_START", check.getCheckName(), conName));
            gear = check.presentInDb(oh, conName);

        } catch (Exception e) {
            localLogger.error(lang.entxt("DBUI_CHECK_ERROR", check.getCheckName(), conName), e);
            crashed = true;

        } finally {
            // Counting down in finally releases a waiter on the latch even when the check throws.
            // This happens before the queue entry is updated, so a released waiter may still see
            // the STARTED placeholder.
            latch.countDown();
        }

        String enMsg, result;
        // If the check threw, gear is still the placeholder, so the error message here and the
        // FINISHED status below both come from it.
        if (crashed || gear.isExecutionError()) {
            enMsg = lang.entxt("DBUI_XXCHECK", conName, check.getCheckName(), check.getSeverity(), gear.getErrorMessage());
            localLogger.error(enMsg);

            enMsg = lang.entxt("DBUI_CHECK_RUN_FINISH", check.getCheckName(), conName, "RUNTIME_ERR");
            localLogger.info(enMsg);

            if (jobProgress != null) {
                jobProgress.addCheckWithError(conName, check.getCheckName(), "");
            }

        } else {
            // A check that ran without an execution error is reported as SUCCESSFUL or FAILURE,
            // and only failures are recorded in the progress.
            result = gear.isSuccessful() ? "SUCCESSFUL" : "FAILURE";
            enMsg = lang.entxt("DBUI_CHECK_RUN_FINISH", check.getCheckName(), conName, result);
            localLogger.info(enMsg);

            if (result.equalsIgnoreCase("FAILURE") && jobProgress != null) {
                jobProgress.addCheckFailed(conName, check.getCheckName(), "");
            }
        }

        gear.setStatus("FINISHED");

        if (jobProgress != null) {
            jobProgress.updatePDBChecksRun(conName, check.getCheckName(), 1, "");
        }

        // Remove, then put, replaces the placeholder with the final result under the same
        // container key.
        checksQueue.remove(conName, old);
        checksQueue.put(conName, gear);

        return gear;
    }

    // ********************************************************************************************************************

    @Override
    public String toString() {
        return check.getCheckName();
    }

    // ********************************************************************************************************************

    public String getConName() {
        return conName;
    }
}
