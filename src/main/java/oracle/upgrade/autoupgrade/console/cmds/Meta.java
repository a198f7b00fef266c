/*
 * Diagnostic console command that prints, for each job in the shared jobs table, the final stage
 * JobsReporter calculates for that job's database, and then the remaining count of the jobsDone
 * latch.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.commons.pojos.Job;

public class Meta extends Cmd {

    /**
     * Holds a reference to the shared jobs table itself, so execute() also sees jobs added after
     * this command was built.
     */
    private final Map<Integer, Job> job;

    public Meta(final String cmd, final Settings settings){
        this.job = AutoUpgMain.jobsTable;
    }

    @Override
    public void execute() {
        job.forEach((jobId,jobEntry) -> System.out.println("calculated final stage for each job " + jobId + " " + JobsReporter.calculateFinalStage(jobEntry.getDbname()).name()));
        System.out.println("count down latches: " + AutoUpgMain.jobsDone.getCount());
    }
}
