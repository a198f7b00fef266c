/*
 * Collects the values for an AutoUpgrade Settings object through chained setters, each of which
 * stores its value and returns the same builder, and then passes itself to the Settings
 * constructor in create. Only create does more than store a value: it derives the deploy flag from
 * the deployment mode before building. So setDepMode must be called before create, or create
 * throws a NullPointerException. The getters expose the collected values. List and map arguments
 * are kept by reference, except system parameters, which are merged into a map the builder owns.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

public final class SettingsBuilder {
    private UpgLogger logger = null;
    private String autoUpgLogs = null;
    private String configFilePath = null;
    private String settingsFilePath = null;
    private boolean console = false;
    private DeployMode depMode = null;
    private boolean isFirstExecution = false;
    private Map<String, String> build = null;
    private boolean debug = false;
    private List<UpgradeConfig> dbs = null;
    /**
     * The builder owns this map and it is never null; addSysParams fills it, and getSysParams
     * hands out this same instance.
     */
    private final Map<SysParameter, String> sysParams = new HashMap<>();
    private boolean restoreOnFail = false;
    private boolean deploy = false;
    private String configFilesBase = null;
    private String stateFile = null;
    private UserAction beforeAction = null;
    private UserAction afterAction = null;
    private String userConfigChecksum = null;
    private String internalConfigChecksum = null;
    private String glbLogsBase = null;

    /**
     * Sets deploy to true for the DEPLOY, FIXUPS and UPGRADE modes and to false for any other
     * mode, replacing any value given to setDeploy; for example, a builder with depMode FIXUPS
     * builds with deploy true. depMode is dereferenced directly, so a null mode throws
     * NullPointerException before any Settings is constructed.
     */
    public Settings create() {
        boolean isDeploy = depMode.equals(DeployMode.DEPLOY);
        boolean isFixUps = depMode.equals(DeployMode.FIXUPS);
        boolean isUpgrade = depMode.equals(DeployMode.UPGRADE);
        deploy = (isDeploy || isFixUps || isUpgrade);
        return new Settings(this);
    }

    public SettingsBuilder setAutoUpgLogs(String autoUpgLogs) {
        this.autoUpgLogs = autoUpgLogs;
        return this;
    }

    public SettingsBuilder setConfigFilesBase(String configFilesBase) {
        this.configFilesBase = configFilesBase;
        return this;
    }

    public SettingsBuilder setUserConfigChecksum(String checksum) {
        this.userConfigChecksum = checksum;
        return this;
    }

    public SettingsBuilder setInternalConfigChecksum(String checksum) {
        this.internalConfigChecksum = checksum;
        return this;
    }

    public SettingsBuilder setGlobalLogsBase(String glbLogsBase) {
        this.glbLogsBase = glbLogsBase;
        return this;
    }

    public SettingsBuilder setStateFile(String stateFile) {
        this.stateFile = stateFile;
        return this;
    }

    public SettingsBuilder setUpgLogger(UpgLogger logger) {
        this.logger = logger;
        return this;
    }

    public SettingsBuilder setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
        return this;
    }

    public SettingsBuilder setSettingsFilePath(String settingsFilePath) {
        this.settingsFilePath = settingsFilePath;
        return this;
    }

    public SettingsBuilder setConsole(boolean console) {
        this.console = console;
        return this;
    }

    public SettingsBuilder setDepMode(DeployMode depMode) {
        this.depMode = depMode;
        return this;
    }

    public SettingsBuilder setFirstExecution(boolean isFirstExecution) {
        this.isFirstExecution = isFirstExecution;
        return this;
    }

    public SettingsBuilder setBuild(Map<String, String> build) {
        this.build = build;
        return this;
    }

    public SettingsBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public SettingsBuilder setDbs(List<UpgradeConfig> dbs) {
        this.dbs = dbs;
        return this;
    }

    /**
     * Merges with putAll, so calling this twice with the same key keeps the later value; a null
     * map throws NullPointerException.
     */
    public SettingsBuilder addSysParams(Map<SysParameter, String> sysParams) {
        this.sysParams.putAll(sysParams);
        return this;
    }

    /**
     * The value stored here lasts only until create runs, because create recomputes deploy from
     * depMode.
     */
    public SettingsBuilder setDeploy(boolean deploy) {
        this.deploy = deploy;
        return this;
    }

    public SettingsBuilder setRestoreOnFail(boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
        return this;
    }

    public SettingsBuilder setAfterAction(UserAction afterAction) {
        this.afterAction = afterAction;
        return this;
    }

    public SettingsBuilder setBeforeAction(UserAction beforeAction) {
        this.beforeAction = beforeAction;
        return this;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public String getAutoUpgLogs() {
        return autoUpgLogs;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public String getSettingsFilePath() {
        return settingsFilePath;
    }

    public boolean isConsole() {
        return console;
    }

    public DeployMode getDepMode() {
        return depMode;
    }

    public boolean isFirstExecution() {
        return isFirstExecution;
    }

    public Map<String, String> getBuild() {
        return build;
    }

    public boolean isDebug() {
        return debug;
    }

    public List<UpgradeConfig> getDbs() {
        return dbs;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it change what the builder
     * holds.
     */
    public Map<SysParameter, String> getSysParams() {
        return sysParams;
    }

    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    public boolean isDeploy() {
        return deploy;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    public String getStateFile() {
        return stateFile;
    }

    public UserAction getBeforeAction() { return beforeAction;}

    public UserAction getAfterAction() { return afterAction;}

    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    public String getGlobalLogsBase() {
        return glbLogsBase;
    }
}
