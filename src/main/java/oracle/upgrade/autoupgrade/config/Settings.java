/*
 * Holds the run's configuration in final fields copied one by one from a SettingsBuilder, and
 * answers lookups over it. The database list is searched by name for a matching UpgradeConfig, and
 * system parameters are read from a map, either as text or parsed to int. After construction, only
 * the logger and the first-execution flag can be changed, each through its own setter.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Settings that are built by the SettingsBuilder.
 *
 */
public final class Settings implements Serializable {

    private static final long serialVersionUID = 819938340460470258L;
    private final Language lang = Language.getInstance();
    /**
     * Transient, so it is not serialized; getDbSettings(String) writes its warning through it, so
     * a deserialized copy needs setLogger before that call.
     */
    private transient UpgLogger logger;
    private final String autoUpgLogs;
    private final String configFilePath;
    private final String settingsFilePath;
    private final boolean console;
    private final DeployMode depMode;
    private transient boolean firstExecution;
    private final Map<String, String> build;
    private final boolean debug;
    private final List<UpgradeConfig> dbs;
    private final Map<SysParameter, String> sysParams;
    private final boolean restoreOnFail;
    private final boolean deploy;
    private final String configFilesBase;
    private final String glbLogsBase;
    private final String stateFile;
    private final UserAction beforeAction;
    private final UserAction afterAction;
    private final String userConfigChecksum;
    private final String internalConfigChecksum;

    /**
     * Returns a fixed text instead of any field values, so logging the settings shows only
     * Initialized.
     */
    @Override
    public String toString () {
        return "Initialized";
    }

    /**
     * Package-private, so only code in this package can construct Settings.
     */
    Settings(final SettingsBuilder builder) {

            this.logger = builder.getLogger();
            this.autoUpgLogs = builder.getAutoUpgLogs();
            this.configFilePath = builder.getConfigFilePath();
            this.settingsFilePath = builder.getSettingsFilePath();
            this.console = builder.isConsole();
            this.depMode = builder.getDepMode();
            this.firstExecution = builder.isFirstExecution();
            this.build = builder.getBuild();
            this.debug = builder.isDebug();
            this.dbs = builder.getDbs();
            this.sysParams = builder.getSysParams();
            this.restoreOnFail = builder.isRestoreOnFail();
            this.deploy = builder.isDeploy();
            this.configFilesBase = builder.getConfigFilesBase();
            this.stateFile = builder.getStateFile();
            this.beforeAction = builder.getBeforeAction();
            this.afterAction = builder.getAfterAction();
            this.userConfigChecksum = builder.getUserConfigChecksum();
            this.internalConfigChecksum = builder.getInternalConfigChecksum();
            this.glbLogsBase = builder.getGlobalLogsBase();
    }

    /**
     * A CDB entry matches when its name equals dbName, ignoring case, and conName is CDB$ROOT or
     * one of its PDB names; a non-CDB entry matches on dbName alone, whatever conName is. The
     * first match in list order wins, and null means none matched. Example: for CDB ORCL with PDB1
     * and PDB2, (orcl, pdb2) returns it, while (orcl, pdb3) skips it.
     */
    public UpgradeConfig getDbSettings(String dbName, String conName) {

        for (UpgradeConfig uc : this.dbs) {
            if (uc.isCdb()) {
                if (uc.getDbName().compareToIgnoreCase(dbName) == 0) {
                    if (conName.compareToIgnoreCase("CDB$ROOT") == 0) {
                        return uc;
                    }
                    for (String pdb : uc.getPdbNamesList()) {
                        if (conName.compareToIgnoreCase(pdb) == 0) {
                            return uc;
                        }
                    }
                }
            } else {
                if (uc.getDbName().compareToIgnoreCase(dbName) == 0) {
                    return uc;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the name alone, CDB or not; when no entry matches, it logs a warning before
     * returning null.
     */
    public UpgradeConfig getDbSettings(String dbName) {


        for (UpgradeConfig uc : this.dbs) {
            if (uc.getDbName().equalsIgnoreCase(dbName)) {
                return uc;
            }
        }
        this.logger.warn(lang.entxt("SETTINGS_NO_UC", dbName));
        return null;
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
        return firstExecution;
    }

    public Map<String, String> getBuild() {
        return build;
    }

    public boolean isDebug() {
        return debug;
    }

    public List<UpgradeConfig> getDbs() {
        return this.dbs;
    }

    public String sysParam(SysParameter parameter) {
        return sysParams.get(parameter);
    }

    /**
     * Integer.parseInt throws NumberFormatException when the parameter is absent (null) or is not
     * a decimal number.
     */
    public int sysIntParam(SysParameter parameter) {
        return Integer.parseInt(sysParam(parameter));
    }

    public boolean isRestoreOnFail(){
        return this.restoreOnFail;
    }

    public UpgLogger getLogger(){
        return this.logger;
    }

    public boolean isDeploy(){
        return this.deploy;
    }

    public String getConfigFilesBase(){
        return this.configFilesBase;
    }

    public String getGlobalLogsBase() {
        return this.glbLogsBase;
    }

    public String getStateFile(){
        return this.stateFile;
    }

    /**
     * Needed after deserialization, because the logger field is transient and comes back null.
     */
    public void setLogger(UpgLogger logger){
        this.logger = logger;
    }

    /**
     * firstExecution is transient, so it reads false after deserialization until it is set here.
     */
    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    public UserAction getBeforeAction() {
        return beforeAction;
    }

    public UserAction getAfterAction() {
        return afterAction;
    }

    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }
}
