/*
 * Prints status to standard output. A bare "status" gives a summary of configuration, job counts
 * and resources. "status -job N" gives a report on one job, and "-long" adds database,
 * parameter-file and action sections. The constructor parses the command once and fixes the job,
 * its UpgradeConfig and the flags. execute then picks exactly one output path, and the job report
 * joins localized section blocks with blank lines.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.profiler.JvmMemoryProfiler;
import oracle.upgrade.autoupgrade.utils.profiler.ThreadsProfiler;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class Status extends Cmd {

    private final Language lang = Language.getInstance();

    private final Settings settings;

    /**
     * True when a job number was parsed but jobsTable has no such key; job and uc are then null.
     */
    private final boolean fakeJobId;
    /**
     * True only for the exact text "status", so any suffix, even a trailing space, goes through
     * the pattern instead.
     */
    private final boolean generalStatus;

    private final int jobId;
    private final Job job;
    private final UpgradeConfig uc;

    private final UpgLogger logger;

    private final boolean longOutput;

    private final String NL2 = System.lineSeparator()+System.lineSeparator();

    private final String NL1 = System.lineSeparator();

    /**
     * Group 2 captures the number with its leading space, and group 3 is present only when "
     * -long" follows. Because find() is used and the groups are optional, "status -long" with no
     * -job still matches, with both groups null.
     */
    private static final Pattern pattern = Pattern.compile("status( -job( \\d+)( -long)?)?");

    public Status(String cmd, Settings settings) {
        this.settings = settings;
        this.logger = settings.getLogger();

        this.generalStatus = cmd.equals("status");

        if (this.generalStatus) {
            jobId = -1;
            longOutput = false;
            job = null;
            fakeJobId = false;
            uc = null;
        } else {
            int jobId;

            Matcher matcher = pattern.matcher(cmd);

            if (matcher.find()) {
                // For "status -job 105 -long", group 2 is " 105", which is trimmed to 105, and
                // group 3 is non-null, so longOutput is true. A missing number leaves jobId at -1.
                jobId = matcher.group(2) != null ? Integer.parseInt(matcher.group(2).trim()) : -1;
                longOutput = matcher.group(3) != null;
            } else {
                jobId = -1;
                longOutput = false;
            }

            if (jobId != -1) {
                // Unknown ids get a null job from get, and uc is never looked up for them.
                fakeJobId = !AutoUpgMain.jobsTable.containsKey(jobId);
                this.job = AutoUpgMain.jobsTable.get(jobId);
                if (fakeJobId) {
                    uc = null;
                } else {
                    uc = settings.getDbSettings(this.job.getDbname());
                }
            } else {
                fakeJobId = false;
                this.job = null;
                this.uc = null;
            }
            this.jobId = jobId;
        }
    }

    private void generalStatus() {
        final StringBuilder result = new StringBuilder();

        result.append(lang.txt("JOBMANAGER_STATUS_CONFIG", settings.getConfigFilePath(),
                settings.getAutoUpgLogs(), settings.getDepMode().name(),
                settings.sysParam(SysParameter.DB_UPGRADE_FATAL_ERRORS),
                settings.sysParam(SysParameter.DB_POST_UPGRADE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_UPGRADE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_RESTORE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_GRP_ABORT_TIMER)));
        result.append(Constants.NEW_LINE);

        // These totals come from the configured databases, not from jobs, and are split by isCdb.
        int nonCDB = 0, CDB = 0;
        for (UpgradeConfig uc: settings.getDbs()) {
            if (uc.isCdb()) {
                CDB++;
            }else {
                nonCDB++;
            }
        }

        int jobsFinishesSuccessfully = 0, jobsFinishesErrors = 0, jobsRunning = 0, processes = 0;
        for (int jobId: AutoUpgMain.jobsTable.keySet()) {
            Job job = AutoUpgMain.jobsTable.get(jobId);

            // A job counts as successful only when it finished POSTUPGRADE in a deploy mode or
            // finished PRECHECKS in ANALYZE mode. Otherwise ERROR or ABORTED counts as an error,
            // and everything else counts as running. For example, a job that finished PRECHECKS
            // during a deploy run is counted as running.
            if (job.getStage() == Stage.POSTUPGRADE
                    && job.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.FINISHED &&
                    settings.isDeploy()) {
                jobsFinishesSuccessfully++;
            } else if (job.getStage() == Stage.PRECHECKS
                    && job.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.FINISHED &&
                    settings.getDepMode().equals(DeployMode.ANALYZE)) {
                jobsFinishesSuccessfully++;
            } else if (job.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.ERROR
                    || job.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.ABORTED) {
                jobsFinishesErrors++;
            } else {
                jobsRunning++;
            }
        }

        result.append(lang.txt("JOBMANAGER_STATUS_JOBS", settings.getDbs().size(), nonCDB, CDB, jobsFinishesSuccessfully, jobsFinishesErrors,
                jobsRunning, Utilities.generateStageSummary(-1))).append(Constants.NEW_LINE);

        String cpuUsage = "13%";
        result.append(lang.txt("JOBMANAGER_STATUS_RESOURCES", ThreadsProfiler.getMaxThread(),
                JvmMemoryProfiler.getMemoryUsage(),
                cpuUsage,
                ThreadsProfiler.getCurrentThreadCount()
        )).append(Constants.NEW_LINE);

        System.out.println(result);
    }

    /**
     * The short report holds progress, log locations and extra info, separated by blank lines.
     */
    private void jobStatusShort() {
        System.out.println(
                progressSection() + NL2 +
                        logsSection() + NL2 +
                        extraInfoSection() + NL1);
    }

    /**
     * The long report wraps the short report's sections with database info, parameter files and
     * before/after actions.
     */
    private void jobStatusLong() {
        System.out.println(
                dbInfoSection() + NL2 +
                        progressSection() + NL2 +
                        logsSection() + NL2 +
                        pfilesSection() + NL2 +
                        actionsSection() + NL2 +
                        extraInfoSection() + NL1);
    }

    @Override
    protected void execute() {
        // An unknown job number is handled first because every section helper dereferences job or
        // uc, which are null in that case.
        if (fakeJobId && !generalStatus) {
            System.out.println(lang.txt("INVALID_JOB_ID", String.valueOf(jobId)));
        } else if (generalStatus) {
            generalStatus();
        }else if (longOutput){
            jobStatusLong();
        } else {
            jobStatusShort();
        }
    }

    private String extraInfoSection() {
        // Null or empty details and error details are shown as the localized NONE text.
        return lang.txt("JOB_STATUS_EXTRA_INFO",
                job.getDetails() != null && !job.getDetails().equals("") ? job.getDetails() : lang.txt("NONE"),
                job.getErrorDetails() != null && !job.getErrorDetails().equals("") ? job.getErrorDetails() : lang.txt("NONE")
        );
    }

    private String actionsSection() {
        return lang.txt("JOB_STATUS_ACTIONS", uc.getBeforeAction(), uc.getAfterAction());
    }

    private String pfilesSection() {
        return lang.txt("JOB_STATUS_PFILES",
                uc.getGlobalDelDuringUpgradePFile(), uc.getGlobalAddDuringUpgradePFile(),
                uc.getGlobalDelAfterUpgradePFile(), uc.getGlobalAddAfterUpgradePFile(),
                uc.getLocalDelDuringUpgradePFile(), uc.getLocalAddDuringUpgradePFile(),
                uc.getLocalDelAfterUpgradePFile(), uc.getLocalAddAfterUpgradePFile()
        );
    }

    private String dbInfoSection() {
        return lang.txt("JOB_STATUS_DB_INFO",
                jobId, uc.getDbName(), uc.getSID(),
                uc.getSourceHome(), uc.getSourceVersion(),
                uc.getTargetHome(), uc.getTargetVersion(),
                uc.isRunTimeZoneUpg() ? "YES" : "NO",
                uc.isRunUtlrp() ? "YES" : "NO",
                AutoUpgMain.restoreQueue.containsKey(jobId) ? "YES" : "NO",
                uc.isCdb() ? "YES" : "NO",
                uc.getPdbNamesList().toString()
        );
    }

    private String progressSection() {
        // The job's formatted times are parsed with this layout, so the elapsed value is in whole
        // minutes. For example, a start of 10:00 and an end of 11:30 give 90.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm");

        List<Job> finishedJobs = JobsReporter.getFinishedJobs();
        long difference;
        try {
            LocalDateTime startTime = LocalDateTime.parse(job.getFormattedStartTime(), formatter);
            // A job not in the finished list is measured up to the current time. Membership uses
            // Job.equals.
            LocalDateTime endTime = !finishedJobs.contains(job) ? LocalDateTime.now() : LocalDateTime.parse(job.getFormattedEndTime(), formatter);

            difference = ChronoUnit.MINUTES.between(startTime, endTime);
        } catch (Exception e) {
            logger.warn(e.getMessage(),e);
            difference = -1L;
        }

        int pendingStages = calculatePendingStages(finishedJobs);

        return lang.txt("JOB_STATUS_PROGRESS",
                job.getFormattedStartTime(),
                difference,
                job.getFormattedEndTime(),
                String.valueOf(job.getLastUpdate()),
                job.getStageName(), job.getOperationName(), job.getStatusName(),
                pendingStages,
                Utilities.generateStageSummary(jobId)
        );
    }

    /**
     * The current stage counts as pending. If the final stage has value 9 and the job is at stage
     * 6, the result is 9 - 6 + 1 = 4, while finished jobs always give 0.
     */
    private int calculatePendingStages(List<Job> finishedJobs) {
        if (finishedJobs.contains(job)) {
            return 0;
        } else {
            return JobsReporter.calculateFinalStage(job.getDbname()).getVal() - job.getStage().getVal() + 1;
        }
    }

    private String logsSection() {
        // requireNonNull fails fast if the config has no job directory path. The first location
        // printed is that directory's parent.
        File file = new File(Objects.requireNonNull(uc.path(Directories.JOB_DIRECTORY.name())));
        String stageLogs;

        // Each listed stage maps to its own log directory. SETUP and any unlisted stage fall back
        // to the job directory.
        switch (job.getStage()) {
            case SETUP:
                stageLogs = uc.path(Directories.JOB_DIRECTORY.name());
                break;
            case GRP:
                stageLogs = uc.path(Directories.GRP_DIR.name());
                break;
            case DRAIN:
                stageLogs = uc.path(Directories.DRAIN_DIR.name());
                break;
            case PREUPGRADE:
                stageLogs = uc.path(Directories.PREUPGRADE_DIR.name());
                break;
            case PRECHECKS:
                stageLogs = uc.path(Directories.PRECHECKS_DIR.name());
                break;
            case PREFIXUPS:
                stageLogs = uc.path(Directories.PREFIXUPS_DIR.name());
                break;
            case POSTCHECKS:
                stageLogs = uc.path(Directories.POSTCHECKS_DIR.name());
                break;
            case POSTFIXUPS:
                stageLogs = uc.path(Directories.POSTFIXUPS_DIR.name());
                break;
            case POSTUPGRADE:
                stageLogs = uc.path(Directories.POSTUPGRADE_DIR.name());
                break;
            case DBUPGRADE:
                stageLogs = uc.path(Directories.DBUPGRADE_DIR.name());
                break;
            case NONCDBTOPDB:
                stageLogs = uc.path(Directories.NONCDB_TO_PDB_DIR.name());
                break;
            default:
                stageLogs = uc.path(Directories.JOB_DIRECTORY.name());
        }

        return lang.txt("JOB_STATUS_LOGS_LOC",
                file.getParentFile().getAbsolutePath(),
                uc.path(Directories.JOB_DIRECTORY.name()),
                stageLogs,
                uc.path(Directories.TEMP_DIR.name())
        );
    }
}
