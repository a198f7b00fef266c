/*
 * Each run looks at every running job's current stage and finds that stage's time limit for the
 * deploy mode chosen in the constructor. It then measures how long the job's marks for that stage
 * have lasted. A limit is enforced by putting an "abort -job <id>" command on AutoUpgMain.cmdQueue
 * rather than by stopping the job directly. Stages that are absent from the map or set to
 * UNLIMITED are never timed, and the default branch leaves the map empty, so nothing is aborted in
 * that case.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Mark;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This class will retrieve all running jobs, then check in which stage the job is running and enforce
 * maximum duration that a stage may last. If the stage exceeds the value, it will send the ABORT
 * message to the main thread.
 */
@SuppressWarnings({"unchecked", "CanBeFinal"})
public class StageStopper extends TimerEvent {

    private final Language lang = Language.getInstance();
    // Marker value in thresholds meaning the stage has no time limit; all real limits are in
    // minutes.
    private static final int UNLIMITED = -1;
    // These three limits are static, so they are read from AutoUpgMain.settings once, when the
    // class is initialised, and are shared by every instance.
    private static final int MAX_FIXUP_TIME_MINUTES = AutoUpgMain.settings.sysIntParam(SysParameter.DB_PRE_CHECK_ABORT_TIMER);
    private static final int MAX_GRP_TIME_MINUTES = AutoUpgMain.settings.sysIntParam(SysParameter.DB_GRP_ABORT_TIMER);
    private static final int MAX_UPGRADE_TIME_MINUTES = AutoUpgMain.settings.sysIntParam(SysParameter.DB_UPGRADE_ABORT_TIMER);
    private final UpgLogger logger;
    private final Map<Stage, Integer> thresholds = new LinkedHashMap<>();

    public StageStopper(Settings settings) {
        this.logger = settings.getLogger();

        // Each mode lists its own stages. FIXUPS and DEPLOY limit PREFIXUPS; DEPLOY also limits
        // GRP, DBUPGRADE and POSTFIXUPS; UPGRADE limits DBUPGRADE and POSTFIXUPS; ANALYZE limits
        // nothing.
        switch (settings.getDepMode()) {
            case FIXUPS:
                thresholds.put(Stage.SETUP, UNLIMITED);
                thresholds.put(Stage.PRECHECKS, UNLIMITED);
                thresholds.put(Stage.PREFIXUPS, MAX_FIXUP_TIME_MINUTES);
                break;
            case ANALYZE:
                thresholds.put(Stage.SETUP, UNLIMITED);
                thresholds.put(Stage.PRECHECKS, UNLIMITED);
                break;
            case DEPLOY:
                thresholds.put(Stage.SETUP, UNLIMITED);
                thresholds.put(Stage.PREUPGRADE, UNLIMITED);
                thresholds.put(Stage.PRECHECKS, UNLIMITED);
                thresholds.put(Stage.GRP, MAX_GRP_TIME_MINUTES);
                thresholds.put(Stage.PREFIXUPS, MAX_FIXUP_TIME_MINUTES);
                thresholds.put(Stage.DRAIN, UNLIMITED);
                thresholds.put(Stage.DBUPGRADE, MAX_UPGRADE_TIME_MINUTES);
                thresholds.put(Stage.POSTCHECKS, UNLIMITED);
                thresholds.put(Stage.POSTFIXUPS, MAX_FIXUP_TIME_MINUTES);
                thresholds.put(Stage.POSTUPGRADE, UNLIMITED);
                break;
            case UPGRADE:
                thresholds.put(Stage.SETUP, UNLIMITED);
                thresholds.put(Stage.DBUPGRADE, MAX_UPGRADE_TIME_MINUTES);
                thresholds.put(Stage.POSTCHECKS, UNLIMITED);
                thresholds.put(Stage.POSTFIXUPS, MAX_FIXUP_TIME_MINUTES);
                break;
            default:
                break;
        }
    }

    @Override
    int timer() {
        // Fixed run interval, independent of the heartbeat parameters that MonAssistant uses.
        return 60;
    }

    @Override
    public void run() {
        List<Job> jobs = JobsReporter.getRunningJobs();
        for (Job job : jobs) {
            Stage stage = job.getStage();
            // Checking containsKey first keeps a missing value from being unboxed, and stages
            // mapped to UNLIMITED are skipped before any marks are read.
            if (!thresholds.containsKey(stage) || thresholds.get(stage) == UNLIMITED) {
                continue;
            }
            int maxMinutesInThisStage = thresholds.get(stage);
            List<Mark> marks = job.getMarks();
            Optional<LocalDateTime> startTime, endTime;
            // Every mark of the current stage is checked, so a job with several such marks can
            // queue more than one abort in a single run. Later runs queue it again for as long as
            // the job stays in that stage.
            for (Mark mark : marks) {
                if (mark.getStage() != stage) {
                    continue;
                }
                startTime = mark.getStart();
                endTime = mark.getEnd();
                // A mark that has not started yet cannot be timed.
                if (!startTime.isPresent()) {
                    continue;
                }
                // An open mark is measured up to now and a closed one up to its end, and complete
                // minutes are compared with >=. With a 120-minute DBUPGRADE limit, a stage started
                // at 08:00 and still open at 10:00:30 gives 120 and triggers the abort.
                if (startTime.get().until(endTime.orElse(LocalDateTime.now()), ChronoUnit.MINUTES) >= maxMinutesInThisStage) {
                    logger.error(
                            lang.entxt(
                                    "SS_1",
                                    job.getJobId(), job.getDbname(), stage.name(), maxMinutesInThisStage),
                            lang.txt(
                                    "SS_1",
                                    job.getJobId(), job.getDbname(), stage.name(), maxMinutesInThisStage));
                    try {
                        // If the put is interrupted, the interrupt status is restored and this run
                        // stops without queuing the abort; a later run queues it again.
                        AutoUpgMain.cmdQueue.put("abort -job " + job.getJobId());
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

}
