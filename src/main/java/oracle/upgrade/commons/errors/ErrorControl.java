package oracle.upgrade.commons.errors;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Reports errors with the details of their error code (error, cause, action) from the errors
 * bundle.
 */
public final class ErrorControl {

    // Don't let anyone instantiate this class.
    private ErrorControl() {
    }

    /**
     * Reports the error of a job. The English text goes to the job log and its incidents log, the
     * localized text to the user log that the job logger keeps in userLogPath. The job's status is
     * left to the caller, which also prints the job's error details to the user.
     *
     * @param exceptionMessage message of the exception, e.g. "AutoUpgException [UPG-1402]" or
     *                         "AutoUpgException [UPG-1401#detail]"
     * @param jobLogger        logger of the job
     * @param userLogPath      job directory, where the user log is
     * @param job              the job that failed
     * @return the details of the error
     */
    public static ErrorManagement printError(String exceptionMessage, UpgLogger jobLogger, String userLogPath,
                                             Job job) {
        jobLogger.info(Constants.STARTING_ERROR_MANAGEMENT_ROUTINE);
        ErrorManagement errorManagement = ErrorManagement.fromExceptionMessage(exceptionMessage);
        jobLogger.error("Job " + job.getJobId() + " stage " + job.getStageName() + Constants.NEW_LINE
                + errorManagement.getEnMessage(), errorManagement.getMessage());
        jobLogger.info(Constants.FINISHING_ERROR_MANAGEMENT_ROUTINE);
        return errorManagement;
    }

    /**
     * Prints the details of an error code to the user (standard error), with the arguments that
     * its texts take. Used before any job exists.
     *
     * @param errorCode one of the codes in Constants, e.g. Constants.ERROR4000
     * @param args      arguments of the error, cause and action texts
     */
    public static void printError(String errorCode, Object... args) {
        System.err.println(ErrorManagement.fromErrorCode(errorCode, args).getMessage());
    }
}
