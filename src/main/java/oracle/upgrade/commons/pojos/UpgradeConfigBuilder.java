/*
 * Collects upgrade settings step by step and produces an UpgradeConfig. The constructor fixes the
 * database name, SID, version and compatible value; every other setting has a default and can be
 * changed through a chained setter that returns this builder. Setters normalize their input as
 * they store it: yes/no strings become booleans, most directory and file values pass through
 * clean, and the PDB string is split into a list. UpgradeConfig's constructor copies every value
 * through the getters, so setters called after build do not reach configs already built.
 */
package oracle.upgrade.commons.pojos;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpgradeConfigBuilder {

  /**
   * These four are fixed in the constructor and have no setters.
   */
  private final String dbName;
  private final String sid;
  private final String dbVersion;
  private final String compatible;
  private boolean isCdb = false;
  /**
   * Stays "*" when pdbs is never called or is called with null. In that case the list stays empty
   * and the inclusion flag stays false.
   */
  private String pdbs = "*";
  private String startTime = null;
  private String sourceHome = null;
  private String targetHome = null;
  private String sourceBase = null;
  private String targetBase = null;
  /**
   * Defaults to the process working directory without the SID appended. Only logDir(String) adds
   * the SID.
   */
  private String logDir = System.getProperty("user.dir");
  private String upgradeNode = null;
  private String sourceTnsAdminDir = null;
  private String targetTnsAdminDir = null;
  private String globalDelDuringUpgradePFile = null;
  private String globalAddDuringUpgradePFile = null;
  private String localDelDuringUpgradePFile = null;
  private String localAddDuringUpgradePFile = null;
  private String globalDelAfterUpgradePFile = null;
  private String globalAddAfterUpgradePFile = null;
  private boolean globalUpgradeXML = false;
  private String localDelAfterUpgradePFile = null;
  private String localAddAfterUpgradePFile = null;
  private String checkListFile = null;
  private boolean runUtlrp = false;
  private boolean runTimeZoneUpg = false;
  private String targetVersion = null;
  private String instanceName = null;
  private String customEnv = null;
  private UserAction beforeAction = null;
  private UserAction afterAction = null;
  private boolean removeUnderscoreParameters = false;
  private boolean restoration = false;
  /**
   * dbEdition and targetCdb have no initializer, so they stay null unless their setters are
   * called.
   */
  private DbEdition dbEdition;
  private boolean dropGRPAfterUpgrade = false;
  private String targetCdb;
  private boolean ncdb20 = false;
  private boolean isTargetOHReadOnly = false;
  private String targetOrabasehome =null;
  private boolean isSourceOHReadOnly = false;
  private String sourceOrabasehome =null;
  private String targetOracleBaseConfig =null;
  private String sourceOracleBaseConfig =null;
  /**
   * Each pdbs call with a non-null value replaces this list instead of adding to it. UpgradeConfig
   * stores this same list object rather than a copy.
   */
  private List<String> pdbNamesList = new ArrayList<>();
  private boolean inclusionList = false;
  
  public UpgradeConfigBuilder(final String dbName, final String sid, final String dbVersion,
      final String compatible, final DeployMode deployMode) {
    // dbName is trimmed and upper-cased, so " orcl " becomes "ORCL", and null stays null. sid only
    // goes through clean, so its case is kept.
    this.dbName = dbName == null ? null : dbName.trim().toUpperCase();
    this.sid = clean(sid);
    // dbVersion and compatible are stored exactly as given, without trimming.
    this.dbVersion = dbVersion;
    this.compatible = compatible;

  }

  public UpgradeConfigBuilder isCDB(final String isCdb) {
    // Only "YES" in any case, after trimming, gives true: " yes " is true, while "Y", "TRUE" and
    // null give false. Each call overwrites the flag, so passing null resets it to false. The
    // other String-based yes/no setters use the same test.
    this.isCdb = isCdb != null && isCdb.trim().equalsIgnoreCase("YES");
    return this;
  }

  public UpgradeConfigBuilder isRemoveUnderscoreParameters(final String option) {
    this.removeUnderscoreParameters = option != null && option.trim().equalsIgnoreCase("YES");
    return this;
  }

  public UpgradeConfigBuilder isRestoration(final String option) {
    this.restoration = option != null && option.trim().equalsIgnoreCase("YES");
    return this;
  }

  /**
   * Null leaves the string, list and flag as they were. Otherwise all whitespace is removed and
   * the rest is split on commas, keeping case, so "pdb1, PDB2 " becomes "pdb1,PDB2" and the list
   * [pdb1, PDB2]. split drops trailing empty pieces, so "a,b," gives [a, b], but an empty string
   * gives a list holding one empty name.
   */
  public UpgradeConfigBuilder pdbs(final String pdbs) {
    if (pdbs == null) {
      return this;
    }
    this.pdbs = pdbs.trim().replaceAll("\\s+","");//remove all spaces
	// Arrays.asList has a fixed size, so it is wrapped in a new ArrayList that callers can grow.
	pdbNamesList = new ArrayList<String>(Arrays.asList(this.pdbs.split(","))); 
	// Any non-null argument sets the flag, whatever the list ends up holding.
	this.inclusionList = true;
    return this;
  }

  public UpgradeConfigBuilder startTime(final String val) {
    this.startTime = clean(val);
    return this;
  }

  public UpgradeConfigBuilder sourceHome(final String val) {
    this.sourceHome = clean(val);
    return this;
  }

  public UpgradeConfigBuilder targetHome(final String val) {
    this.targetHome = clean(val);
    return this;
  }

  public UpgradeConfigBuilder sourceBase(final String val) {
    this.sourceBase = clean(val);
    return this;
  }

  public UpgradeConfigBuilder targetBase(final String val) {
    this.targetBase = clean(val);
    return this;
  }

  /**
   * val must not be null: clean passes null through and concat then throws NullPointerException,
   * as it also does when the SID is null. On a Unix-like system, "/u01/logs/" with SID "ORCL"
   * loses its trailing slash and becomes "/u01/logs/ORCL".
   */
  public UpgradeConfigBuilder logDir(final String val) {
    String myVal = clean(val);
    this.logDir = myVal.concat(File.separator).concat(this.sid);
    return this;
  }

  public UpgradeConfigBuilder upgradeNode(final String val) {
    this.upgradeNode = clean(val);
    return this;
  }

  public UpgradeConfigBuilder sourceTnsAdminDir(final String source) {
    this.sourceTnsAdminDir = clean(source);
    return this;
  }

  public UpgradeConfigBuilder targetTnsAdminDir(final String target) {
    this.targetTnsAdminDir = clean(target);
    return this;
  }

  public UpgradeConfigBuilder globalDelDuringUpgradePFiles(final String delDuringUpgradePFile) {
    this.globalDelDuringUpgradePFile = clean(delDuringUpgradePFile);
    return this;
  }

  public UpgradeConfigBuilder globalAddDuringUpgradePFiles(final String addDuringUpgradePFile) {
    this.globalAddDuringUpgradePFile = clean(addDuringUpgradePFile);
    return this;
  }

  public UpgradeConfigBuilder globalDelAfterUpgradePFiles(final String delAfterUpgradePFile) {
    this.globalDelAfterUpgradePFile = clean(delAfterUpgradePFile);
    return this;
  }

  public UpgradeConfigBuilder globalAddAfterUpgradePFiles(final String addAfterUpgradePFile) {
    this.globalAddAfterUpgradePFile = clean(addAfterUpgradePFile);
    return this;
  }

  public UpgradeConfigBuilder localDelDuringUpgradePFiles(final String delDuringUpgradePFile) {
    this.localDelDuringUpgradePFile = clean(delDuringUpgradePFile);
    return this;
  }

  public UpgradeConfigBuilder localAddDuringUpgradePFiles(final String addDuringUpgradePFile) {
    this.localAddDuringUpgradePFile = clean(addDuringUpgradePFile);
    return this;
  }

  public UpgradeConfigBuilder localDelAfterUpgradePFiles(final String delAfterUpgradePFile) {
    this.localDelAfterUpgradePFile = clean(delAfterUpgradePFile);
    return this;
  }

  public UpgradeConfigBuilder localAddAfterUpgradePFiles(final String addAfterUpgradePFile) {
    this.localAddAfterUpgradePFile = clean(addAfterUpgradePFile);
    return this;
  }

  public UpgradeConfigBuilder checkListFile(final String val) {
    this.checkListFile = clean(val);
    return this;
  }

  public UpgradeConfigBuilder runUtlrp(final String val) {
    this.runUtlrp = val != null && val.trim().equalsIgnoreCase("YES");
    return this;
  }

  public UpgradeConfigBuilder runTimeZoneUpg(final String val) {
    this.runTimeZoneUpg = val != null && val.trim().equalsIgnoreCase("YES");
    return this;
  }

  public UpgradeConfigBuilder targetVersion(final String val) {
    this.targetVersion = clean(val);
    return this;
  }

  public UpgradeConfigBuilder setGlobalUpgradeXML(final String val) {
    this.globalUpgradeXML = val != null && val.trim().equalsIgnoreCase("YES");
    return this;
  }

  public UpgradeConfigBuilder instanceName(final String val) {
    this.instanceName = clean(val);
    return this;
  }

  public UpgradeConfigBuilder beforeAction(final UserAction val) {
    this.beforeAction = val;
    return this;
  }

  public UpgradeConfigBuilder afterAction(final UserAction val) {
    this.afterAction = val;
    return this;
  }

  /**
   * Unlike most String setters, customEnv, targetCdb and the read-only home and base-config values
   * are stored without clean, so surrounding spaces and trailing separators are kept.
   */
  public UpgradeConfigBuilder customEnv(final String val) {
    this.customEnv = val;
    return this;
  }

  public UpgradeConfigBuilder dbEdition(final DbEdition val) {
    this.dbEdition = val;
    return this;
  }

  public UpgradeConfigBuilder isDropGRPAfterUpgrade(final String option) {
    this.dropGRPAfterUpgrade = option != null && option.trim().equalsIgnoreCase("YES");
    return this;
  }

  public UpgradeConfigBuilder targetCdb(final String targetCdb) {
    this.targetCdb = targetCdb;
    return this;
  }

  public UpgradeConfigBuilder setNCdb20(boolean ncdb20) {
    this.ncdb20 = ncdb20;
    return this;
  }

  /**
   * This and isSourceOHReadOnly take a boolean directly, unlike the String-based yes/no setters.
   */
  public UpgradeConfigBuilder isTargetOHReadOnly(final boolean isTargetOHReadOnly) {
    this.isTargetOHReadOnly = isTargetOHReadOnly;
    return this;
  }
 
  /**
   * Stores the target home path. The no-argument targetOHReadOnly() overload reads it back for
   * UpgradeConfig.
   */
  public UpgradeConfigBuilder targetOHReadOnly(final String targetOrabasehome) {
    this.targetOrabasehome = targetOrabasehome;
    return this;
  }

  public UpgradeConfigBuilder isSourceOHReadOnly(final boolean isSourceOHReadOnly) {
    this.isSourceOHReadOnly = isSourceOHReadOnly;
    return this;
  }
 
  public UpgradeConfigBuilder sourceOHReadOnly(final String sourceOrabasehome) {
    this.sourceOrabasehome = sourceOrabasehome;
    return this;
  }
  
  public UpgradeConfigBuilder targetOracleBaseConfig(final String targetOracleBaseConfig) {
    this.targetOracleBaseConfig = targetOracleBaseConfig;
    return this;
  }
  
  public UpgradeConfigBuilder sourceOracleBaseConfig(final String sourceOracleBaseConfig) {
    this.sourceOracleBaseConfig = sourceOracleBaseConfig;
    return this;
  }
  /**
   * Each call creates a new UpgradeConfig from the current values, so one builder can produce
   * several configs.
   */
  public UpgradeConfig build() {
    return new UpgradeConfig(this);
  }

  /**
   * Trims the value, then strips at most one trailing platform separator. On Unix, " /u01/app/ "
   * gives "/u01/app", "/a//" gives "/a/", and "/" gives an empty string. On Windows File.separator
   * is a backslash, so a "/" ending is kept. Null passes through as null.
   */
  private String clean(String val) {
    if (val == null) {
      return null;
    }
    val = val.trim();
    if (val.endsWith(File.separator)) {
      // Because the string ends with the separator, lastIndexOf finds that final occurrence, so
      // exactly one separator is cut.
      val = val.substring(0, val.lastIndexOf(File.separator));
    }
    return val;
  }

  // Getters
  public String getDbName() {
    // UpgradeConfig's constructor reads these getters, which return the stored values without
    // further changes.
    return dbName;
  }

  public String getSid() {
    return sid;
  }

  public String getDbVersion() {
    return dbVersion;
  }

  public String getCompatible() {
    return compatible;
  }

  public boolean isCdb() {
    return isCdb;
  }

  public String getPdbs() {
    return pdbs;
  }

  public String getStartTime() {
    return startTime;
  }

  public String getSourceHome() {
    return sourceHome;
  }

  public String getTargetHome() {
    return targetHome;
  }

  public String getSourceBase() {
    return sourceBase;
  }

  public String getTargetBase() {
    return targetBase;
  }

  public String getLogDir() {
    return logDir;
  }

  public String getUpgradeNode() {
    return upgradeNode;
  }

  public String getSourceTnsAdminDir() {
    return sourceTnsAdminDir;
  }

  public String getTargetTnsAdminDir() {
    return targetTnsAdminDir;
  }

  public String getGlobalDelDuringUpgradePFile() {
    return globalDelDuringUpgradePFile;
  }

  public String getGlobalAddDuringUpgradePFile() {
    return globalAddDuringUpgradePFile;
  }

  public boolean isGlobalUpgradeXML() {
    return globalUpgradeXML;
  }

  public String getLocalDelDuringUpgradePFile() {
    return localDelDuringUpgradePFile;
  }

  public String getLocalAddDuringUpgradePFile() {
    return localAddDuringUpgradePFile;
  }

  public String getGlobalDelAfterUpgradePFile() {
    return globalDelAfterUpgradePFile;
  }

  public String getGlobalAddAfterUpgradePFile() {
    return globalAddAfterUpgradePFile;
  }

  public String getLocalDelAfterUpgradePFile() {
    return localDelAfterUpgradePFile;
  }

  public String getLocalAddAfterUpgradePFile() {
    return localAddAfterUpgradePFile;
  }

  public String getCheckListFile() {
    return checkListFile;
  }

  public boolean isRunUtlrp() {
    return runUtlrp;
  }

  public boolean isRunTimeZoneUpg() {
    return runTimeZoneUpg;
  }

  public String getTargetVersion() {
    return targetVersion;
  }

  public String getInstanceName() {
    return instanceName;
  }

  public List<String> getPdbNamesList() {
    return pdbNamesList;
  }
  
  public boolean isInclusionList() {
    return inclusionList;
  }

  public UserAction getBeforeAction() {
    return beforeAction;
  }

  public UserAction getAfterAction() {
    return afterAction;
  }

  public String getCustomEnv() {
    return customEnv;
  }

  public boolean isRemoveUnderscoreParameters() {
    return removeUnderscoreParameters;
  }
  
  public boolean isRestoration() {
	  return restoration;
  }

  public DbEdition getDbEdition() {
    return dbEdition;
  }

  public boolean isDropGRPAfterUpgrade() {
    return dropGRPAfterUpgrade;
  }

  public String getTargetCdb() {
    return targetCdb;
  }

  public boolean isNCdb20() {
    return this.ncdb20;
  }

  public boolean isTargetOHReadOnly() {
    return isTargetOHReadOnly;
  }
  
  /**
   * No-argument overload of the targetOHReadOnly setter that returns the path it stored.
   * sourceOHReadOnly() does the same for the source path.
   */
  public String targetOHReadOnly() {
    return targetOrabasehome;
  }

  public boolean isSourceOHReadOnly() {
    return isSourceOHReadOnly;
  }
  
  public String sourceOHReadOnly() {
    return sourceOrabasehome;
  }
  
  public String targetOracleBaseConfig() {
    return targetOracleBaseConfig;
  }
  
  public String sourceOracleBaseConfig() {
    return sourceOracleBaseConfig;
  }
  
}
