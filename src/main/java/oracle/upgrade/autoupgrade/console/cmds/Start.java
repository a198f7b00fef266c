/*
 * Starts the main job flow, then copies the dispatchers the starter reports into the shared
 * dispatcher table, and always asks to be detached.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;

public final class Start extends Cmd {

    private final JobsStarter jobsStarter;
    private final Map<String, AutoUpgDispatcher> dispatchersTable;

    public Start(JobsStarter jobsStarter, Map<String, AutoUpgDispatcher> dispatchersTable) {
        this.jobsStarter = jobsStarter;
        this.dispatchersTable = dispatchersTable;
    }

    @Override
    protected void execute() {
        jobsStarter.startMainFlow();
        // This runs after startMainFlow, and putAll replaces any entry already held under the same
        // key.
        dispatchersTable.putAll(jobsStarter.getJobs());
    }

    @Override
    public boolean detach() {
        return true;
    }
}
