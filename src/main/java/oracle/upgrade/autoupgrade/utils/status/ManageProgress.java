package oracle.upgrade.autoupgrade.utils.status;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Progress;
import oracle.upgrade.autoupgrade.utils.pojos.StageDBUpgradeProgress;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Holds the single Progress object and serializes it to progress.json in a given log directory.
 */
public class ManageProgress {

    private Progress progress;
    /**
     * Stays empty until writeJsonStatus first runs. After that it names the target file in error
     * messages.
     */
    private String jsonModuleFile = "";
    private static ManageProgress instance = null;

    /**
     * Constructor for ManageProgress class.
     *
     */
    private ManageProgress() {
        // Initialize the 'progress' variable and create an instance of the Progress class with the global settings.
        progress = new Progress(AutoUpgMain.settings);
    }

    /**
     * The instance is created on the first call. The Progress built at that point reads
     * AutoUpgMain.settings, so the settings must be loaded before this is first called.
     */
    public static ManageProgress getInstance() {

        if (instance == null) {
            instance = new ManageProgress();
        }

        return instance;
    }

    /**
     * Get the progress object.
     *
     * @return the progress object.
     */
    public Progress getProgress() {
        return progress;
    }

    /**
     * Set the progress object.
     *
     * @param progress the progress object to set.
     */
    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    /**
     * Get the JSON module file name.
     *
     * @return the JSON module file name.
     */
    public String getFileName() {
        return jsonModuleFile;
    }

    /**
     * Updates the upgrade status with the provided information and writes it to a JSON file.
     *
     * @param logDir The directory where the JSON file will be written.
     * @param dbName The name of the database. Can be null, which is treated as an empty string.
     * @param conName The name of the container. Can be null, which is treated as an empty string.
     * @param operation The operation in progress.
     * @param progress The current progress of the operation.
     * @param percentComplete The completed percentage of the operation.
     * @param remainingWork The remaining work.
     * @param additionalInfo Additional information about the progress.
     * @throws UpgException If the progress file cannot be written.
     */
    public synchronized void updateUpgradeStatus(String logDir, String dbName,
            String conName, String operation, String progress, int percentComplete,
            String remainingWork, String additionalInfo) throws UpgException {

        // Normalize conName and dbName to lowercase, handle null or empty strings
        String db = (dbName == null) ? "" : dbName.trim().toLowerCase();
        // con stays lower case, while db is upper cased next. For example, " Db1 " becomes "DB1"
        // and "PDB$SEED" becomes "pdb$seed".
        String con = (conName == null) ? "" : conName.trim().toLowerCase();

        // Convert the database name to uppercase
        db = db.toUpperCase();

        // Get the job progress for the specified database
        JobProgress jobProgress = this.progress.getJob(db);
        // When the job or its DBUPGRADE stage is absent, nothing is updated, but progress.json is
        // still rewritten.
        if (jobProgress != null) {
            // Get the stage progress for the DBUPGRADE stage
            StageDBUpgradeProgress stageprogress
                    = (StageDBUpgradeProgress) jobProgress.getStageProgress(Stage.DBUPGRADE.name());
            if (stageprogress != null) {
                // Update the PDB progress
                stageprogress.updatePDB(con, operation, progress , percentComplete , additionalInfo);
            }
        }

        // Write the updated status to a JSON file
        writeJsonStatus(logDir);
    }

    /**
     * Writes the JSON progress to a file in the specified log directory.
     *
     * @param logDir The directory where the JSON file will be written.
     * @throws UpgException If the progress file cannot be written.
     */
    public synchronized void writeJsonStatus(String logDir) throws UpgException {

        // Create an ObjectMapper to convert Java objects to JSON
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonData = " ";

        BufferedWriter bw = null;
        FileWriter fw = null;

        // The path is recorded before writing, so a failed write still reports which file it
        // targeted.
        jsonModuleFile = logDir + Constants.FILE_SEP + "progress.json";

        try {
            // Convert the progress object to a JSON string
            jsonData = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(progress) + Constants.NEW_LINE;
            // Escaped newlines and tabs inside string values are turned into literal characters
            // before the text is written.
            jsonData = ManageStatus.processJSONData(jsonData);

            // Create a file writer and buffered writer to write the JSON data
            fw = new FileWriter(jsonModuleFile);
            bw = new BufferedWriter(fw);
            bw.write(jsonData);
            bw.flush();

        } catch (JsonGenerationException e) {
            // Throw an exception if there is a problem with JSON generation
            throw new UpgException(e.getMessage() + "-" + getFileName());
        } catch (JsonMappingException e) {
            // Throw an exception if there is a problem with JSON mapping
            throw new UpgException(e.getMessage() + "-" + getFileName());
        } catch (IOException e) {
            // Throw an exception if there is a problem with file I/O
            throw new UpgException(e.getMessage() + "-" + getFileName());
        } finally {
            // Close the BufferedWriter and FileWriter resources
            try {
                // Closing the BufferedWriter flushes it and also closes fw, so closing fw
                // afterwards has no further effect. Close failures are ignored.
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                // Ignore the exception if it occurs while closing the resource
            }
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                // Ignore the exception if it occurs while closing the resource
            }
        }
    }

}
