/*
 * Holds in one mutable object the state gathered while AutoUpgrade starts: the parsed command
 * line, deployment mode and flags, log and configuration file locations with their checksums, the
 * logger, raw system settings, per-database upgrade configurations, fatal errors, user actions,
 * and a file lock with its path. Each field is set and read through plain accessors with no
 * checks, so the caller decides the order of calls, and getters return the stored references.
 * toString reads the command line without a null check, so it needs setOptionsList to have been
 * given a non-null value first.
 */
package oracle.upgrade.autoupgrade.config;

import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

import org.apache.commons.cli.CommandLine;

public final class SettingsGear {

    private boolean debug = false;
    private DeployMode deployMode = null;
    /**
     * Defaults to true, so console mode stays on unless setConsole(false) is called.
     */
    private boolean console = true;
    private boolean restoreOnFail = false;
    private CommandLine options = null;
    private Map<String, String> buildInfo = null;
    private boolean disableRecovery = false;

    private String logsBase = null;
    private String configFilesBase = null;
    private String glbLogsBase = null;

    private String userConfigFile = null;
    private String internalConfigFile = null;
    private String stateFile = null;
    private UpgLogger logger = null;
    /**
     * Defaults to true until setFirstExecution says otherwise.
     */
    private boolean firstExecution = true;
    private String userConfigChecksum = null;
    private String internalConfigChecksum = null;

    // user actions keyed by config parameter
    private Map<ConfigParameter, UserAction> userActions = new HashMap<>();

    /**
     * Null until setRawSettings is called; it is returned exactly as it was given.
     */
    private Map<SysParameter, String> rawSettings = null;

    /**
     * Null until setUpgFatalErrors is called.
     */
    private List<String> fatalErrors = null;

    private List<UpgradeConfig> upgradeConfigs = null;
    private Settings settings = null;

    /**
     * Kept beside lockFile so that the lock and the path it was taken on can be reached later;
     * this class only stores the two.
     */
    private FileLock fileLock;
    private String lockFile = null;

    /**
     * Writes one "name value" line each for debug, console, restoreOnFail, the two base paths, the
     * two config files and the parsed options. For example, debug false gives the line "debug
     * false". The deployMode line is left out when the mode is null, and null strings print as
     * "null". options.getOptions() throws NullPointerException when no command line has been set.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("debug").append(" ").append(debug).append(System.lineSeparator());
        if (deployMode != null) {
            sb.append("deployMode").append(" ").append(deployMode.name()).append(System.lineSeparator());
        }
        sb.append("console").append(" ").append(console).append(System.lineSeparator());
        sb.append("restoreOnFail").append(" ").append(restoreOnFail).append(System.lineSeparator());
        sb.append("logsBase").append(" ").append(logsBase).append(System.lineSeparator());
        sb.append("configFilesBase").append(" ").append(configFilesBase).append(System.lineSeparator());
        sb.append("userConfigFile").append(" ").append(userConfigFile).append(System.lineSeparator());
        sb.append("internalConfigFile").append(" ").append(internalConfigFile).append(System.lineSeparator());
        // Arrays.toString prints the options in brackets, separated by commas.
        sb.append("optionsList").append(" ").append(Arrays.toString(options.getOptions())).append(System.lineSeparator());
        return sb.toString();
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public DeployMode getDeployMode() {
        return deployMode;
    }

    public void setDeployMode(DeployMode deployMode) {
        this.deployMode = deployMode;
    }

    public boolean isConsole() {
        return console;
    }

    public void setConsole(boolean console) {
        this.console = console;
    }

    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    public void setRestoreOnFail(boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
    }

    public String getInternalConfigFile() {
        return internalConfigFile;
    }

    public void setInternalConfigFile(String internalConfigFile) {
        this.internalConfigFile = internalConfigFile;
    }

    public String getUserConfigFile() {
        return userConfigFile;
    }

    public void setUserConfigFile(String userConfigFile) {
        this.userConfigFile = userConfigFile;
    }

    public CommandLine getOptionsList() {
        return options;
    }

    public void setOptionsList(CommandLine options) {
        this.options = options;
    }

    public String getGlobalLogsBase() {
        return glbLogsBase;
    }

    public void setGlobalLogsBase(String glbLogsBase) {
        this.glbLogsBase = glbLogsBase;
    }

    public String getLogsBase() {
        return logsBase;
    }

    public void setLogsBase(String logsBase) {
        this.logsBase = logsBase;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    public void setConfigFilesBase(String configFilesBase) {
        this.configFilesBase = configFilesBase;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public void setLogger(UpgLogger logger) {
        this.logger = logger;
    }

    public Map<SysParameter, String> getRawSettings() {
        return rawSettings;
    }

    public void setRawSettings(Map<SysParameter, String> rawSettings) {
        this.rawSettings = rawSettings;
    }

    public List<UpgradeConfig> getUpgradeConfigs() {
        return upgradeConfigs;
    }

    public void setUpgradeConfigs(List<UpgradeConfig> upgradeConfigs) {
        this.upgradeConfigs = upgradeConfigs;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Map<String, String> getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(Map<String, String> buildInfo) {
        this.buildInfo = buildInfo;
    }

    public void setUpgFatalErrors(List<String> fatalErrors) {
        this.fatalErrors = fatalErrors;
    }

    /**
     * The list is returned as given, not copied, so additions made by a caller are seen by every
     * holder of this object.
     */
    public List<String> getUpgFatalErrors() {
        return fatalErrors;
    }

    public boolean isFirstExecution() {
        return firstExecution;
    }

    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    public void setStateFile(String stateFile) {
        this.stateFile = stateFile;
    }

    public String getStateFile() {
        return stateFile;
    }

    /**
     * Returns the live map, so entries added through it or through addUserAction are visible to
     * every holder of the map.
     */
    public Map<ConfigParameter, UserAction> getUserActions() {
        return userActions;
    }

    /**
     * A second call with the same parameter replaces the earlier action, because the map keeps one
     * value per key.
     */
    public void addUserAction(ConfigParameter param, UserAction userAction) {
        userActions.put(param, userAction);
    }

    public void setFileLock(FileLock fileLock) {
        this.fileLock = fileLock;
    }

    public FileLock getFileLock() {
        return this.fileLock;
    }

    public void setLockFile(String lockFile) {
        this.lockFile = lockFile;
    }

    public String getLockFile() {
        return this.lockFile;
    }

    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    public void setUserConfigChecksum(String userConfigChecksum) {
        this.userConfigChecksum = userConfigChecksum;
    }

    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    public void setInternalConfigChecksum(String internalConfigChecksum) {
        this.internalConfigChecksum = internalConfigChecksum;
    }

    public void setDisableRecovery(boolean disableRecovery) {
        this.disableRecovery = disableRecovery;
    }

    public boolean isDisableRecovery() {
        return this.disableRecovery;
    }

}
