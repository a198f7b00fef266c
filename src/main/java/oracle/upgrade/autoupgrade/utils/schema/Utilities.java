package oracle.upgrade.autoupgrade.utils.schema;

import java.io.File;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Mark;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Utilities class contains utility methods which perform generic work across
 * packages
 * <p>
 *
 */
public class Utilities {

    /** logger method to add messages to log */
    private UpgLogger logger = null;

    /** Instance of Language - This is used to read language catalog file */
    private static final Language lang = Language.getInstance();

    /**
     * Utilities constructor
     *
     * @param logger
     */
    public Utilities(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Method deletes selected directory and content
     *
     * @param file
     * @return
     */
    public static boolean deleteDirContent(File file) {
        // Null or a non-existent path returns false. A plain file is deleted directly.
        File[] listFiles = null;

        if (file == null) {
            return false;
        }
        if (file.isFile()) {
            return (file.delete());
        }
        if (!file.isDirectory()) {
            return false;
        }

        listFiles = file.listFiles();
        // A null listing is treated like an empty directory.
        if (listFiles != null && listFiles.length > 0) {
            for (File f : listFiles) {
                // Deletion stops at the first failure, which can leave the tree partly deleted.
                if (!deleteDirContent(f)) {
                    return false;
                }
            }
        }

        // Succeeds only once every child is gone.
        return (file.delete());
    }

    /**
     * write each array element to file. Array must be coded as
     * List<String> aryList where each element is a object to be written
     * to file and line breaks added at end of each element
     * <p>
     *
     * @param aryList  - ArrayList with objects to write out to file
     * @param fileName - file to write objects out to
     */
    public void autoWriteAryToFile(final List<String> aryList, final String fileName) throws UpgException {
        String msgeng, msgloc;

        // START/BEGIN and END/STOP bracket the write in the log. END is logged only on success.
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("WRITING_FILE", fileName));

        try {
            oracle.upgrade.commons.helpers.Utilities.writeAryToFile(aryList, fileName);
        } catch (UpgException e) {
            msgeng = lang.entxt("ERROR_WRITING_FILE", fileName, e.getMessage());
            // The localized message leaves out the cause text. The rethrown exception keeps only
            // the English message, not the original exception.
            msgloc = lang.txt("ERROR_WRITING_FILE", fileName, " ");
            logger.error(msgeng, msgloc);
            throw new UpgException(msgeng);
        }
        logger.info(lang.entxt("END") + lang.entxt("WRITING_FILE", fileName));
        logger.info(lang.entxt("STOP"));

    }

    /**
     * read file to make it String object and return string after any line breaks
     * removed
     * <p>
     *
     * @param fileName - File object read into buffer and returned as ArrayList List object
     */
    public List<String> autoReadFileToAry(final String fileName) throws UpgException {
        List<String> retFileAry = new ArrayList<String>();
        String msgeng, msgloc;

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("READING_FILE", fileName));

        try {
            retFileAry = oracle.upgrade.commons.helpers.Utilities.readFileToAry(fileName);
        } catch (IllegalArgumentException e) {
            msgeng = lang.entxt("ERROR_READING_FILE", fileName, e.getMessage());
            msgloc = lang.txt("ERROR_READING_FILE", fileName, " ");
            logger.error(msgeng, msgloc);
            throw new UpgException(msgeng);
        }
        logger.info(lang.entxt("END") + lang.entxt("READING_FILE", fileName));
        logger.info(lang.entxt("STOP"));
        return retFileAry;
    }

    /**
     * copy a file from source to target
     */
    public void autoCopyFile(final String src, final String target) throws UpgException {
        String msgeng = null, msgloc = null;

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("COPY_FILE", src, target));

        try {
            oracle.upgrade.commons.helpers.Utilities.copyFile(src, target);
        } catch (UpgException e) {
            // The English message gets the cause text appended, and the exception is also passed
            // to the logger. The localized one has neither.
            msgeng = lang.entxt("COPY_FILE_FAILED", src, target) + e.getMessage();
            msgloc = lang.txt("COPY_FILE_FAILED", src, target);
            logger.error(msgeng, e, msgloc);
            throw new UpgException(msgeng);
        }
        logger.info(lang.entxt("STOP"));

    }

    /**
     * get ORACLE_BASE for correct env
     * <p>
     *
     * @param env where to execute find of orabase from
     */
    public String autoGetOracleBase(final ExecutionEnv env) throws UpgException {
        String retOracleBase = "";
        String msgeng = null;
        String msgloc = null;

        logger.info(lang.entxt("START"));

        try {
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            retOracleBase = oracle.upgrade.commons.helpers.Utilities.getOracleBase(env, executeProcess);
        } catch (UpgException e) {
            // "?" is set only so the finally block logs it. The method then throws, so "?" is
            // never returned.
            retOracleBase = "?";
            msgeng = lang.entxt("ORABASE_UNKNOWN");
            msgloc = lang.txt("ORABASE_UNKNOWN");
            logger.error(msgeng, msgloc);
            throw new UpgException(msgeng);
        } finally {
            // Runs on both success and failure, so the log always records the home and its base.
            logger.info(lang.entxt("ORABASE_VALUE", env.getOracleHome(), retOracleBase));
            logger.info(lang.entxt("STOP"));
        }

        return retOracleBase;
    }

    /**
     * create log files for job
     * @param job
     * @param uc
     * @return
     */
    public static UpgLogger createLogger(Job job, UpgradeConfig uc) {
        // Each job gets its own log and user log named by its log extension, plus a shared
        // incident log, all in the job directory.
        String logName = "autoupgrade_" + job.getLogExtension() + ".log";
        String logNameUsr = "autoupgrade_" + job.getLogExtension() + "_user.log";
        String incidentLog = "autoupgrade_err.log";

        return new UpgLoggerBuilder(uc.path(Directories.JOB_DIRECTORY.name()))
                .newAppender(logName)
                .newLocalAppender(logNameUsr)
                .newIncidentsAppender("autoupgrade_err.log")
                .debug(AutoUpgMain.settings.isDebug())
                .create();
    }

    public static void printBuildInfo(UpgLogger logger, Map<String, String> buildInfo) {
        // Entries follow the map's iteration order, one key:value per line after a leading
        // newline.
        StringBuilder sb = new StringBuilder(oracle.upgrade.commons.context.Constants.NEW_LINE);
        for (Map.Entry<String, String> entry : buildInfo.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue())
                    .append(oracle.upgrade.commons.context.Constants.NEW_LINE);
        }
        // The same text serves as both the English and the localized message.
        logger.info(sb.toString(), sb.toString());
    }

    /**
     * Generate another summary with stages spent on
     * a job and total time spent on each stage. If no
     * job matches the id, all jobs are summarized.
     *
     * @param jobID
     * @return
     */
    public static String generateStageSummary(int jobID){
         Job job = AutoUpgMain.jobsTable.get(jobID);
         StringBuilder summary = new StringBuilder();
         String indentation = getPaddingString(4);
         String indentation1 = getPaddingString(8);

         // An id not in jobsTable summarizes every job. Per-job lines are then indented 8 instead
         // of 4, under a 4-space job header. An empty table yields "".
         if(job == null){

             for(Job tjob : AutoUpgMain.jobsTable.values()){
                 String db = lang.txt("JOB_STATUS_JOB_STAGE_SUMMARY", indentation,
                         tjob.getJobId(), indentation, tjob.getDbname());
                 summary.append(db).append(System.lineSeparator());
                 job=tjob;
                 generateJobStageSummary(job,indentation1,summary);
                 summary.append(System.lineSeparator());
             }
         } else {
             generateJobStageSummary(job,indentation,summary);
         }


        return summary.toString();

    }

    /**
     * Generate a summary for stages in a job.
     *
     * @param job
     * @param indentation
     * @param summary
     */
    private static void generateJobStageSummary(Job job, String indentation, StringBuilder summary) {

        // count drives the separator: a line break follows every printed stage except one from the
        // last mark. Marks with no start are skipped but still counted.
        int count = 0;

        for (Mark mark : job.getMarks()){
            count++;
            Optional<LocalDateTime> startTime = mark.getStart();
            Optional<LocalDateTime> endTime = mark.getEnd();
            if(startTime.isPresent()){
                boolean complete = endTime.isPresent();
                // An open mark is measured up to now. Minutes are truncated, e.g. 1 min 59 s gives
                // 1, and anything under a minute shows JOB_STATUS_STAGE_LESS_ONE instead of 0.
                long mins = ChronoUnit.MINUTES.between(startTime.get(),
                        endTime.orElse(LocalDateTime.now()));
                String minStr = Long.toString(mins);
                if(mins == 0 ){
                    minStr= lang.txt("JOB_STATUS_STAGE_LESS_ONE");
                }

                String stageName = mark.getStage().name().toUpperCase();
                String completeStr = "";

                if(!complete){
                    completeStr = lang.txt("JOB_STATUS_STAGE_IN_PROGRESS");
                }

                String stage = lang.txt("JOB_STATUS_STAGE_SUMMARY", indentation,
                        String.format("%-15s",stageName), minStr, completeStr);
                summary.append(stage);
                if(count != job.getMarks().size()){
                    summary.append(System.lineSeparator());
                }
            }
        }
    }

    /**
     * Generate instance of padding string that
     * would immitate prescribed width/length.
     *
     * @param n
     * @return
     */
    public static final String getPaddingString(int n){
        // n = 4 gives "%4s", four spaces. n = 0 gives "%0s", which Formatter rejects with an
        // exception.
        return String.format("%" + n + "s", "");
    }
}
