/*
 * Console command that aborts a single job. The constructor takes the job number from the command
 * text and builds a JobFlowController for that job and this command, which analyzes it right away.
 * detach() and requireConfirmation() both follow the controller's canContinue(). execute() prints
 * the controller's error when the job cannot continue. Otherwise it marks the job QUEUED in the
 * shared abort queue and lets AbortJob carry out the abort against the dispatchers table.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.AbortJob;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.TaskState;

/**
 * Class responsible for the terminal option abort the user can choose
 * <p>
 * It is responsible for validation the command and execute it after user approval. Also, it is handling the execution
 * details for the job related abort.
 */

public final class Abort extends Cmd {
    private final Language lang = Language.getInstance();

    private final int jobNo;
    private final UpgLogger logger;
    private final Map<String, AutoUpgDispatcher> dispatchersTable;
    private final JobFlowController jobFlowController;

    public Abort(String cmd, UpgLogger logger, Map<String, AutoUpgDispatcher> dispatchersTable) {
        // The job number is the token after the last space, so "abort 5" gives "5". A command with
        // no space uses the whole string, and a token that is not a number makes Integer.valueOf
        // throw NumberFormatException from the constructor.
        final String jobNoStr = cmd.substring(cmd.lastIndexOf(" ") + 1);
        this.jobNo = Integer.valueOf(jobNoStr);
        this.logger = logger;
        this.dispatchersTable = dispatchersTable;
        this.jobFlowController = new JobFlowController(jobNo, logger, this);

        // Analysis runs at construction, so canContinue() already has its answer before detach(),
        // requireConfirmation() or execute() consult it.
        jobFlowController.analyzeCommand();
    }

    @Override
    public void synchronous() {
        jobFlowController.printSyncMsgToConsole();
    }

    @Override
    public void execute() {
        if (!jobFlowController.canContinue()) {
            jobFlowController.printErrorMsgToConsole();
            return;
        }

        // The job enters the shared abort queue as QUEUED before AbortJob starts, so the abort
        // queue listing shows it while the abort runs.
        AutoUpgMain.abortQueue.put(jobNo, TaskState.QUEUED);

        AbortJob aborter = new AbortJob(jobNo, dispatchersTable, logger);
        aborter.abortJobNo();
    }

    @Override
    public boolean detach() {
        // Detach and confirmation are requested only for a command the controller accepted; a
        // rejected abort goes straight to the error message in execute().
        return jobFlowController != null && jobFlowController.canContinue();
    }

    @Override
    public boolean requireConfirmation() {
        return jobFlowController != null && jobFlowController.canContinue();
    }

    @Override
    public String question() {
        return lang.txt("A_1", jobNo);
    }
}
