/*
 * Loads the state left by a previous run and decides whether this run resumes it. If recovery data
 * clearing was requested, the state file is deleted and startup stops. Otherwise the jobs saved in
 * the redundant state files are read into the caller's jobsTable, and the user config checksum is
 * stored on the gear. When any jobs were recovered, the saved Settings are deserialized, checked
 * against the current config checksums, and installed on the gear. The gear must already hold its
 * logger, state file path, config files base and config file paths.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.collector.state.KaiserWriter;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Processor responsible for scanning for context in the state folder.
 */
public final class ContextFinder extends CLILink {
    private final Language lang = Language.getInstance();
    /**
     * This map is owned by the caller and filled in place by recoverData; after recovery, its size
     * alone decides whether a previous run is resumed.
     */
    private final Map<Integer, Job> jobsTable;
    private UpgLogger logger = null;

    /**
     * Base constructor for the processor
     *
     * @param jobsTable initial related jobs, this map will be updated inside this process
     */
    public ContextFinder(Map<Integer, Job> jobsTable) {
        this.jobsTable = jobsTable;
    }

    /**
     * Start the processor
     *
     * @param gear current settings
     */
    @Override
    public void process(SettingsGear gear) {
        logger = gear.getLogger();
        logger.debug(getClass().getName());
        // Clearing runs before any recovery read and deletes only the state file, then ends
        // startup with BootStopRequest.
        if (gear.isDisableRecovery()) {
            removeRecoveryData(gear);
            System.out.println(lang.txt("SK_CLEAN_MSG"));
            logger.info(lang.entxt("SK_CLEAN_MSG"), lang.txt("SK_CLEAN_MSG"));
            throw new BootStopRequest();
        }

        try {
            findPreviousJobs(gear);
        } catch (IOException | ClassCastException e) {
            logger.warn(lang.entxt("SK_EXCEP_RECOV_FROM_FILE"), e, lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }
        // The checksum is computed and stored on every run, including a first run, so that a later
        // resume has a value to compare against.
        String currentConfigFileCheckSum = Utilities.configFileChecksum(gear.getUserConfigFile());
        logger.info(lang.entxt("CTX_11", gear.getUserConfigFile(), currentConfigFileCheckSum));
        gear.setUserConfigChecksum(currentConfigFileCheckSum);
        if (jobsTable.size() > 0) {
            logger.info(lang.entxt("CTX_1", jobsTable.size()));
            // A non-empty table means this run resumes earlier jobs, so the saved settings replace
            // the ones being built.
            gear.setFirstExecution(false);
            Settings settings;
            try {
                String path = gear.getConfigFilesBase() + File.separator + Parameters.SETTINGS.val();
                logger.info(lang.entxt("CTX_2", path));
                settings = (Settings) ObjectSerializer.deserialize(path, logger);
                settings.setLogger(logger);
                settings.setFirstExecution(false);
                logger.info(lang.entxt("CTX_3", path));
                logger.info(lang.entxt("CTX_10", currentConfigFileCheckSum, settings.getUserConfigChecksum()));
                // Resuming is refused if the user config file has changed since the settings were
                // saved, since the recovered jobs were built from the old contents.
                if (!currentConfigFileCheckSum.equals(settings.getUserConfigChecksum())) {
                    logger.error(lang.entxt("CTX_8", gear.getUserConfigFile()), lang.txt("CTX_8", gear.getUserConfigFile()));
                    throw new ConfigurationError(lang.entxt("CTX_8", gear.getUserConfigFile()));
                }
                // "default" is the value used when no settings option was given, and in that case
                // there is no internal config file to checksum.
                if (!gear.getInternalConfigFile().equals("default")) {
                    String currentInternalConfigFileChecksum = Utilities.configFileChecksum(gear.getInternalConfigFile());
                    if (!currentInternalConfigFileChecksum.equals(settings.getInternalConfigChecksum())) {
                        logger.error(lang.entxt("CTX_9", gear.getInternalConfigFile()), lang.txt("CTX_9", gear.getInternalConfigFile()));
                        throw new ConfigurationError(lang.entxt("CTX_9", gear.getInternalConfigFile()));
                    }
                }
            } catch (IOException | ClassCastException e) {
                logger.error(lang.entxt("CTX_4", e.getMessage()), e);
                throw new ConfigurationError(lang.txt("CTX_4", e.getMessage()));
            }
            gear.setSettings(settings);
        }
        nextLink(gear);
    }

    private void removeRecoveryData(SettingsGear gear) {
        try {
            logger.info(lang.entxt("SK_NO_CONTEXT_NOTICE"));
            // deleteIfExists does not fail when the file is already gone, so clearing twice in a
            // row is harmless.
            Files.deleteIfExists(Paths.get(gear.getStateFile()));
        } catch (IOException e) {
            System.err.println(lang.txt("SK_UNEXPECT_IO"));
        }
    }

    private void findPreviousJobs(SettingsGear gear) throws IOException, ClassCastException {
        logger.info(lang.entxt("CTX_5"));
        logger.info(lang.entxt("SK_GET_CTX"));
        File stateFile = new File(gear.getStateFile());
        // Without a state file this is treated as a first run, and jobsTable stays empty.
        if (stateFile.exists() && stateFile.isFile()) {
            logger.info(lang.entxt("CTX_6"));
            recoverData(stateFile);
            logger.info(lang.entxt("SK_GET_CTX_END"));
        } else {
            logger.info(lang.entxt("CTX_7"));
        }
    }

    private void recoverData(final File stateFile) throws IOException, ClassCastException {
        System.out.println(lang.txt("SK_RECOV_MESSAGE"));
        logger.info(lang.entxt("SK_RECOV_MESSAGE"), lang.txt("SK_RECOV_MESSAGE"));
        KaiserWriter kaiser = KaiserWriter.newRecoveryInstance(stateFile.getAbsolutePath());
        int lastWrite = kaiser.getLastWrite();
        int redundancyFiles = kaiser.totalFiles();
        logger.info(lang.entxt("SK_RECOVER", stateFile.getAbsolutePath(), lastWrite));
        // The loop makes at most redundancyFiles + 1 reads: with 3 files, attempts 0 to 3 read
        // lastWrite and then up to three earlier states, and the loop stops once recoveryAttempts
        // reaches 4.
        int recoveryAttempts = 0;
        int currentFileIndex = lastWrite;
        // walk back through the redundant state files until one yields jobs
        do {
            logger.info(lang.entxt("SK_4",
                    currentFileIndex, recoveryAttempts, redundancyFiles));
            if (recoveryAttempts == 0) {
                currentFileIndex = lastWrite;
            } else {
                currentFileIndex = kaiser.getPreviousState(currentFileIndex);
            }
            // The buffer stays null when the read fails, so that file is skipped and the loop
            // moves on to an earlier state.
            byte[] buffer = null;
            try {
                buffer = kaiser.readData(currentFileIndex);
                logger.info(lang.entxt("SK_7",
                        buffer.length, currentFileIndex, recoveryAttempts));
            } catch (IOException e) {
                logger.warn(lang.entxt("SK_3",
                        currentFileIndex, recoveryAttempts, redundancyFiles), e);
            }
            recoveryAttempts++;
            if (buffer != null) {
                Object rawObject = null;
                try {
                    rawObject = ObjectSerializer.deserialize(buffer);
                } catch (Exception e) {
                    logger.warn(lang.entxt("SK_5", recoveryAttempts), e);
                }
                if (rawObject != null) {
                    try {
                        // The cast checks only the map class, not its key and value types; a
                        // ClassCastException is caught below, and the loop then tries the next
                        // file.
                        @SuppressWarnings("unchecked") ConcurrentHashMap<Integer, Job> map = (ConcurrentHashMap<Integer, Job>) rawObject;
                        jobsTable.putAll(map);
                        // The loop stops only after a non-empty table; a state that deserializes
                        // to an empty map keeps the search going.
                        if (jobsTable.size() > 0) {
                            break;
                        }
                    }catch (Exception e){
                        logger.warn(lang.entxt("SK_6", recoveryAttempts), e);
                    }
                }
            }
        } while (recoveryAttempts <= redundancyFiles);
        // The total is reported even when it is zero, which happens when no state file yielded any
        // jobs.
        System.out.println(lang.txt("SK_TOTAL_JOBS", jobsTable.size()));
        logger.info(lang.entxt("SK_TOTAL_JOBS", jobsTable.size()),
                lang.txt("SK_TOTAL_JOBS", jobsTable.size()));
    }
}
