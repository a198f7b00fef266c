package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Class responsible to handle list jobs
 */
public final class Lsj extends Cmd {
    private final Language lang = Language.getInstance();

    /**
     * A value of 0 means no limit. truncateJobs becomes true only through setN().
     */
    private int n;
    private int jobCounter = 0;
    private String jobStatus;
    private String cmd;
    private boolean truncateJobs;
    private List<Job> jobs;
    private TableBuilder<Job> tableBuilder;

    /**
     * Instantiates new job list object
     */
    public Lsj(String cmd) {
        this.jobs = new ArrayList<>();
        this.tableBuilder = new TableBuilder<>();

        this.n = 0;
        this.jobCounter = 0;
        this.jobStatus = "";
        this.truncateJobs = false;
        this.cmd = cmd;
    }


    /**
     * Set job status command entry
     * @param jobStatus if -r print only running jobs. If -f print only finished jobs to console
     */
    private void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }


    /**
     * Get job status command entry
     * @return jobStatus if -r print only running jobs. If -f print only finished jobs to console
     */
    private String getJobStatus() {
        return jobStatus;
    }


    /**
     * Set the number of n jobs to be shown to console
     * @param n maximum number of jobs to show.
     */
    private void setN(int n) {
        this.truncateJobs = true;
        this.n = n;
    }


    /**
     * Get the number of n jobs to be shown to console
     * @return n maximum number of jobs to show.
     */
    private int getN() {
        return n;
    }


    /**
     * Get the total number of jobs in list
     * @return job counter as int variable
     */
    private int getJobCounter() {
        return jobCounter;
    }


    /**
    * Get all jobs in memory map storage.
    * Add jobs to job list.
    */
    private void getAllJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            jobs.add(entry.getValue());
            this.jobCounter++;
        }
    }


    /**
     * Get N number of jobs in memory map storage.
     * Add jobs to job list.
     */
    private void getNJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            // The loop stops once n jobs are collected, so "lsj -n 3" lists at most the first 3
            // entries of jobsTable.
            if (this.jobCounter == getN()) {
                break;
            }
            jobs.add(entry.getValue());
            this.jobCounter++;
        }
    }


    /**
     * Get running jobs in memory map storage.
     * Add running jobs to job list.
     */
    private void getRunningJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            if (entry.getValue().getStatus() != Status.RUNNING) {
                continue;
            }
            jobs.add(entry.getValue());
            this.jobCounter++;
            // The loop stops at the nth matching job, and the counter is clamped to n. For
            // example, n=2 with three running jobs lists 2 and reports 2.
            if (truncateJobs && getN() != 0 && this.jobCounter > getN() - 1) {
                this.jobCounter = getN();
                break;
            }
        }
    }


    /**
     * Get finished jobs in memory map storage.
     * Add finished jobs to job list.
     */
    private void getFinishedJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            if (entry.getValue().getStatus() != Status.FINISHED) {
                continue;
            }
            jobs.add(entry.getValue());
            this.jobCounter++;
            if (truncateJobs && getN() != 0 && this.jobCounter > getN() - 1) {
                this.jobCounter = getN();
                break;
            }
        }
    }


    /**
     * Configure jobs table to be shown to console
     */
    private void buildJobsTable() {
        this.tableBuilder.addColumn(this.lang.txt("TB_JOBID"),          Job::getJobId);
        this.tableBuilder.addColumn(this.lang.txt("TB_DBNAME"),         Job::getDbname);
        this.tableBuilder.addColumn(this.lang.txt("TB_STAGE"),          Job::getStageName);
        this.tableBuilder.addColumn(this.lang.txt("TB_OPERATION"),      Job::getOperationName);
        this.tableBuilder.addColumn(this.lang.txt("TB_STATUS"),         Job::getStatusName);
        this.tableBuilder.addColumn(this.lang.txt("TB_START_TIME"),     Job::getFormattedStartTime);
        this.tableBuilder.addColumn(this.lang.txt("TB_END_TIME"),       Job::getFormattedEndTime);
        this.tableBuilder.addColumn(this.lang.txt("TB_UPDATED"),        Job::getFormattedLastUpdateTime);
        this.tableBuilder.addColumn(this.lang.txt("TB_MESSAGE"),        Job::getMessage);
    }


    @Override
    public void execute() {

        if (AutoUpgMain.jobsTable.size() == 0) {
            System.out.println(this.lang.txt("LSJ_1"));
            return;
        }

        buildJobsTable();

        // These are substring checks. When both flags appear, "-f" takes precedence over "-r".
        if (this.cmd.contains("-f")) {
            setJobStatus(Status.FINISHED.toString());
        } else if (cmd.contains("-r")) {
            setJobStatus(Status.RUNNING.toString());
        }

        if (this.cmd.contains("-n")) {
            // The limit is the last space-separated token, so "lsj -r -n 2" gives 2. A non-numeric
            // last token throws NumberFormatException.
            setN(Integer.valueOf(this.cmd.split(" ")[this.cmd.split(" ").length - 1]));
        }

        if (AutoUpgMain.jobsTable.size() == 0) {
            System.out.println(this.lang.txt("LSJ_2"));
            return;
        }

        // A status filter takes precedence, and any -n then caps the filtered rows. -n alone uses
        // getNJobs(), and n=0 with no filter lists every job.
        if(getJobStatus().equals(Status.FINISHED.toString())) {
            getFinishedJobs();
        } else if(getJobStatus().equals(Status.RUNNING.toString())) {
            getRunningJobs();
        } else if (getN() != 0) {
            getNJobs();
        } else {
            getAllJobs();
        }

        // Rows follow jobsTable iteration order. They are not sorted here.
        System.out.println(tableBuilder.createString(jobs));

        // The count is the number of rows collected, not the size of jobsTable.
        System.out.println(this.lang.txt("LSJ_3", getJobCounter()));
    }
}
