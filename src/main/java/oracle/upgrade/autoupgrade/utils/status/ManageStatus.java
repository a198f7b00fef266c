package oracle.upgrade.autoupgrade.utils.status;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Status;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Keeps the single Status object and writes status.json, the per-module marker files and, through
 * ManageProgress, progress.json.
 */
public class ManageStatus {

    private final Language lang = Language.getInstance();
    private Status status;
    private String jsonModuleFile = "";
    /**
     * Shares the ManageProgress singleton, so every status write also rewrites progress.json.
     */
    private final ManageProgress progress = ManageProgress.getInstance();
    private static ManageStatus instance = null;

    private ManageStatus() {
        // Initialize the 'status' variable as an instance of Status with the global settings.
        status = new Status(AutoUpgMain.settings);
    }

    /**
     * The instance is created on the first call. Its Status reads AutoUpgMain.settings, which must
     * be loaded by then.
     */
    public static ManageStatus getInstance() {

        if (instance == null) {
            instance = new ManageStatus();
        }

        return instance;
    }

    /**
     * Get the ManageProgress instance associated with this ManageStatus instance.
     *
     * @return The ManageProgress instance.
     */
    public ManageProgress getManageProgress() {
        return progress;
    }

    /**
     * Gets the current status.
     *
     * @return The current status.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the status to the specified value.
     *
     * @param status The new status to set.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Sets the job number for both the status and the progress.
     *
     * @param dbName The name of the database.
     * @param jobNo The job number to set.
     */
    public void setJobNo(String dbName, int jobNo) {
        // Update the job number in the status
        status.setJobNo(dbName, jobNo);

        // Update the job number in the progress
        progress.getProgress().setJobNo(dbName, jobNo);
    }

    /**
     * Adds a status message to the status list for a given database name and module name.
     *
     * @param dbName the name of the database
     * @param moduleName the name of the module
     * @param status the status of the module
     * @param cause a description of the cause of the status
     * @param reason a description of the reason for the status
     * @param action a description of the action taken to address the status
     * @param info additional information about the status
     * @param isExecutionError indicates whether the status indicates an execution error
     * @param errorMsg the error message, if applicable
     */
    private synchronized void addStatus(String dbName, String moduleName,
            int status, String cause, String reason, String action, String info, boolean isExecutionError,
            String errorMsg) {
        // Synchronized on this instance, like the public writers that call it.
        this.status.addStatus(dbName, moduleName, status,
                cause, reason, action, info, isExecutionError, errorMsg);
    }

    /**
     * Processes JSON data by replacing escaped characters with actual newlines and tabs.
     *
     * @param data The JSON data to process.
     * @return The processed JSON data.
     */
    public static String processJSONData(String data) {

        String jsonData;

        // On Windows, escaped backslash pairs are parked as "///" before the newline and tab
        // replacements and restored as a single backslash afterwards. For example, the JSON text
        // C:\\new becomes C:\new instead of C:\ followed by a line break. The other branch
        // rewrites \n, \t and \" but leaves backslash pairs alone.
        if (Constants.IS_WINDOWS) {
            // Replace escaped backslashes with temporary string
            jsonData = data.replaceAll("\\\\\\\\", "///");
            // Replace escaped carriage return and newline with actual newline
            jsonData = jsonData.replaceAll("\\\\r\\\\n", "\n");
            // Replace escaped newline with actual newline
            jsonData = jsonData.replaceAll("\\\\n", "\n");
            // Replace escaped tab with actual tab
            jsonData = jsonData.replaceAll("\\\\t", "\t");
            // Replace temporary string with escaped backslashes
            jsonData = jsonData.replaceAll("///", "\\\\");

        } else {
            // Replace escaped newline with actual newline
            jsonData = data.replaceAll("\\\\n", Constants.NEW_LINE);

            // Replace escaped tab with actual tab
            jsonData = jsonData.replaceAll("\\\\t", "\t");

            // Replace escaped double quote with actual double quote
            jsonData = jsonData.replaceAll("\\\\\"", "\"");
        }

        return jsonData;
    }

    /**
     * Writes the JSON status of a module to a file, and logs a warning if an error occurs while writing the file.
     *
     * @param logger the logger to use for logging messages
     * @param dbName the name of the database
     * @param moduleName the name of the module
     * @param status the status code of the module
     * @param cause the cause of the status
     * @param reason the reason of the status
     * @param action the action taken as a result of the status
     * @param info additional information about the status
     * @param isExecutionError a boolean indicating whether there was an execution error
     * @param errorMsg the error message, if any
     */
    public synchronized void writeJsonStatus(UpgLogger logger, String dbName,
            String moduleName, int status, String cause, String reason, String action, String info,
            boolean isExecutionError, String errorMsg) {
        // Any UpgException is logged as a warning in English and in the local language and is not
        // rethrown, so the caller continues.
        try {
            // write the JSON status of the module to a file
            writeJsonStatus(dbName, moduleName, status, cause, reason, action, info, isExecutionError, errorMsg);
        } catch (UpgException ee) {
            // log a warning if an error occurs while writing the file            
            String msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE"));
            String msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng, ee, msgloc);
        }
    }

    /**
     * Writes the JSON status file for the specified module. Errors are collected while all files
     * are written, and the first one is reported at the end.
     *
     * @param dbName The name of the database.
     * @param moduleName The name of the module.
     * @param status The status of the module.
     * @param cause The cause of the status.
     * @param reason The reason for the status.
     * @param action The action taken as a result of the status.
     * @param info Information about the status.
     * @param isExecutionError Whether the status is due to an execution error.
     * @param errorMsg The error message.
     * @throws UpgException If an exception occurs while writing the JSON status file.
     */
    public synchronized void writeJsonStatus(String dbName, String moduleName,
            int status, String cause, String reason, String action, String info, boolean isExecutionError,
            String errorMsg) throws UpgException {

        // The status directory always comes from the first configured database, whatever dbName
        // is.
        String logDir = ((UpgradeConfig) AutoUpgMain.settings.getDbs().get(0)).path(Directories.STATUS_DIR.name());
        this.jsonModuleFile = logDir + Constants.FILE_SEP;

        ObjectMapper objectMapper = new ObjectMapper();
        String jsonData = " ";
        String orgStatusFile = this.jsonModuleFile + "status.json";

        BufferedWriter bw = null;
        FileWriter fw = null;
        File orgFile = null;
        boolean isDeleted = false;

        Exception exception = null;
        String exceptionFile = "";

        // Used as the cause only when the caller passes a null cause.
        String msgcauseloc = status == 0 ? lang.txt("DONE") : lang.txt("ERROR");

        // For example, dbName "DB1" and moduleName "PRECHECKS" give
        // "<statusdir>/db1_prechecks.success". A null dbName or moduleName throws here.
        String moduleFileNameSuccess = jsonModuleFile
                + dbName.toLowerCase()
                + "_"
                + moduleName.toLowerCase()
                + ".success";

        String moduleFileNameFailure = jsonModuleFile
                + dbName.toLowerCase()
                + "_"
                + moduleName.toLowerCase()
                + ".failure";

        // Any nonzero status, including a negative one, selects the .failure marker.
        String moduleFileName = status == 0 ? moduleFileNameSuccess : moduleFileNameFailure;

        // progress.json is written first. A failure is kept for later so that the remaining files
        // are still attempted.
        try {
            // Write the JSON status to a file
            this.getManageProgress().writeJsonStatus(logDir);
        } catch (UpgException e) {
            // Only the first error is kept, and it is thrown at the end after every file has been
            // tried.
            exception = e;
        }

        // Remove the previous status file, if it exists
        orgFile = new File(moduleFileNameSuccess);
        // Both markers are removed before the new one is created, so a run that flips the status
        // does not leave the old marker beside the new one.
        if (orgFile.exists()) {
            try {
                isDeleted = orgFile.delete(); // remove file.
                if (!isDeleted) {
                    throw new IOException("Unable to delete file");
                }
            } catch (Exception e) {
                if (exception == null) {
                    exception = e;
                    exceptionFile = "-" + moduleFileNameSuccess;
                }
            }
        }

        orgFile = new File(moduleFileNameFailure);
        if (orgFile.exists()) {
            try {
                isDeleted = orgFile.delete(); // remove file.
                if (!isDeleted) {
                    throw new IOException("Unable to delete file");
                }
            } catch (Exception e) {
                if (exception == null) {
                    exception = e;
                    exceptionFile = "-" + moduleFileNameFailure;
                }
            }
        }

        // Add status information
        addStatus(dbName, moduleName, status,
                ((cause == null) ? msgcauseloc : cause), reason, action,
                info, isExecutionError, errorMsg);

        // status.json holds the whole Status object, covering every recorded module, and is
        // rewritten on each call.
        try {
            // Convert the status object to a JSON string
            jsonData = objectMapper.writerWithDefaultPrettyPrinter().
                    writeValueAsString(this.status);
            jsonData = processJSONData(jsonData);

            // Write the JSON string to a file
            fw = new FileWriter(orgStatusFile);
            bw = new BufferedWriter(fw);
            bw.write(jsonData);

        } catch (JsonGenerationException e) {
            if (exception == null) {
                exception = e;
                exceptionFile = "-" + orgStatusFile;
            }
        } catch (JsonMappingException e) {
            if (exception == null) {
                exception = e;
                exceptionFile = "-" + orgStatusFile;
            }
        } catch (IOException e) {
            if (exception == null) {
                exception = e;
                exceptionFile = "-" + orgStatusFile;
            }
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                if (exception == null) {
                    exception = e;
                    exceptionFile = "-" + orgStatusFile;
                }
            }
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
            }
        }

        // The marker is created or truncated to an empty file. Only its name carries the result.
        try {
            // Write the file for SUCCESS or ERROR only for automation purposes.
            fw = new FileWriter(moduleFileName);
            bw = new BufferedWriter(fw);
        } catch (IOException e) {
            if (exception == null) {
                exception = e;
                exceptionFile = "-" + moduleFileName;
            }
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
            }
        }

        // The message is the first error plus "-" and its file, for example "Access is
        // denied-/logs/status/status.json". An error from progress.json already carries its file
        // name, so nothing is appended for it.
        if (exception != null) {
            throw new UpgException(exception.getMessage() + exceptionFile);
        }
    }
}
