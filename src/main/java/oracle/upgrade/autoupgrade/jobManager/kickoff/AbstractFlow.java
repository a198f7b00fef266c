package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
abstract class AbstractFlow {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;

    AbstractFlow(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Execute workflow of job kick-off.
     * This is generic for all derived classes
     */
    abstract void executeWorkFlow();

    /**
     * Read jobId from jobIdx file and return new JobId
     * Default jobId = 100
     *
     * @return new calculated jobId
     */
    int calculateJobId() {
        // -1 means no index file, or nothing could be recovered, so the first id is 100. Otherwise
        // the last id plus one is used, for example 104 becomes 105.
        int jobId = readJobId();
        if (jobId == -1) {
            jobId = 100;
        } else {
            jobId++;
        }
        return jobId;
    }

    /**
     * Add paths in form of "logs/dbname/jobkey/subdir path"
     * Used for creating job-managed sub-directories.
     *
     * @param uc    UpgradeConfig
     * @param jobId calculated job id
     */
    void addPaths(UpgradeConfig uc, int jobId) {
        // The job directory is the database log dir plus the numeric job id, for example
        // <logdir>/101. readJobId scans these numeric names when the index file cannot be read.
        String jobsDirectory = uc.getLogDir() + Constants.FILE_SEP + jobId;
        // The temp dir is per database and shared by all its jobs. The status dir is under the
        // global AutoUpgrade logs and shared by all databases.
        String tempDir = uc.getLogDir() + Constants.FILE_SEP + Directories.TEMP_DIR.val();
        String status = AutoUpgMain.settings.getAutoUpgLogs() + Constants.FILE_SEP + Directories.STATUS_DIR.val();
        String preupgrade = jobsDirectory + Constants.FILE_SEP + Directories.PREUPGRADE_DIR.val();
        String postupgrade = jobsDirectory + Constants.FILE_SEP + Directories.POSTUPGRADE_DIR.val();
        String dbupgrade = jobsDirectory + Constants.FILE_SEP + Directories.DBUPGRADE_DIR.val();
        String prechecks = jobsDirectory + Constants.FILE_SEP + Directories.PRECHECKS_DIR.val();
        String prefixups = jobsDirectory + Constants.FILE_SEP + Directories.PREFIXUPS_DIR.val();
        String postchecks = jobsDirectory + Constants.FILE_SEP + Directories.POSTCHECKS_DIR.val();
        String postfixups = jobsDirectory + Constants.FILE_SEP + Directories.POSTFIXUPS_DIR.val();
        String drain = jobsDirectory + Constants.FILE_SEP + Directories.DRAIN_DIR.val();
        String noncdb = jobsDirectory + Constants.FILE_SEP + Directories.NONCDB_TO_PDB_DIR.val();
        // GRP has no subdirectory of its own and uses the job directory itself.
        String grp = jobsDirectory;

        uc.addPath(Directories.TEMP_DIR.name(), tempDir);
        uc.addPath(Directories.JOB_DIRECTORY.name(), jobsDirectory);
        uc.addPath(Directories.PREUPGRADE_DIR.name(), preupgrade);
        uc.addPath(Directories.POSTUPGRADE_DIR.name(), postupgrade);
        uc.addPath(Directories.STATUS_DIR.name(), status);
        uc.addPath(Directories.DBUPGRADE_DIR.name(), dbupgrade);
        uc.addPath(Directories.PRECHECKS_DIR.name(), prechecks);
        uc.addPath(Directories.PREFIXUPS_DIR.name(), prefixups);
        uc.addPath(Directories.POSTCHECKS_DIR.name(), postchecks);
        uc.addPath(Directories.POSTFIXUPS_DIR.name(), postfixups);
        uc.addPath(Directories.DRAIN_DIR.name(), drain);
        uc.addPath(Directories.NONCDB_TO_PDB_DIR.name(), noncdb);
        uc.addPath(Directories.GRP_DIR.name(), grp);
    }

    /**
     * Create the directory tree needed to run the job.
     *
     * @param uc UpgradeConfig
     */
    void createDirTree(UpgradeConfig uc) {
        // addPaths must have run first, otherwise requireNonNull throws. Only temp, status and job
        // directories are created here; stage subdirectories are just registered.
        File temp = new File(Objects.requireNonNull(uc.path(Directories.TEMP_DIR.name())));
        File status = new File(Objects.requireNonNull(uc.path(Directories.STATUS_DIR.name())));
        File job = new File(Objects.requireNonNull(uc.path(Directories.JOB_DIRECTORY.name())));
        // A failed mkdirs is only logged, and the flow continues.
        if (!temp.exists() && !temp.mkdirs()) {
            logger.warn(lang.entxt("MKDIRS_ERROR", Directories.TEMP_DIR.name()), lang.txt("MKDIRS_ERROR", Directories.TEMP_DIR.name()));
        }
        if (!status.exists() && !status.mkdirs()) {
            logger.warn(lang.entxt("MKDIRS_ERROR", Directories.STATUS_DIR.name()), lang.txt("MKDIRS_ERROR", Directories.STATUS_DIR.name()));
        }
        if (!job.exists() && !job.mkdirs()) {
            logger.warn(lang.entxt("MKDIRS_ERROR", Directories.JOB_DIRECTORY.name()), lang.txt("MKDIRS_ERROR", Directories.JOB_DIRECTORY.name()));
        }
    }

    /**
     * Create a new job in the jobs table.
     *
     * @param jobId calculated job id
     * @param uc    UpgradeConfig
     */
    void saveJobData(int jobId, UpgradeConfig uc) {
        Job currentJob = new Job(jobId, uc.getDbName());
        currentJob.setStage(Stage.SETUP);
        currentJob.setOperation(Operation.PREPARING);
        currentJob.setStatus(Status.FINISHED);
        currentJob.setMessage(lang.txt("JS_7"));
        currentJob.pulse();
        AutoUpgMain.jobsTable.put(jobId, currentJob);
    }

    /**
     * Serialize the given job id into the jobs index file.
     *
     * @param jobId - Job Id of current Job.
     */
    void saveJobId(int jobId) {
        String target = AutoUpgMain.settings.getConfigFilesBase() + Constants.FILE_SEP + Parameters.JOBS_INDEX.val();
        try {
            // A failed write stops the kickoff with IllegalStateException instead of continuing
            // without a stored id.
            ObjectSerializer.serialize(jobId, target, logger);
        } catch (IOException e) {
            logger.error(lang.entxt("JS_8", target, e));
            throw new IllegalStateException(lang.entxt("JS_9", target));
        }
    }

    /**
     * Serialize and store AutoUpgMain.settings, only in DEPLOY or UPGRADE mode.
     */
    void saveSettings() {
        boolean isDeploy = AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY);
        boolean isUpgrade = AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE);
        // The mode cannot equal both values, so the XOR is true exactly for DEPLOY or UPGRADE.
        boolean canWeSaveStage = isDeploy ^ isUpgrade;
        if (!canWeSaveStage) {
            return;
        }
        String target = AutoUpgMain.settings.getConfigFilesBase() + Constants.FILE_SEP + Parameters.SETTINGS.val();
        try {
            ObjectSerializer.serialize(AutoUpgMain.settings, target, logger);
        } catch (IOException e) {
            logger.warn(lang.entxt("JS_10", e.getMessage()), e);
            throw new IllegalStateException(lang.entxt("JS_10", e.getMessage()));
        }
    }

    /**
     * This method will read a "jobid" index file, if it exists.
     * <p>
     * First, we are trying to deserialize an Integer object from a file. If there is an error in reading this file potentially due
     * to data corruption, we will try to recreate the number of jobs that were performed by inspecting the log directory of
     * each database. Only numerical directory names are counted and the biggest number is returned as the last jobid.
     *
     * @return the latest job id ever counted, or -1 if none.
     */
    private int readJobId() {
        String target = AutoUpgMain.settings.getConfigFilesBase() + Constants.FILE_SEP + Parameters.JOBS_INDEX.val();
        File file = new File(target);
        if (file.exists() && file.isFile()) {
            boolean readError = false;
            int jobId = -1;
            try {
                jobId = (int) ObjectSerializer.deserialize(target, logger);
                // A negative stored id is handled like an unreadable file and leads to the
                // directory scan below.
                if (jobId < 0) {
                    throw new IOException(lang.entxt("JS_26"));
                }
            } catch (IOException e) {
                readError = true;
                logger.warn(lang.txt("JS_12", target), e);
            }
            if (!readError) {
                return jobId;
            }
            logger.info(lang.entxt("JS_27"));
            // find() matches digits anywhere in a name, so "job12" passes the filter. parseInt
            // then rejects it and the directory is not counted.
            Pattern pattern = Pattern.compile("\\d+");
            jobId = -1;
            List<File> subjects = new ArrayList<>();
            for (UpgradeConfig uc : AutoUpgMain.settings.getDbs()) {
                String logsDirPath = uc.getLogDir();
                File logsDir = new File(logsDirPath);
                logger.info(lang.entxt("JS_28", logsDirPath));
                File[] tmpSubjects = logsDir.listFiles(candidate -> {
                    Matcher matcher = pattern.matcher(candidate.getName());
                    return candidate.isDirectory() && matcher.find();
                });
                // listFiles returns null when the log dir is missing or not a directory, and that
                // database is skipped.
                if (tmpSubjects == null) {
                    logger.warn(lang.entxt("JS_29", logsDirPath));
                    continue;
                }
                subjects.addAll(Arrays.asList(tmpSubjects));
            }
            for (File subject : subjects) {
                int newVal = -1;
                try {
                    newVal = Integer.parseInt(subject.getName());
                } catch (NumberFormatException ignored) {
                    // This directory name is not a number.
                    logger.info(lang.entxt("JS_30", subject.getName()));
                }
                // Keeps the largest id across all databases. Directories 100, 103 and 101 give
                // 103; no numeric directory leaves -1.
                if (jobId < newVal) {
                    logger.info(lang.entxt("JS_31", jobId, newVal));
                    jobId = newVal;
                }
            }
            return jobId;
        }
        // Without an index file no scan is done, so ids restart at 100 even if job directories
        // exist.
        return -1;
    }

    /**
     * Calculate time to to pass before a job starts. 0 is returned when the start time is not in the future.
     *
     * @param job messaging object
     * @return seconds to pass
     */
    long calculateJobStartTime(Job job) {
        LocalDateTime jobTime = job.getStartTime();
        LocalDateTime nowTime = LocalDateTime.now();
        // Positive only when the start time lies in the future, truncated to whole seconds. A
        // start now or in the past returns 0 and leaves the details unchanged.
        long seconds = ChronoUnit.SECONDS.between(nowTime, jobTime);
        if (seconds > 0) {
            job.setDetails(lang.txt("JS_39", nowTime.plus(seconds, ChronoUnit.SECONDS)));
            return seconds;
        }
        return 0L;
    }

}
