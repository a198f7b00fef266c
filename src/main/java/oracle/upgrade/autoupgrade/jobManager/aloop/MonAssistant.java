/*
 * Periodically inspects running jobs. Each monitored job is first checked for a stalled heartbeat
 * and then handed to the DBMonitor built for its job id in the constructor. A job counts as hung
 * when the whole minutes since its last update reach the heartbeat-retries parameter. It is then
 * reported on standard error and in the log, and its database is flagged as hanging in the
 * MonitorState map shared with the caller, which keeps later runs quiet.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.DBMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

@SuppressWarnings("WeakerAccess")
public class MonAssistant extends TimerEvent {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    /**
     * Keyed by job id and filled only in the constructor, from the jobs JobsReporter knows at that
     * moment.
     */
    private final Map<Integer, DBMonitor> dbMonitors = new HashMap<>();
    /**
     * Read from the global AutoUpgMain.settings when the instance is created, not from the
     * constructor's settings argument; it is compared with whole minutes since a job's last
     * update.
     */
    private final int JOB_TIMEOUT_THRESHOLD =
            Integer.parseInt(AutoUpgMain.settings.sysParam(SysParameter.HEARTBEAT_HEARTBEAT_RETRIES));
    /**
     * Shared with the caller and keyed by database name; the hanging flag set here stops a hung
     * job from being reported on every run.
     */
    private final Map<String, MonitorState> dbMonitorState;
    private final Settings settings;

    public MonAssistant(Settings settings, Map<String, MonitorState> dbMonitorState) {
        this.logger = settings.getLogger();
        this.dbMonitorState = dbMonitorState;
        this.settings = settings;
        logger.info(lang.entxt("START"));
        for (Job job : JobsReporter.getAllJobs()) {
            dbMonitors.put(job.getJobId(),
                    new DBMonitor(job, settings.getDbSettings(job.getDbname()), settings.getDepMode(), this.logger));
        }
    }

    @Override
    @SuppressWarnings("all")
    public int timer() {
        // Parsed on each call from the heartbeat sleep system parameter, so a non-numeric value
        // throws NumberFormatException.
        return Integer.parseInt(AutoUpgMain.settings.sysParam(SysParameter.HEARTBEAT_HEARTBEAT_SLEEP));
    }

    @Override
    public int initialDelay() {
        return 60;
    }

    /**
     * Check for jobs that are running per {@link DBMonitor} status and check that they are not hanging.
     *
     * @see DBMonitor
     */
    @Override
    public void run() {
        List<Job> runningJobs = JobsReporter.getRunningJobs();
        for (Job job : runningJobs) {
            logger.info(lang.entxt("JM_START", job.getJobId(), job.getDbname()));
            // Unmonitored jobs get neither the hung check nor their DBMonitor run.
            if (!job.isMonitored()) {
                logger.info(lang.entxt("JM_SKIP", job.getJobId(), job.getDbname()));
                continue; // we are not monitoring this job
            }
            checkForHungJob(job);
            DBMonitor monitor;
            // A job missing from dbMonitors, such as one started after construction, still gets
            // the hung check above.
            if ((monitor = dbMonitors.get(job.getJobId())) != null) {
                monitor.runDBMonitors();
            }
        }
    }

    private void checkForHungJob(Job job) {
        LocalDateTime lastUpdate = job.getLastUpdate();
        LocalDateTime cTime = LocalDateTime.now();
        // until with MINUTES counts only complete minutes: a last update at 10:00:00 and now at
        // 10:02:59 give 2, so with a threshold of 3 nothing is reported until 10:03:00.
        long minutesPassed = lastUpdate.until(cTime, ChronoUnit.MINUTES);
        logger.info(lang.entxt("JM_JOB_INSPECTION", job.getJobId(), job.getDbname(), cTime, lastUpdate, minutesPassed));
        if (minutesPassed >= JOB_TIMEOUT_THRESHOLD) {
            reportHungJob(job, minutesPassed);
        }
    }

    private void reportHungJob(Job job, long minutesPassed) {
        // Needs an entry for the job's database in dbMonitorState; once that entry is flagged as
        // hanging, this returns before printing, so the database is not reported again while the
        // flag stays set.
        if (dbMonitorState.get(job.getDbname()).isHanging()) {
            return;
        }
        logger.info(lang.entxt("JM_HUNGJOB", job.getDbname()));
        UpgradeConfig uc = Objects.requireNonNull(settings.getDbSettings(job.getDbname()));
        // The same report text goes to standard error here and to the log as a warning below.
        System.err.
                print(lang.
                        txt("JM_HUNGJOB_REPORT",
                                job.getJobId(),
                                job.getDbname(),
                                job.getStageName(),
                                job.getOperationName(),
                                job.getStatusName(),
                                job.getMessage(),
                                uc.path(Directories.JOB_DIRECTORY.name()),
                                minutesPassed));
        logger.warn(lang.
                txt("JM_HUNGJOB_REPORT",
                        job.getJobId(),
                        job.getDbname(),
                        job.getStageName(),
                        job.getOperationName(),
                        job.getStatusName(),
                        job.getMessage(),
                        uc.path(Directories.JOB_DIRECTORY.name()),
                        minutesPassed));
        dbMonitorState.get(job.getDbname()).setHanging();
    }
}
