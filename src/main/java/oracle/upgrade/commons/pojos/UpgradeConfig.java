/*
 * Holds the settings for one database upgrade run as a value object that can be serialized.
 * UpgradeConfigBuilder.build passes the builder to the package-private constructor, which copies
 * each value through the builder's getters. After construction only two things change: the
 * container flag, through setCdb, and the named directory map, filled through addPath and read
 * through path. The container checks combine that flag with the PDB list taken from the builder.
 * toString prints every declared field by reflection.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UpgradeConfig implements Serializable {

  private static final long serialVersionUID = -7174671898328633487L;
  private final String dbName;
  private final String pdbs;

  private final List<String> pdbNamesList;
  private final boolean inclusionList;

  /**
   * Not final, unlike the other settings, because setCdb can change it after construction.
   * isContainerRoot and isContainerPDB read it on each call.
   */
  private boolean isCdb;
  private final String startTime;
  private final String sourceHome;
  private final String targetHome;
  private final String sourceBase;
  private final String targetBase;
  private final String checkListFile;
  private final String sourceTnsAdminDir;
  private final String targetTnsAdminDir;
  private final String sid;
  private final String logDir;
  private final String upgradeNode;
  private final String globalDelDuringUpgradePFile;
  private final String globalAddDuringUpgradePFile;
  private final String localDelDuringUpgradePFile;
  private final String localAddDuringUpgradePFile;
  private final String globalDelAfterUpgradePFile;
  private final boolean globalUpgradeXML;
  private final String globalAddAfterUpgradePFile;
  private final String localDelAfterUpgradePFile;
  private final String localAddAfterUpgradePFile;
  private final String dbVersion;
  private final String compatible;
  private final boolean runUtlrp;
  private final boolean runTimeZoneUpg;
  private final String targetVersion;
  private final String instanceName;
  private final String customEnv;
  private final UserAction beforeAction;
  private final UserAction afterAction;
  /**
   * Holds named directories registered at run time through addPath. It starts empty for every
   * instance and is not filled from the builder. Keys are unique, and path throws for any key
   * never added.
   */
  private final Map<String, String> paths = new HashMap<>();
  private final boolean removeUnderscoreParameters;
  private final boolean restoration;
  private final DbEdition dbEdition;
  private final String targetCdb;
  private final boolean dropGRPAfterUpgrade;
  private final boolean ncdb20;
  private final boolean isTargetOHReadOnly;
  private final boolean isSourceOHReadOnly;
  private final String targetOrabaseHome;
  private final String targetOracleBaseConfig;
  private final String sourceOrabaseHome;   
  private final String sourceOracleBaseConfig;   

  /**
   * Package-private, so instances come only from code in this package such as
   * UpgradeConfigBuilder.build. Values arrive already normalized by the builder: dbName is upper
   * case, and values passed through the builder's clean lack surrounding spaces and one trailing
   * separator.
   */
  UpgradeConfig(final UpgradeConfigBuilder builder) {
    dbName = builder.getDbName();
    pdbs = builder.getPdbs();

    // List of PDBs
    pdbNamesList = builder.getPdbNamesList();
    // True only when the builder's pdbs was called with a non-null value. Otherwise the list is
    // empty and this flag is false.
    inclusionList = builder.isInclusionList();
    isCdb = builder.isCdb();
    startTime = builder.getStartTime();
    sourceHome = builder.getSourceHome();
    targetHome = builder.getTargetHome();
    sourceBase = builder.getSourceBase();
    targetBase = builder.getTargetBase();
    checkListFile = builder.getCheckListFile();
    sourceTnsAdminDir = builder.getSourceTnsAdminDir();
    targetTnsAdminDir = builder.getTargetTnsAdminDir();
    sid = builder.getSid();
    logDir = builder.getLogDir();
    upgradeNode = builder.getUpgradeNode();
    globalDelDuringUpgradePFile = builder.getGlobalDelDuringUpgradePFile();
    globalAddDuringUpgradePFile = builder.getGlobalAddDuringUpgradePFile();
    localDelDuringUpgradePFile = builder.getLocalDelDuringUpgradePFile();
    localAddDuringUpgradePFile = builder.getLocalAddDuringUpgradePFile();
    globalDelAfterUpgradePFile = builder.getGlobalDelAfterUpgradePFile();
    globalAddAfterUpgradePFile = builder.getGlobalAddAfterUpgradePFile();
    localDelAfterUpgradePFile = builder.getLocalDelAfterUpgradePFile();
    localAddAfterUpgradePFile = builder.getLocalAddAfterUpgradePFile();
    dbVersion = builder.getDbVersion();
    compatible = builder.getCompatible();
    runUtlrp = builder.isRunUtlrp();
    runTimeZoneUpg = builder.isRunTimeZoneUpg();
    targetVersion = builder.getTargetVersion();
    instanceName = builder.getInstanceName();
    globalUpgradeXML = builder.isGlobalUpgradeXML();
    beforeAction = builder.getBeforeAction();
    afterAction = builder.getAfterAction();
    customEnv = builder.getCustomEnv();
    removeUnderscoreParameters = builder.isRemoveUnderscoreParameters();
    restoration = builder.isRestoration();
    dbEdition = builder.getDbEdition();
    targetCdb = builder.getTargetCdb();
    dropGRPAfterUpgrade = builder.isDropGRPAfterUpgrade();
    ncdb20 = builder.isNCdb20();
    isTargetOHReadOnly = builder.isTargetOHReadOnly();
    // The path given to the builder's targetOHReadOnly(String) is stored in targetOrabaseHome and
    // read back through getTargetOHReadOnly. The source path follows the same route through
    // sourceOHReadOnly.
    targetOrabaseHome = builder.targetOHReadOnly();
    isSourceOHReadOnly = builder.isSourceOHReadOnly();
    sourceOrabaseHome = builder.sourceOHReadOnly();
    targetOracleBaseConfig = builder.targetOracleBaseConfig();
    sourceOracleBaseConfig = builder.sourceOracleBaseConfig();
  }

  public String getInstanceName() {
    return instanceName;
  }

  public String getDbName() {
    return dbName;
  }

  public String getStartTime() {
    return startTime;
  }

  public String getSourceHome() {
    return sourceHome;
  }

  public boolean isGlobalUpgradeXML() {
    return globalUpgradeXML;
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

  public String getSID() {
    return sid;
  }

  public String getLogDir() {
    return logDir;
  }

  public String getSourceTnsAdminDir() {
    return sourceTnsAdminDir;
  }

  public String getTargetTnsAdminDir() {
    return targetTnsAdminDir;
  }

  public String getUpgradeNode() {
    return upgradeNode;
  }

  public String getGlobalDelDuringUpgradePFile() {
    return globalDelDuringUpgradePFile;
  }

  public String getGlobalAddDuringUpgradePFile() {
    return globalAddDuringUpgradePFile;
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

  public boolean hasInclusionList() {
    return inclusionList;
  }

  public boolean isCdb() {
    return isCdb;
  }

  public List<String> getPdbNamesList() {
    return pdbNamesList;
  }

  /**
   * The name is upper-cased before the comparison, so "cdb$root" gives true when isCdb is set.
   * When isCdb is false the result is false and container is never read, so even null is accepted
   * then.
   */
  public boolean isContainerRoot(final String container) {
    return isCdb && container.toUpperCase().equals("CDB$ROOT");
  }

  /**
   * Membership is checked on the upper-cased name, so only list entries stored in upper case can
   * match, since the builder keeps the case it was given. With the list [PDB1, pdb2], "pdb1" gives
   * true but "pdb2" gives false. An empty list, as when pdbs was never set, always gives false.
   */
  public boolean isContainerPDB(final String container) {
    return isCdb && pdbNamesList.contains(container.toUpperCase());
  }

  @Override
  public String toString() {
    final Comparator<Field> fieldComparator = new Comparator<Field>() {
      @Override
      public int compare(final Field o1, final Field o2) {
        return o1.getName().compareTo(o2.getName());
      }

    };
    // getDeclaredFields returns fields in no fixed order, so the array is sorted by name to keep
    // the output stable. The array includes the static serialVersionUID and the paths map as well
    // as the settings.
    final Field[] fields = getClass().getDeclaredFields();
    Arrays.sort(fields, fieldComparator);
    final StringBuilder sb = new StringBuilder();
    for (final Field f : fields) {
      // Reading private fields works here because the calling code is the declaring class. A field
      // that still cannot be read is left out of the string rather than making toString fail.
      try {
        final Object o = f.get(this);
        // Null values print as N/A, so a startTime left null gives "startTime: [N/A]".
        final String strValue = o != null ? o.toString() : "N/A";
        sb.append(f.getName()).append(": ").append("[").append(strValue).append("] ");

      } catch (IllegalArgumentException | IllegalAccessException e) {
      }
    }
    // Each entry ends with a space, and trim removes the one after the last entry.
    return sb.toString().trim();
  }

  /**
   * Returns the dbVersion given to the builder's constructor, unchanged.
   */
  public String getSourceVersion() {
    return dbVersion;
  }

  public String getCompatible() {
    return compatible;
  }

  /**
   * Get directory from UpgradeConfig object by directory key
   * 
   * @throws IllegalArgumentException
   */
  public String path(final String pathName) {
    // Checks containsKey rather than testing get for null, so a key added with a null value
    // returns null instead of throwing.
    if (paths.containsKey(pathName)) {
      return paths.get(pathName);
    }
    throw new IllegalArgumentException("Unknown directory " + pathName);
  }

  /**
   * Add directory to UpgradeConfig object by directory key
   * 
   * @throws IllegalArgumentException
   */
  public void addPath(final String pathName, final String pathValue) {
    // A key can be registered only once. Adding it again, even with the same value, throws and
    // keeps the earlier value.
    if (paths.containsKey(pathName)) {
      throw new IllegalArgumentException("Duplicate directory key " + pathName);
    }
    paths.put(pathName, pathValue);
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

  public String getTargetCdb() {
    return targetCdb;
  }

  public boolean isDropGRPAfterUpgrade() {
    return dropGRPAfterUpgrade;
  }

  /**
   * Changes the container flag after build, which changes later results of isContainerRoot and
   * isContainerPDB. The PDB list itself is not touched.
   */
  public void setCdb(final boolean cdb) {
    isCdb = cdb;
  }

  public boolean isNcdb20() {
    return this.ncdb20;
  }

  public boolean isTargetOHReadOnly() {
    return isTargetOHReadOnly;
  }
  
  public String getTargetOHReadOnly() {
    return targetOrabaseHome;
  }

  public boolean isSourceOHReadOnly() {
    return isSourceOHReadOnly;
  }  
  
  public String getSourceOrabaseHome() {
    return sourceOrabaseHome;
  }

  public String getTargetOracleBaseConfig() {
    return targetOracleBaseConfig;
  }

  public String getSourceOracleBaseConfig() {
    return sourceOracleBaseConfig;
  }

}
