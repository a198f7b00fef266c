/*
 * Turns the parsed configuration into one validated UpgradeConfig per database entry and stores
 * the list in the shared SettingsGear before passing control to the next chain link. It runs only
 * on the gear's first execution; later runs skip straight to the next link. Global settings are
 * checked first: the four pfile parameters, and the before and after actions, which are also
 * registered on the gear. Each database prefix then runs a fixed sequence: check the home, SID and
 * TNS directory, confirm the database is up, then query it and derive the remaining values. The
 * first failed check throws ConfigurationError and stops the whole run.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeConfigDBValidator;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UserAction;

public final class UpgradeConfigMaker extends CLILink {

  /**
   * Assigned at the start of each process call; checkPfiles logs through it, so it is only valid
   * once process has set it.
   */
  private UpgLogger logger = null;
  private final Language     lang = Language.getInstance();
  
  
  /**
   * Every failed check throws at once, so the gear receives configs only when all prefixes pass in
   * one run.
   */
  @Override
  public void process(SettingsGear gear) {
    logger = gear.getLogger();
    
    // On any run after the first, no validation happens and nothing is rebuilt or stored; the gear
    // is handed on unchanged.
    if(!gear.isFirstExecution()) {
      logger.info(lang.entxt("SKIP", getClass().getName()));
      nextLink(gear);
      return;
    }
    logger.debug(getClass().getName());
    final DeployMode deployMode = gear.getDeployMode();
    
    // One validator instance serves the global checks and every database entry, built with the
    // mode read once from the gear.
    final UpgradeConfigValidator ucv = new UpgradeConfigValidator(this.logger,deployMode);
    final List<UpgradeConfig> upgradeConfigs = new ArrayList<UpgradeConfig>();
    //Getting the global pfiles for validation
    final boolean isUpgrade = gear.getDeployMode().equals(DeployMode.UPGRADE);
    // A deploy mode other than UPGRADE or DEPLOY leaves both flags false, so it follows the
    // source-side branches below and skips the target-only checks.
    final boolean isDeploy  = gear.getDeployMode().equals(DeployMode.DEPLOY);

    final String gDelDuringUpgradePfile = ConfigParameters.delDuringUpg.getGlobalValue();
    final String gAddDuringUpgradePfile = ConfigParameters.addDuringUpg.getGlobalValue();
    final String gDelAfterUpgradePfile = ConfigParameters.delAfterUpg.getGlobalValue();
    final String gAddAfterUpgradePfile = ConfigParameters.addAfterUpg.getGlobalValue();
    final String gUpgradeXML = ConfigParameters.upgradeXML.getGlobalValue();

    // Keyed by file path, with the parameter key as value for Utilities.checkFile. Insertion order
    // keeps checks in parameter order. Two parameters naming the same path collapse to one entry,
    // which is checked under the later parameter's key.
    final Map<String, String> globalPfiles = new LinkedHashMap<>();
    globalPfiles.put(gDelDuringUpgradePfile, ConfigParameters.delDuringUpg.getGlobalKey());
    globalPfiles.put(gAddDuringUpgradePfile, ConfigParameters.addDuringUpg.getGlobalKey());
    globalPfiles.put(gDelAfterUpgradePfile, ConfigParameters.delAfterUpg.getGlobalKey());
    globalPfiles.put(gAddAfterUpgradePfile, ConfigParameters.addAfterUpg.getGlobalKey());

    logger.debug("validating global pfiles");
    if(!checkPfiles(globalPfiles)) {
      throw new ConfigurationError(lang.txt("UCM_17"));
    } 
    
    logger.debug("validating global user-defined before action");
    // Global actions must be valid and must not be SQL; per-database actions are later checked
    // only for validity, so an SQL type is not rejected there.
    final UserAction beforeActionGlobal = ucv.validateAction(ConfigParameters.beforeAction.getGlobalValue());
    if(!beforeActionGlobal.isValid())
      throw new ConfigurationError(lang.txt("UCM_1", beforeActionGlobal.getScript()));
    if(beforeActionGlobal.getActionType() == UserAction.Type.SQL) {
      throw new ConfigurationError(lang.txt("UCM_7", beforeActionGlobal.getScript()));
    }
    // Registering the action on the gear here makes the global before action available outside the
    // per-database configs.
    gear.addUserAction(ConfigParameters.beforeAction, beforeActionGlobal);
    
    logger.debug("validating global user-defined after action");
    final UserAction afterActionGlobal = ucv.validateAction(ConfigParameters.afterAction.getGlobalValue());
    if(!afterActionGlobal.isValid())
      throw new ConfigurationError(lang.txt("UCM_3", afterActionGlobal.getScript()));
    if(afterActionGlobal.getActionType() == UserAction.Type.SQL) {
      throw new ConfigurationError(lang.txt("UCM_2", afterActionGlobal.getScript()));
    }
    gear.addUserAction(ConfigParameters.afterAction, afterActionGlobal);
    
    
    // Each prefix is one database entry; every value below is read with getDBValue(prefix), so
    // entries never share per-database settings.
    for (String prefix : ConfigParameters.dbName.getPrefixSet()) {
      logger.info(lang.txt("UCM_4", prefix));
      logger.debug("dbEntry " + prefix);
      //get all values from config file.
      final String dbName  = ConfigParameters.dbName.getDBValue(prefix);
      final String oracleSid  = ConfigParameters.sid.getDBValue(prefix);
      final String sourceHome = ConfigParameters.sourceHome.getDBValue(prefix);
      final String startTime  = ConfigParameters.startTime.getDBValue(prefix);
      final String rawPdbs  = ConfigParameters.pdbs.getDBValue(prefix);
      final String logDir  = ConfigParameters.logDir.getDBValue(prefix);
      final String checklist = ConfigParameters.checkList.getDBValue(prefix);
      final String upgradeNode = ConfigParameters.upgradeNode.getDBValue(prefix);
      final String sourceTnsAdminDir = ConfigParameters.sourceTnsAdminDir.getDBValue(prefix);
      final String targetTnsAdminDir = ConfigParameters.targetTnsAdminDir.getDBValue(prefix);
      final String rawRunUtlrp = ConfigParameters.runUtlrp.getDBValue(prefix);
      final String rawTimezoneUpg  = ConfigParameters.timezoneUpg.getDBValue(prefix);
      final String delDuringUpgradePfile = ConfigParameters.delDuringUpg.getDBValue(prefix);
      final String addDuringUpgradePfile = ConfigParameters.addDuringUpg.getDBValue(prefix);
      final String delAfterUpgradePfile = ConfigParameters.delAfterUpg.getDBValue(prefix);
      final String addAfterUpgradePfile = ConfigParameters.addAfterUpg.getDBValue(prefix);
      final String rawBeforeAction = ConfigParameters.beforeAction.getDBValue(prefix);
      final String rawAfterAction = ConfigParameters.afterAction.getDBValue(prefix);
      final String customEnv = ConfigParameters.env.getDBValue(prefix);
      final String targetCdb = ConfigParameters.targetCdb.getDBValue(prefix);
      final String targetHome = ConfigParameters.targetHome.getDBValue(prefix);
      final String rawTargetBase = ConfigParameters.targetBase.getDBValue(prefix);
      final String rawTargetVersion = ConfigParameters.targetVersion.getDBValue(prefix);
      final String rawRemoveUnderParam = ConfigParameters.removeUnderscoreParameters.getDBValue(prefix);
      final String rawDropGRPAfterUpgrade = ConfigParameters.dropGRPAfterUpgrade.getDBValue(prefix);
      final String rawRestoration =  ConfigParameters.restoration.getDBValue(prefix);
      // UPGRADE validates against the target home and target TNS directory; any other mode uses
      // the source ones. For example, DEPLOY resolves oracleHome to sourceHome and names it
      // "source_home" in error messages.
      String oracleHome = isUpgrade ? targetHome : sourceHome;
      String oracleHomeParam = isUpgrade ? "target_home" : "source_home";
      String tnsAdmin = isUpgrade ? targetTnsAdminDir : sourceTnsAdminDir;
      String tnsAdminParam = isUpgrade ? "target_tns_admin_dir" : "source_tns_admin_dir";
      //validate oracle home and oracle sid
      logger.debug("validating ORACLE_HOME & ORACLE_SID [" + prefix + "]");
      if (!ucv.validateOHSid(oracleHome, oracleSid, false)){
        throw new ConfigurationError(lang.txt("UCM_19", prefix));
      }
      
      //Check Whether the OH directory exists
      logger.debug("validating ORACLE_HOME directory [" + prefix + "]");
      // The parameter name is passed so that both the helper and the thrown message refer to the
      // same config key.
      if (!Utilities.validateDirectory(oracleHome, oracleHomeParam, logger)){
        throw new ConfigurationError(lang.txt("UCM_27", oracleHomeParam, prefix));
      }
      
      //Check whether TNS_ADMIN exists and/or whether we have a tnsnames.ora there or not
      if (!ucv.validateTNSFile(tnsAdmin, tnsAdminParam)){
        throw new ConfigurationError(lang.txt("UCM_27", tnsAdminParam, prefix));
      }
      
      
      // Bound to the home, SID and TNS directory chosen above, so all later database queries run
      // against that installation.
      final UpgradeConfigDBValidator dbValidator = new UpgradeConfigDBValidator(dbName, oracleHome,
                                                               oracleSid,tnsAdmin, deployMode, logger);
      
      /* check whether source database is up or not */
      logger.debug("validating database is available [" + prefix + "]");
      // Liveness is checked before the name check because that check and the edition, version,
      // compatible, CDB and instance queries all need a reachable database.
      if (!dbValidator.isDbUp(deployMode)) {
        throw new ConfigurationError(lang.txt("UCM_30", prefix));
      }
      
      /* compare the database name with the db name specified in the config file */
      logger.debug("validating database name [" + prefix + "]");
      if (!dbValidator.validateDbName()) {
        throw new ConfigurationError(lang.txt("UCM_18", "dbname", prefix));
      }
      
      /* Run below checks ONLY for DEPLOY
       * - target_home, target_tns_admin_dir
       * */
      if(isDeploy) {
        logger.debug("validating target's ORACLE_HOME & ORACLE_SID [" + prefix + "]");
        // DEPLOY checks the target side as well, using the same SID as the source, because the
        // first pass covered only the source home.
        if (!ucv.validateOHSid(targetHome, oracleSid, false)){
          throw new ConfigurationError(lang.txt("UCM_19", prefix));
        }
        //Check Whether the OH directory exists
        logger.debug("validating target ORACLE_HOME directory [" + prefix + "]");
        if (!Utilities.validateDirectory(targetHome, "target_home" , logger)){
          throw new ConfigurationError(lang.txt("UCM_27", "target_home" , prefix));
        }
        //Check whether TNS_ADMIN exists and/or whether we have a tnsnames.ora there or not
        logger.debug("validating target TNS_ADMIN directory [" + prefix + "]");
        if (!ucv.validateTNSFile(targetTnsAdminDir, "target_tns_admin_dir")){
          throw new ConfigurationError(lang.txt("UCM_27", "target_tns_admin_dir", prefix));
        }
      }
      
      final String sourceBase ;
      // A source base is derived and checked only outside UPGRADE; "N/A" is the validator's marker
      // for a base it could not find.
      if(isUpgrade == false) {
        logger.debug("deriving source oracle_base [" + prefix + "]");
        sourceBase = ucv.getOracleBase(sourceHome, oracleSid);
        if(sourceBase.equals("N/A")) {
          throw new ConfigurationError(lang.txt("UCM_20", prefix));
        }
        logger.debug("validating source ORACLE_BASE directory [" + prefix + "]");
        if (!Utilities.validateDirectory(sourceBase, "source_base", logger)){
          throw new ConfigurationError(lang.txt("UCM_27", "source_base", prefix));
        }

      } else {
        // In UPGRADE the builder gets the literal "N/A" instead of a derived source base.
        sourceBase = "N/A"; 
      }
      
      final String targetBase;
      // The configured target_base is passed as a raw value; findTargetBase signals failure with
      // null rather than "N/A".
      if(isDeploy || isUpgrade) {
        logger.debug("deriving target ORACLE_BASE [" + prefix + "]");
        targetBase = ucv.findTargetBase(targetHome, oracleSid, rawTargetBase, dbName);
        if(targetBase == null) {
          throw new ConfigurationError(lang.txt("UCM_26", prefix));
        }
        logger.debug("validating target ORACLE_BASE directory [" + prefix + "]");
        if (!Utilities.validateDirectory(targetBase, "target_base", logger)){
          throw new ConfigurationError(lang.txt("UCM_27", "target_base" , prefix));
        }
      } else {
        targetBase ="N/A";
      }
      
      //validating all possible YES/NO values to be used in several cases the same way
      String removeUnderParam = ucv.validateYesNoValue(ConfigParameters.removeUnderscoreParameters.getLocalKey(prefix),rawRemoveUnderParam);
      String dropGRPAfterUpgrade = ucv.validateYesNoValue(ConfigParameters.dropGRPAfterUpgrade.getLocalKey(prefix),rawDropGRPAfterUpgrade);

      
      logger.debug("looking for before_upgrade action[" + prefix + "]");
      // An action is rejected only when isValid fails. The result is stored per database and is
      // not added to the gear.
      final UserAction beforeAction = ucv.validateAction(rawBeforeAction);
      if(!beforeAction.isValid())
        throw new ConfigurationError(lang.txt("UCM_18", "before_upgrade", prefix));
      
      logger.debug("looking for after_upgrade action[" + prefix + "]");
      final UserAction afterAction = ucv.validateAction(rawAfterAction);
      if(!afterAction.isValid())
        throw new ConfigurationError(lang.txt("UCM_18", "after_upgrade", prefix));

      /**
       * getting db edition
       **/
      logger.debug("Getting Database Edition [" + prefix + "]");
      // Edition is read from the live database, not from the config, so XE is refused no matter
      // what the file says.
      final  DbEdition  dbEdition  = dbValidator.getDbEdition();
      
      if(dbEdition == DbEdition.XE) {
        throw new ConfigurationError(lang.txt("UCM_21", dbEdition.getVal(), prefix));
      }
      
      /** overriding restoration since only Enterprise Edition supports it **/
      String restoration;
      // Any edition other than EE or CORE_EE forces restoration to "NO" and ignores the configured
      // value, logging the override in both English and the current language.
      if(!(dbEdition == DbEdition.EE || dbEdition == DbEdition.CORE_EE)) {
        logger.info(lang.entxt("UCM_31"), lang.txt("UCM_31"));
        restoration = "NO";
      } else {
        restoration = ucv.  validateYesNoValue(ConfigParameters.restoration.getLocalKey(prefix), rawRestoration);
      }
      
      /* finding db version */
      logger.debug("finding database version [" + prefix + "]");
      // Version feeds the CDB query and the 12.2.0 comparison below; null means it could not be
      // read.
      final String version = dbValidator.findDBVersion();
      if(version == null) {
        throw new ConfigurationError(lang.txt("UCM_22", prefix));
      }
      
      /* COMPATIBLE parameter from database  */
      logger.debug("finding database compatible [" + prefix + "]");
      final String compatible = dbValidator.findDBCompatible();
      if(compatible == null) {
        throw new ConfigurationError(lang.txt("UCM_23", prefix));
      }
      
      /* CDB value of the database  */
      logger.debug("finding database cdb value [" + prefix + "]");
      // The version is passed so the CDB check can depend on it; the result is later compared
      // case-insensitively with "YES".
      final String isCDB = dbValidator.findCDBValue(version);
      if(isCDB == null) {
        throw new ConfigurationError(lang.txt("UCM_24", prefix));
      }
      
      /* instance name */
      logger.debug("finding instance name [" + prefix + "]");
      final String instanceName = dbValidator.findInstanceName();
      if(instanceName == null) {
        throw new ConfigurationError(lang.txt("UCM_25", prefix));
      }

      /* determine the target_version */
      logger.debug("determining target version [" + prefix + "]");
      // Built from the raw target_version, the target home and the SID. Both null and "N/A" count
      // as failure before the format check.
      final String targetVersion = ucv.findTargetVersion(rawTargetVersion, targetHome, oracleSid);
      if(targetVersion == null || targetVersion.equals("N/A"))
        throw new ConfigurationError(lang.txt("UCM_18", "target_version", prefix));

      /* Validate whether the version is valid, something we can take*/
      logger.debug("validating target version [" + prefix + "]");
      if(!ucv.validateTargetVersion(targetVersion)) {
        throw new ConfigurationError(lang.txt("UCM_18", "target_version", prefix));
      }
      //check whether it's a non-CDB to CDB 20 upgrade
      final boolean ncdb20 = ucv.isNCdb20(targetVersion,targetCdb);
      /* oracle_base_config */
      logger.debug("determining target orabaseconfig [" + prefix + "]");
      // The target base config and base home are always derived from the target home, whatever the
      // mode; they are only required to be present in DEPLOY.
      final String targetOracleBaseConfig = ucv.getOracleBaseConfig(targetHome, oracleSid, dbName);
      /* oracle_base_home */
      logger.debug("determining target orabasehome [" + prefix + "]");
      final String targetOracleHomeReadOnly = ucv.getOracleBaseHome(targetHome, oracleSid);
      
      String sourceOracleHomeReadOnly, sourceOracleBaseConfig;
      if( Utilities.cmpVersions(version,"12.2.0") < 0) {
        logger.debug("determining target orabasehome [" + prefix + "] to ORACLE_HOME");
        sourceOracleHomeReadOnly = sourceHome;
        logger.debug("determining target orabasehome [" + prefix + "] to ORACLE_HOME");
        sourceOracleBaseConfig = sourceHome;
      } else {
        logger.debug("determining source orabasehome [" + prefix + "]");
        sourceOracleHomeReadOnly = ucv.getOracleBaseHome(sourceHome, oracleSid);
        /* oracle_base_config */
        logger.debug("determining source orabaseconfig [" + prefix + "]");
        sourceOracleBaseConfig = ucv.getOracleBaseConfig(sourceHome, oracleSid, dbName);
      }
      /* let's simplify it and check them already here**/
      /* target read only home  */
      final boolean isTargetOracleHomeReadOnly = !targetOracleBaseConfig.equals(targetHome);
      /* source read only home  */
      final boolean isSourceOracleHomeReadOnly = !sourceOracleBaseConfig.equals(sourceHome);;
     
      
      // DEPLOY needs the target read-only values and UPGRADE the source ones. In other modes a
      // missing value is not rejected here and reaches the builder as is.
      if(isDeploy) {
        if(targetOracleHomeReadOnly == null || targetOracleHomeReadOnly.equals("N/A"))
          throw new ConfigurationError(lang.txt("UCM_32", prefix));
        if(targetOracleBaseConfig.equals("N/A"))
          throw new ConfigurationError(lang.txt("UCM_33", prefix));
      }
      
      if(isUpgrade) {
        if(sourceOracleBaseConfig.equals("N/A"))
        throw new ConfigurationError(lang.txt("UCM_34", prefix));
        if(sourceOracleHomeReadOnly == null || sourceOracleHomeReadOnly.equals("N/A"))
          throw new ConfigurationError(lang.txt("UCM_35", prefix));
      }
      
      logger.debug("getting inclusion list [" + prefix + "]");
      // ncdb20, from the target version and target CDB, is passed so the PDB list can be built for
      // a non-CDB to CDB target.
      final String pdbs = dbValidator.generatePdbList(rawPdbs, isCDB, ncdb20);
      
      
      /* YES means database is configured as Container DB,
       * then PDBs can be specified in config file
       * else it's non CDB and PDBS section should be empty in the config file. */
      if(isCDB.equalsIgnoreCase("YES")) {
        // Only a CDB needs a PDB list; for a non-CDB a null list passes and reaches the builder as
        // null.
        if(pdbs == null)
          throw new ConfigurationError(lang.txt("UCM_18", "pdbs", prefix));
      }

      /* validate start time */
      logger.debug("validating start time [" + prefix + "]");
      if(!ucv.validateStartTime(startTime)) {
        throw new ConfigurationError(lang.txt("UCM_18", "start_time", prefix));
      }
      
      /* validate checkFile*/
      logger.debug("validating checklist file [" + prefix + "]");
      if(!ucv.validateCheckListFile(checklist)) {
        throw new ConfigurationError(lang.txt("UCM_18", "checklist", prefix));
      }
      
      // Each database's pfiles use prefixed local keys, so a failing file is reported under that
      // database's parameter name.
      final Map<String, String> pfiles = new LinkedHashMap<>();
      pfiles.put(delDuringUpgradePfile, ConfigParameters.delDuringUpg.getLocalKey(prefix));
      pfiles.put(addDuringUpgradePfile, ConfigParameters.addDuringUpg.getLocalKey(prefix));
      pfiles.put(delAfterUpgradePfile, ConfigParameters.delAfterUpg.getLocalKey(prefix));
      pfiles.put(addAfterUpgradePfile, ConfigParameters.addAfterUpg.getLocalKey(prefix));
      
      logger.debug("validating local pfiles [" + prefix + "]");
      if(!checkPfiles(pfiles)) {
        throw new ConfigurationError(lang.txt("UCM_28"));
      } 
      
      /* run_utlrp */
      logger.debug("validating utlrp run flag [" + prefix + "]");
      // runUtlrp and timeZoneUpg are normalized but never cause a throw here.
      String runUtlrp = ucv.validateYesNoValue(ConfigParameters.runUtlrp.getLocalKey(prefix), rawRunUtlrp);
      /* time_zone_upg */
      logger.debug("validating time zone upgrade run flag [" + prefix + "]");
      String timeZoneUpg = ucv.validateYesNoValue(ConfigParameters.timezoneUpg.getLocalKey(prefix), rawTimezoneUpg);
      
      //finally custom env that will be set for this db only
      logger.debug("validating custom environment [" + prefix + "]");
      // Checked last so that a database with a bad custom environment fails only after every other
      // field has been validated.
      if(!ucv.validateCustomEnv(customEnv)) {
        throw new ConfigurationError(lang.txt("UCM_29", prefix));
      }
      
      logger.debug("creating UpgradeConfig object for [" + prefix + "]");
      
      // Database name, SID, version, compatible value and mode go to the constructor; everything
      // else is chained. The global pfiles and upgrade XML are the same for every database.
      final UpgradeConfig uc = new UpgradeConfigBuilder(dbName, oracleSid, version, compatible, deployMode)
        .isCDB(isCDB)
        .pdbs(pdbs)
        .startTime(startTime)
        .sourceHome(sourceHome)
        .targetHome(targetHome)
        .sourceBase(sourceBase)
        .targetBase(targetBase)
        .logDir(logDir)
        .upgradeNode(upgradeNode)
        .sourceTnsAdminDir(sourceTnsAdminDir)
        .targetTnsAdminDir(targetTnsAdminDir)
        .localDelDuringUpgradePFiles(delDuringUpgradePfile)
        .localAddDuringUpgradePFiles(addDuringUpgradePfile)
        .localDelAfterUpgradePFiles(delAfterUpgradePfile)
        .localAddAfterUpgradePFiles(addAfterUpgradePfile)
        .globalDelDuringUpgradePFiles(gDelDuringUpgradePfile)
        .globalAddDuringUpgradePFiles(gAddDuringUpgradePfile)
        .globalDelAfterUpgradePFiles(gDelAfterUpgradePfile)
        .globalAddAfterUpgradePFiles(gAddAfterUpgradePfile)
        .setGlobalUpgradeXML(gUpgradeXML)
        .checkListFile(checklist)
        .runUtlrp(runUtlrp)
        .runTimeZoneUpg(timeZoneUpg)
        .targetVersion(targetVersion)
        .instanceName(instanceName)
        .afterAction(afterAction)
        .beforeAction(beforeAction)
        .customEnv(customEnv)
        .isRemoveUnderscoreParameters(removeUnderParam)
        .isRestoration(restoration)
        .dbEdition(dbEdition)
        .isDropGRPAfterUpgrade(dropGRPAfterUpgrade)
        .targetCdb(targetCdb)
        .setNCdb20(ncdb20)
        .isTargetOHReadOnly(isTargetOracleHomeReadOnly)
        .targetOHReadOnly(targetOracleHomeReadOnly)
        .isSourceOHReadOnly(isSourceOracleHomeReadOnly)
        .sourceOHReadOnly(sourceOracleHomeReadOnly)
        .targetOracleBaseConfig(targetOracleBaseConfig)
        .sourceOracleBaseConfig(sourceOracleBaseConfig)
        .build();
      logger.debug(dbName + " was successfully created");   
      
      // Added only after build succeeds, so the list holds only fully validated entries, in prefix
      // order.
      upgradeConfigs.add(uc);
      // Logs the whole config through its string form after the entry is added.
      logger.info(lang.entxt("UCM_8", dbName, uc));
      logger.info(lang.entxt("UCM_5", prefix), lang.txt("UCM_5", prefix));
      
    }
    // Reached only when every prefix has passed, so the gear never holds a partial list. With no
    // prefixes it gets an empty list.
    gear.setUpgradeConfigs(upgradeConfigs);
    
    nextLink(gear);
  }
  
  /**
   * Checks entries in map order and returns false at the first file that Utilities.checkFile
   * rejects. An empty map returns true.
   */
  private boolean checkPfiles(Map<String, String> map) {
    for(Map.Entry<String, String> e : map.entrySet()) {
      String pfile = e.getKey();
      String reference = e.getValue();
      if(!Utilities.checkFile(pfile, reference, logger))
          return false;
    }
    return true;
  }
  
  
}
