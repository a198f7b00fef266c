/*
 * Holds the state shared by a checks run: a worker thread for the checks, a reporter thread
 * running Gossip, the DBUpgradeInspector and the per-container result map. A subclass fills these
 * fields in. stopNow interrupts whichever threads exist and stops the inspector. failedList turns
 * a failed-checks log, plus an optional error message, into one text for the status entry.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

class AbstractToolBox extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    /**
     * The four protected fields stay null until the subclass sets them, so stopNow and the
     * reporter must tolerate null.
     */
    protected Thread actionWorker = null;
    protected Thread gossipWorker = null;
    protected DBUpgradeInspector dbUpgradeInspector = null;
    protected Map<String, List<CheckResult>> checkList = null;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final boolean isChecks;

    AbstractToolBox(UpgLogger logger, UpgradeConfig uc, Stage stage) {
        this.logger = logger;
        this.uc = uc;
        // True only for PRECHECKS and POSTCHECKS; for example, PREFIXUPS gives false, and the flag
        // is handed to Gossip.
        this.isChecks = (stage == Stage.PRECHECKS || stage == Stage.POSTCHECKS);
    }

    /**
     * Blocks the calling thread until the Gossip reporter thread ends. The reporter is initialised
     * before the action worker starts, so that a worker that lets it start early is not undone here.
     */
    void startGossipWorker() {
        int jobId = getJob().getJobId();
        // The job id names the thread; job 7 gives "rep_checks-7".
        String name = "rep_checks-" + jobId;
        gossipWorker = new Thread(new Gossip(jobId, dbUpgradeInspector, isChecks, uc), name);
        gossipWorker.start();
        try {
            gossipWorker.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the caller still sees the interruption after this
            // method returns without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stopNow() {
        logger.warn(lang.entxt("INTERRUPTED_CHECKS", uc.getDbName()), lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
        if (actionWorker != null) {
            actionWorker.interrupt();
        }
        if (gossipWorker != null) {
            gossipWorker.interrupt();
        }
        // Null fields are skipped, so stopNow can run before any worker has been started.
        if (dbUpgradeInspector != null) {
            dbUpgradeInspector.stopExecution();
        }
    }

    public Map<String, List<CheckResult>> getCheckList() {
        return checkList;
    }

    /**
     * Returns null when the file is absent or empty and runStatus is not 1. Example: a two-line
     * file with runStatus 1 and msgloc null gives the joined lines, a space, and the localized
     * ERROR text.
     */
    String failedList(String failedFileName, int runStatus, String msgloc) {
        List<String> list = new ArrayList<>();
        String failedList = null;
        String msg = msgloc;
        File file = new File(failedFileName);
        if (file.exists()) {
            try {
                list.addAll(Utilities.readFileToAry(failedFileName));
            } catch (IllegalArgumentException e) {
                // A read failure is not rethrown; its message becomes the content, so it still
                // shows up in the result.
                list.add(e.getMessage());
            } finally {
                // Being in finally, the text is built even after a read failure.
                if (list.size() > 0) {
                    failedList = Utilities.list2text(list);
                }
            }
        }
        // Only runStatus 1 appends the message; any other value leaves the file text, or null, as
        // it is.
        if (runStatus == 1) {
            if (msgloc == null) {
                msg = lang.txt("ERROR");
            }
            if (failedList == null) {
                failedList = msg;
            } else {
                failedList = failedList + " " + msg;
            }
        }
        return failedList;
    }
}
