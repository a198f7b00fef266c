package oracle.upgrade.autoupgrade.utils.errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/*
 * This class scans through a logfile or buffer to see if any errors have occurred. Warnings are logged, errors are classified
 * as ERROR, COM_ERROR or FATAL_ERROR.
 */
public class CheckForErrors {

    private final Language lang = Language.getInstance();
    private final String oracleHome;
    private final String dbName;
    private final ExecuteProcess executeProcess;
    private final ManageStatus manageStatus;
    private final String moduleName;
    /**
     * The patterns are anchored with ^ and each call passes a single line, so the error code must
     * start the line.
     */
    private final String FATAL_ERRORS = "^ORA-00600|^ORA-07445";
    private final String NEW_LINE = System.getProperty("line.separator");

    private final UpgLogger logger;

    private final String BUF_NULL_MSG = lang.entxt("CHECKING_BUFFER") + " " + lang.entxt("BUFFER_NULL");
    private final String BUF_ERROR_MSG = lang.entxt("CHECKING_BUFFER") + " " + lang.entxt("BUFFER_ERRORS");
    private final String BUF_OKAY_MSG = lang.entxt("CHECKING_BUFFER") + " " + lang.entxt("BUFFER_OKAY");

    // compiled patterns
    private Pattern gptnSqlError = ErrConstants.SQL_ERRORS.getRegex();
    private Pattern gptnStopError = ErrConstants.STOP_ERRORS.getRegex();
    private Pattern gptnFatalError = Pattern.compile(FATAL_ERRORS);
    private Pattern gptnIgnoreError = ErrConstants.IGNORE_ERRORS.getRegex();
    private Pattern gptnWarning = ErrConstants.WARNINGS.getRegex();

    /**
     * Statuses rise with severity; the scans keep the largest value with "<", so this order must
     * hold.
     */
    public final int SUCCESS = 0;
    public final int ERROR = 1;
    public final int COM_ERROR = 2;
    public final int FATAL_ERROR = 3;

    public CheckForErrors(final String oracleHome, final String oracleSid, final UpgLogger logger, final String dbName,
            final ManageStatus manageStatus, final String moduleName) {
        this.logger = logger;
        this.oracleHome = oracleHome;
        this.dbName = dbName;
        this.manageStatus = manageStatus;
        this.executeProcess = new ExecuteProcess(ExecutionEnv.getBasicEnvNoTNS(oracleHome, oracleSid), this.logger);
        this.moduleName = moduleName;

    }

    /*
     * private function to invoke oerr and get oracle error desc
     */
    private String getOracleError(String line) {

        List<String> runCommand = new ArrayList<String>();
        String retStr = null;
        String cmdArg = null;

        logger.info(lang.entxt("START"));
        
        // oerr is not used on windows
        if (Constants.IS_WINDOWS == true) {
            // A single space is returned instead of null so the DETAIL_INFO text always has a
            // value.
            return " ";
        }

        // The length and dash guard only rules out short or dash-less lines before the substrings
        // are taken.
        if (line != null && line.length() >= 10 && line.contains("-")) {

            // Create an array with all arguments
            runCommand.add(oracleHome + File.separator + "bin" + File.separator + "oerr");

            // The first three characters are the facility and the number runs up to the colon. For
            // "ORA-00942: table ..." this gives "ORA" and "00942".
            cmdArg = line.substring(0, 3);
            runCommand.add(cmdArg);

            cmdArg = line.substring(4, line.indexOf(":"));
            runCommand.add(cmdArg);

            // log me
            logger.info(lang.entxt("BEGIN") + runCommand.get(0));

            //
            // Execute command and read output
            //
            ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, null);
            retStr = pResult.outputStr;

            logger.info(lang.entxt("END") + runCommand.get(0));
            logger.info(lang.entxt("END"));
            return retStr;
        } else {
            logger.info(lang.entxt("END"));
            return " ";
        }
    }

    /**
     * Parse a stream for errors.
     *
     * @param buffer
     *            the buffered output to parse for errors. This is a string representing the complete output.
     * @return the highest error status found
     */
    public int checkBuf(String buffer) {
        return checkBuf(null, buffer);
    }

    public int checkBuf(String conName, String buffer) {

        String[] lines = null;
        int retstatus = SUCCESS;
        int status = SUCCESS;
        // Line numbers in messages are 1-based.
        int idx = 1;

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_BUFFER"));

        // buffer is null or empty
        if ((buffer == null) || (buffer.length() == 0)) {
            logger.info(lang.entxt("END") + BUF_NULL_MSG);
            return retstatus;
        }

        // split buffer into lines
        lines = buffer.split(NEW_LINE);

        // check for errors for each line
        for (String line : lines) {

            status = checkForErrors(conName, line, "Buffer", idx);

            if (retstatus < status) {
                retstatus = status;
            }

            // stop if error
            if ((status == SUCCESS) || (status == ERROR)) {
                idx++;
                continue;
            } else {
                break;
            }

        }

        // retstatus is the highest status seen, so any error, even a plain ERROR, selects the
        // error message.
        String msg = BUF_ERROR_MSG;
        if (retstatus == SUCCESS) {
            msg = BUF_OKAY_MSG;
        }
        logger.info(lang.entxt("END") + msg);
        logger.info(lang.entxt("STOP"));

        return retstatus;

    }

    /**
     * Parse a text file for errors.
     *
     * @param fileName
     *            the absolute location of the file.
     * @return the highest error status found while parsing contents of "fileName"
     */
    public int checkFile(String fileName) {
        return checkFile(null, fileName);
    }
    /**
     * Parse a file for errors.
     *
     * @param fileName
     *            the absolute location of the file.
     * @return the highest error status found while parsing contents of "fileName"
     */
    public int checkFile(String conName, String fileName) {

        int status = SUCCESS;
        BufferedReader br = null;
        String line = null;
        int retstatus = SUCCESS;
        int lineCounter = 1;

        String message = null;
        String msgeng = null;
        String msgloc = null;

        logger.info(lang.entxt("START"));

        // null file name
        if (fileName == null) {
            logger.info(lang.entxt("FILE_NULL", fileName));
            logger.info(lang.entxt("STOP"));
            return retstatus;

        }

        logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_FILE", fileName));

        // open the file
        logger.info(lang.entxt("BEGIN") + lang.entxt("OPENING_FILE", fileName));

        try {
            // FileReader decodes with the platform default charset.
            br = new BufferedReader(new FileReader(fileName));
        } catch (FileNotFoundException e) {
            // A missing file is reported as a plain ERROR, not as a stop condition.
            retstatus = ERROR;

            msgeng = lang.entxt("FILENAME_NOT_FOUND") + " " + e.getMessage();
            msgloc = lang.txt("FILENAME_NOT_FOUND");

            logger.error(msgeng, e, msgloc);

        } finally {
            logger.info(lang.entxt("END") + lang.entxt("OPENING_FILE", fileName));
        }

        // br is still null after a failed open, so this return must come before reading.
        if (retstatus != SUCCESS) {
            return retstatus;
        }

        logger.info(lang.entxt("BEGIN") + lang.entxt("READING_FILE", fileName));
        try {
            // read each line and parse for errors
            for (line = br.readLine(); line != null; line = br.readLine()) {

                status = checkForErrors(conName, line, fileName, lineCounter);

                if (retstatus < status) {
                    retstatus = status;
                }

                // check any error
                if ((status == SUCCESS) || (status == ERROR)) {
                    lineCounter++;
                    continue;
                } else {
                    break;
                }

            } // end for

        } catch (IOException e) {
            // An error while reading ends the scan with ERROR. Any higher status would already
            // have ended the loop, so nothing more severe is overwritten.
            retstatus = ERROR;

            msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + fileName + " " + e.getMessage();
            msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + fileName;

            logger.error(msgeng, e, msgloc);

        } finally {
            try {
                // br is non-null here because a failed open has already returned.
                br.close();
            } catch (IOException e) {
                // do nothing for the moment
            }
        }

        logger.info(lang.entxt("END") + lang.entxt("READING_FILE", fileName));

        if (retstatus == SUCCESS) {
            message = lang.entxt("FILE_OKAY", fileName);
        } else {
            message = lang.entxt("FILE_ERRORS", fileName);
        }

        // display end message
        logger.info(lang.entxt("END") + message);
        logger.info(lang.entxt("STOP"));

        return retstatus;

    }

    /**
     * Parse a text for a sql error.
     *
     * @param line
     *            text to be scanned for error
     *
     * @return SUCCESS if no errors encountered while parsing contents of "line", otherwise ERROR, COM_ERROR or FATAL_ERROR
     */
    private int checkForErrors(String conName, String line, String fileName, int lineCounter) {

        String dbDisplayName = "None";
        if (this.dbName != null) {
            dbDisplayName = dbName;
        }
        // dbName "DB1" with conName "PDB1" gives "DB1-PDB1". A null dbName shows as "None", and an
        // empty conName adds nothing.
        if (conName != null && conName.equals("") == false) {
            dbDisplayName += "-" + conName;
        }

        boolean isOkay = true;

        // initialize error messages
        String msgeng = null;
        String msgloc = null;
        String msg = null;
        String infoloc = null;
        boolean executionError = false;
        String errorMessage = "";
        // check for warning errors
        isOkay = isLineOkay(line, gptnWarning, gptnIgnoreError);
        if (!isOkay) {
            msg = lang.entxt("AT_LINE_WARNING", Integer.toString(lineCounter), fileName);
            infoloc = getOracleError(line);

            msgeng = lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + lang.entxt("CAUSE", msg) + lang.entxt("REASON", line)
                + lang.entxt("ACTION", lang.entxt("MANUAL")) + lang.entxt("DETAIL_INFO", infoloc);
            msg = lang.txt("AT_LINE", Integer.toString(lineCounter), fileName);
            msgloc = lang.txt("DBNAME_QUALIFIED", dbDisplayName) + lang.txt("CAUSE", msg) + lang.txt("REASON", line)
                + lang.txt("ACTION", lang.txt("MANUAL")) + lang.txt("DETAIL_INFO", infoloc);

            this.logger.warn(msgeng, msgloc);
        }

        // check for sql errors
        isOkay = isLineOkay(line, gptnSqlError, gptnIgnoreError);
        if (isOkay) {
            return SUCCESS;
        }
        // got an error, now get full and detailed error
        // we only arrive here if we find an SQL ERROR
        msg = lang.entxt("AT_LINE", Integer.toString(lineCounter), fileName);
        infoloc = getOracleError(line);

        // build error message and log as error
        msgeng = lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + lang.entxt("CAUSE", msg) + lang.entxt("REASON", line)
            + lang.entxt("ACTION", lang.entxt("MANUAL")) + lang.entxt("DETAIL_INFO", infoloc);
        msg = lang.txt("AT_LINE", Integer.toString(lineCounter), fileName);
        msgloc = lang.txt("DBNAME_QUALIFIED", dbDisplayName) + lang.txt("CAUSE", msg) + lang.txt("REASON", line)
            + lang.txt("ACTION", lang.txt("MANUAL")) + lang.txt("DETAIL_INFO", infoloc);

        this.logger.error(msgeng, msgloc);

        // A failure to write the JSON status is only logged as a warning, and the line's error
        // status is still returned. msg here is the localized AT_LINE text.
        try {
            if (manageStatus != null) {
                manageStatus.writeJsonStatus(dbName, moduleName, 1, msg, line, lang.txt("MANUAL"), infoloc,
                        executionError, errorMessage);
            }
        } catch (UpgException e) {
            msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
            msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));

            this.logger.warn(msgeng, e, msgloc);
        }

        // check for critical error
        isOkay = isLineOkay(line, gptnStopError, gptnIgnoreError);
        if (!isOkay) {
            return COM_ERROR;
        }

        // check for fatal error
        isOkay = isLineOkay(line, gptnFatalError, gptnIgnoreError);
        if (!isOkay) {
            return FATAL_ERROR;
        }

        // we didn't find a stop error so this is a regular error
        return ERROR;
    }

    // private function to check if a line has any error
    private boolean isLineOkay(String line, Pattern ptnError, Pattern ptnIgnoreError) {

        boolean isOkay = true;
        Matcher error;
        Matcher ignoreError;

        // check for errors
        error = ptnError.matcher(line);
        // A line is bad only when the error pattern matches and the ignore pattern does not.
        // find() searches anywhere in the line unless the pattern is anchored.
        if (error.find()) {

            // check for ignore errors
            ignoreError = ptnIgnoreError.matcher(line);
            if (!ignoreError.find()) {
                isOkay = false;
            }

        }

        return isOkay;

    }

}
