/*
 * Works out the on-disk layout for a run from the user config file and records the paths on the
 * gear. The log base comes from the global.autoupg_log_dir line of that file, or falls back to
 * autoupg_default under the working directory. The folders cfgtoollogs/upgrade/auto, config_files
 * and lock are then created beneath it. For example, a log dir of /u01/logs gives a state file
 * under /u01/logs/cfgtoollogs/upgrade/auto/config_files and a lock file at
 * /u01/logs/cfgtoollogs/upgrade/auto/lock/lock. The parsed command line must already be on the
 * gear.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.lang.Language;

import org.apache.commons.cli.CommandLine;

/**
 * This processor resolves the global locations (logs, config files, state and lock files) and creates the folders.
 */
public final class GlobalConstants extends CLILink {
    private final Language lang = Language.getInstance();

    /**
     * Base constructor for the processor
     */
    public GlobalConstants() {
    }

    /**
     * This processor resolves the global locations (logs, config files, state and lock files) and creates the folders.
     *
     * @param gear settings to populate
     */
    @Override
    public void process(SettingsGear gear) {
        if (gear.isDebug()) {
            System.err.println(getClass().getName());
        }
        CommandLine optionsList = gear.getOptionsList();

        String internalConfigFile;
        if (optionsList.hasOption(CliOption.SETTINGS.val())) {
            internalConfigFile = optionsList.getOptionValue(CliOption.SETTINGS.val());
        } else {
            // "default" marks the absence of a settings option, and later code compares against
            // this exact string.
            internalConfigFile = "default";
        }

        File usrConfigFile = new File(optionsList.getOptionValue(CliOption.CONFIG.val()));
        // The user config file must be readable here, because getLogsLocation reads it next to
        // find the log directory.
        if (!usrConfigFile.canRead()) {
            throw new ConfigurationError(lang.txt("OP_READ_FILE_ERROR", usrConfigFile.getAbsolutePath()));
        }
        String userConfigFile = usrConfigFile.getAbsolutePath();
        File globalLogsLocationBase = new File(getLogsLocation(userConfigFile));
        String glbLogsBase = globalLogsLocationBase.getAbsolutePath();

        // mkdirs is only tried when the path is not already a directory, and an error is raised
        // only if that creation fails.
        if (!(globalLogsLocationBase.exists() && globalLogsLocationBase.isDirectory()) && !globalLogsLocationBase.mkdirs()) {
            throw new ConfigurationError(lang.txt("GC_ERR_CREATE_5", glbLogsBase));
        }
        String configFilesBasePart = "cfgtoollogs" + File.separator + "upgrade" + File.separator + "auto";

        String logsBase = glbLogsBase + File.separator + configFilesBasePart;
        String configFilesBase = logsBase + File.separator + "config_files";
        String lockFileBase = logsBase + File.separator + "lock";
        File fLogsBase = new File(logsBase);
        if (!(fLogsBase.exists() && fLogsBase.isDirectory()) && !fLogsBase.mkdirs()) {
            throw new ConfigurationError(lang.txt("GC_ERR_CREATE_1", configFilesBasePart, glbLogsBase));
        }

        createConfigDir(configFilesBase);
        createConfigDir(lockFileBase);


        // The state file lives under config_files and the lock file under lock, so both share the
        // same per-log-base layout.
        String stateFile = configFilesBase + File.separator + Parameters.JOBS_TABLE.val();
        String lockFile = lockFileBase + File.separator + "lock";

        gear.setLogsBase(logsBase);
        gear.setGlobalLogsBase(glbLogsBase);
        gear.setConfigFilesBase(configFilesBase);
        gear.setUserConfigFile(userConfigFile);
        gear.setInternalConfigFile(internalConfigFile);
        gear.setStateFile(stateFile);
        gear.setLockFile(lockFile);

        nextLink(gear);
    }

    private String getLogsLocation(String configPath) {
        String s;
        // Skips lines that start with #, and requires the key at the very start of the line.
        // Because .* is tried first, group 2 takes the whole rest of the line after "=", so
        // "global.autoupg_log_dir = /tmp/x  " yields "/tmp/x" after the trim.
        Pattern p = Pattern.compile("^(?!#)(global\\.autoupg_log_dir)\\s*=\\s*(.*|[^#\\s]*)#*");
        try (BufferedReader br = new BufferedReader(new FileReader(configPath))) {
            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                Matcher m = p.matcher(sCurrentLine);
                // The first matching line wins, and any later assignment of the same key is
                // ignored.
                if (m.find()) {
                    s = m.group(2);
                    return s.trim();
                }
            }
        } catch (IOException e) {
            // A read failure falls through to the default location below, the same as a file
            // without the key.
            System.err.println(lang.txt("GC_ERR_CREATE_3"));
        }
        String defaultLocation = System.getProperty("user.dir") + File.separator + "autoupg_default";
        System.err.println(lang.txt("GC_ERR_CREATE_4", defaultLocation));
        return defaultLocation;
    }

    private void createConfigDir(String path) {
        File fLockFileBase = new File(path);
        if (!(fLockFileBase.exists() && fLockFileBase.isDirectory()) && !fLockFileBase.mkdirs()) {
            throw new ConfigurationError(lang.txt("GC_ERR_CREATE_2", fLockFileBase.getAbsolutePath()));
        }
    }
}
