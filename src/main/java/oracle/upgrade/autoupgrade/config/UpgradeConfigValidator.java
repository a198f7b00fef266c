/*
 * Checks and normalizes single upgrade configuration values, using the literal "N/A" throughout to
 * mean a value was not supplied. Target version and base are worked out by running a process
 * against the target home through ExecutionEnv and ExecuteProcess, and the raw configured value is
 * used when that fails. Failures log an English and a translated message and often also print to
 * stderr. Most checks return false or null, but a bad yes/no value or an unknown action extension
 * throws ConfigurationError. The logger and deploy mode are fixed at construction, and the
 * patterns are compiled once per instance.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public final class UpgradeConfigValidator {

  private final Language lang = Language.getInstance();
  /**
   * Anchored and case-insensitive, so "YES" passes and is returned lowercased, while "yess" fails.
   */
  private final Pattern yesNo = Pattern.compile("^(yes|no)$",  Pattern.CASE_INSENSITIVE);
  /**
   * One number followed by at most four dotted parts, so "19.3.0.0.0" matches but a sixth part or
   * a suffix such as "19c" does not; the anchors make find() act as a full match.
   */
  private final Pattern versionPattern = Pattern.compile("^\\d+(\\.\\d+){0,4}$");
  /**
   * Group 1 is the path up to its last dot-word extension, group 2 that extension, and group 4 an
   * optional Y/N flag after whitespace. Because \w+ is greedy, "/tmp/run.shY" yields the extension
   * ".shy" rather than ".sh" plus a flag.
   */
  private final Pattern action = Pattern.compile("^(.+(\\.\\w+)\\s*)(\\s+([YN]))?$", Pattern.CASE_INSENSITIVE);
  private final Pattern envPattern = ExecutionEnv.getParameterPattern();
  private final UpgLogger logger;
  /**
   * Only findTargetBase reads this, to decide whether a missing base is fatal.
   */
  private final DeployMode deployMode;

  public UpgradeConfigValidator(UpgLogger logger, DeployMode deployMode) {
    this.logger = logger;
    this.deployMode = deployMode;
  }

  /**
   * A version read from a valid target home wins over the raw value, and null signals failure.
   * rawTargetVersion is trimmed and compared, so it must not be null.
   */
  public String findTargetVersion(String rawTargetVersion, String targetHome, String oracleSid) {
    // If we found target home, and it's valid, then derive version from it
    String derivedVersion = "N/A";
    if (Utilities.validateDirectory(targetHome, "target_version", logger, false)) {
      derivedVersion = getTargetOracleVersion(targetHome, oracleSid);
    }

    // Case where oracle home provided but invalid, so user should know the version anyway
    if (derivedVersion.equals("N/A")) {
      derivedVersion = rawTargetVersion;
    }
    // Reached only when both the derived and the configured values are absent.
    if (derivedVersion.equals("N/A")) {
      logger.error(lang.entxt("UCV_TARGET_VERSION_ERR", oracleSid), lang.txt("UCV_TARGET_VERSION_ERR",
          oracleSid));
      return null;
    }

    // Validate against regex to see it is sane
    Matcher m = versionPattern.matcher(derivedVersion);
    // A raw value with surrounding spaces fails here, because the anchored pattern allows no
    // whitespace.
    if (!m.find()) {
      logger.error(lang.entxt("UCV_TARGET_VERSION_PARSE", oracleSid, derivedVersion),
          lang.txt("UCV_TARGET_VERSION_PARSE", oracleSid, derivedVersion));
      return null;
    }

    // Inform user if we changed target version
    if (!rawTargetVersion.trim().equals(derivedVersion)) {
      logger.info(lang.entxt("CONFIG_PARAMETER_CHANGE", "target_version", rawTargetVersion,
        derivedVersion), lang.txt("CONFIG_PARAMETER_CHANGE", "target_version", rawTargetVersion,
        derivedVersion));
    }
    return derivedVersion;
  }

  /**
   * Any UpgException becomes "N/A", logged at info level, so findTargetVersion falls back to the
   * raw value instead of failing.
   */
  private String getTargetOracleVersion(String oracleHome, String oracleSid) {
    try {
      ExecutionEnv env = ExecutionEnv.getBasicEnvNoTNS(oracleHome, oracleSid);
      ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

      String oracleVersion = Utilities.getOracleVersion(env,"-compositeVersion",executeProcess);

      logger.info(lang.entxt("ORAVERSION_VALUE", oracleHome, oracleVersion));
      return oracleVersion;
    } catch (UpgException e) {
      logger.info(lang.entxt("ORAVERSION_DERIVE_FAIL", oracleHome), lang.txt("ORAVERSION_DERIVE_FAIL",
          oracleHome));
      return "N/A";
    }
  }

  /**
   * Same precedence as findTargetVersion. A missing base is an error only in DEPLOY or UPGRADE
   * mode; in other modes "N/A" is returned, and no change is logged because the raw value was also
   * "N/A".
   */
  public String findTargetBase(String targetHome, String oracleSid, String rawTargetBase, String dbName) {
    // If we found target home, and it's valid, then derive base from it
    String derivedTargetBase = "N/A";

    // The directory check is labelled "target_version" here as well.
    if (Utilities.validateDirectory(targetHome, "target_version", logger, false)) {
      derivedTargetBase = getOracleBase(targetHome, oracleSid);
    }
    // Case where oracle home provided but invalid, so user should know the base anyway
    if (derivedTargetBase.equals("N/A")) {
      derivedTargetBase = rawTargetBase;
    }
    if (derivedTargetBase.equals("N/A") &&
      (deployMode.equals(DeployMode.DEPLOY) || deployMode.equals(DeployMode.UPGRADE))) {
      logger.error(lang.entxt("UCV_TARGET_ORACLE_BASE_ERR", oracleSid, targetHome, dbName),
          lang.txt("UCV_TARGET_ORACLE_BASE_ERR", oracleSid, targetHome, dbName));
      // Also printed to stderr so the problem shows on the console, not only in the log.
      System.err.println(lang.txt("UCV_TARGET_ORACLE_BASE_ERR", oracleSid, targetHome, dbName));
      return null;
    }
    // Inform user if we changed target base
    if (!rawTargetBase.trim().equals(derivedTargetBase)) {
      logger.info(lang.entxt("CONFIG_PARAMETER_CHANGE",
        "target_base", rawTargetBase, derivedTargetBase),
        lang.txt("CONFIG_PARAMETER_CHANGE",
        "target_base", rawTargetBase, derivedTargetBase));
    }
    return derivedTargetBase;
  }

  /**
   * Returns "N/A" rather than throwing, and callers such as findTargetBase test for that marker.
   */
  public String getOracleBase(String oracleHome, String oracleSid) {
    try {
      ExecutionEnv env = ExecutionEnv.getBasicEnvNoTNS(oracleHome, oracleSid);
      ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

      String oracleBase = Utilities.getOracleBase(env, executeProcess);

      logger.info(lang.entxt("ORABASE_VALUE", oracleHome, oracleBase));
      return oracleBase;
    } catch (UpgException e) {
      logger.info(lang.entxt("ORABASE_DERIVE_FAIL", oracleHome), lang.txt("ORABASE_DERIVE_FAIL",
          oracleHome));
      return "N/A";
    }
  }

  /**
   * Same error contract as getOracleBase; isOracleHomeReadOnly depends on the "N/A" marker.
   */
  public String getOracleBaseHome(String oracleHome, String oracleSid) {
    try {
      ExecutionEnv env = ExecutionEnv.getBasicEnvNoTNS(oracleHome, oracleSid);
      ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

      String oracleBaseHome = Utilities.getOracleBaseHome(env, executeProcess);

      logger.info(lang.entxt("ORABASEHOME_VALUE", oracleHome, oracleBaseHome));
      return oracleBaseHome;
    } catch (UpgException e) {
      logger.info(lang.entxt("ORABASEHOME_DERIVE_FAIL", oracleHome), lang.txt("ORABASEHOME_DERIVE_FAIL",
              oracleHome));
      return "N/A";
    }
  }


  /**
   * The strings are compared exactly, so a home given with a trailing separator that the derived
   * base home lacks is reported as read-only.
   */
  public boolean isOracleHomeReadOnly(String oracleHome, String oracleSid) {
      String oraclebasehome = getOracleBaseHome(oracleHome, oracleSid);

      // Base home could not be derived, assume read-write
      if (oraclebasehome.equals("N/A"))
          return false;

      // A read-only OH has a base home separate from the OH itself
      return !oraclebasehome.equals(oracleHome);
  }

  /**
   * Unlike the other lookups, this also passes the logger and dbName to
   * Utilities.getOracleConfigBase, and it returns "N/A" when that throws UpgException.
   */
  public String getOracleBaseConfig(String oracleHome, String oracleSid, String dbName) {
    try {
      ExecutionEnv env = ExecutionEnv.getBasicEnvNoTNS(oracleHome, oracleSid);

      ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
      String oracleBaseConfig = Utilities.getOracleConfigBase(env, executeProcess, logger, dbName);

      logger.info(lang.entxt("ORABASECFG_VALUE", oracleHome, oracleBaseConfig));
      return oracleBaseConfig;
    } catch (UpgException e) {
      logger.info(lang.entxt("ORABASECFG_DERIVE_FAIL", oracleHome), lang.txt("ORABASECFG_DERIVE_FAIL",
                    oracleHome));
      return "N/A";
    }
  }

  /**
   * The SID is checked first, so at most one problem is reported per call. isUpgrade only selects
   * which parameter name, target_home or source_home, appears in the message.
   */
  public boolean validateOHSid(String oracleHome, String sid, boolean isUpgrade) {
    if (sid.equals("N/A")) {
      System.err.println(lang.txt("INVALID_VALUE", "SID", sid));
      logger.error(lang.entxt("INVALID_VALUE", "SID", sid), lang.txt("INVALID_VALUE",
          "SID", sid));
      return false;
    } else if (oracleHome.equals("N/A")) {
      String errHome;
      if (isUpgrade) {
        errHome = "target_home";
      } else {
        errHome = "source_home";
      }
      System.err.println(lang.txt("INVALID_VALUE", errHome, oracleHome));
      logger.error(lang.entxt("INVALID_VALUE", errHome, oracleHome), lang.txt("INVALID_VALUE", errHome,
          oracleHome));
      return false;
    }
    return true;
  }

  /**
   * The lowercased return lets callers compare against "yes" or "no" directly. Unlike most checks
   * here, failure throws instead of returning false.
   */
  public String validateYesNoValue(String attrName, String rawValue) {
    Matcher yesNoMatcher = this.yesNo.matcher(rawValue);
    if (yesNoMatcher.find()) {
      return rawValue.toLowerCase();
    }
    throw new ConfigurationError(lang.txt("UCV_INV_VAL", attrName, rawValue));
  }

  /**
   * Basic validation of the target_version parameter
   * 
   * @param targetVersion The target_version value, either a dotted version such as 12.2.0.1
   *                        or a plain major version of 18 or higher
   * @return true - value is correct false - value is not correct
   */
  public boolean validateTargetVersion(String targetVersion) {
    // Additional validation in deeper checks
    if (targetVersion==null) {
      logger.error(lang.entxt("INVALID_VALUE", "target_version","null"), lang.txt("INVALID_VALUE",
          "target_version","null"));
      System.err.println(lang.txt("INVALID_VALUE", "target_version","null"));
      return false;
    }

    String val = targetVersion.trim();
    // Compiled on each call. Group 2 holds the last dotted part and is non-null whenever a dot is
    // present.
    Pattern pattern = Pattern.compile("^(\\d+)(\\.\\d+)*$");
    Matcher m = pattern.matcher(val);
    if (m.find() && (m.group(2) != null || Integer.parseInt(m.group(1)) >= 18)) {
      return true;
    } else {
      logger.error(lang.entxt("INVALID_VALUE", "target_version", val), lang.txt("INVALID_VALUE",
           "target_version", val));
      System.err.println(lang.txt("INVALID_VALUE", "target_version", val));
      return false;
    }
  }

  public boolean isNCdb20(String targetVersion, String targetCdb) {
    // e.g. "21.3" gives 21, so with targetCdb "N/A" the result is still false, because both
    // conditions must hold.
    int version = getMajorVersion(targetVersion);
    return version >= 20 && !targetCdb.equals("N/A");
  }

  /**
   * Takes the text before the first dot: "19.3.0" gives 19. A non-numeric prefix throws
   * NumberFormatException.
   */
  public int getMajorVersion(String targetVersion) {
    if (targetVersion.contains(".")) {
      return Integer.parseInt(targetVersion.substring(0, targetVersion.indexOf(".")));
    }
    return Integer.parseInt(targetVersion);
  }

  /**
   * Validation of the startTime = DATETIME parameter
   * 
   * @param startTime The startTime value received from the config file, either NOW or
   *                    a date formatted as dd/MM/yyyy HH:mm:ss
   * @return true - value is correct false - value is not correct
   */
  public boolean validateStartTime(String startTime) {
    String datePattern = "dd/MM/yyyy HH:mm:ss";
    String startTimeStr = "startTime = ";
    String startTimeInfo = startTimeStr + datePattern;

    // "now" in any letter case means start immediately and skips date parsing.
    if (startTime.equalsIgnoreCase("NOW")) {
      return true;
    }

    try {
      // The formatter is lenient by default, so parse accepts a day 32 by rolling it into the next
      // month. Formatting the result again and comparing it with the input rejects that value and
      // also a single-digit day written without its leading zero.
      SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
      Date date = sdf.parse(startTime);

      if (startTime.equals(sdf.format(date))) {
        return true;
      } else {
        logger.error(lang.entxt("INVALID_VALUE", startTimeInfo, startTime), lang.txt("INVALID_VALUE",
            startTimeInfo, startTime));
        System.err.println(lang.txt("INVALID_VALUE", startTimeInfo, startTime));
        return false;
      }
    } catch (ParseException ex) {
      // The English log carries the parser's message, while the translated text shows the expected
      // format.
      logger.error(lang.entxt("INVALID_VALUE", startTimeInfo, ex.getMessage()), lang.txt("INVALID_VALUE",
          startTimeStr, datePattern));
      System.err.println(lang.txt("INVALID_VALUE", startTimeInfo, ex.getMessage()));
      return false;
    }
  }

  /**
   * Despite the name, the value must be an existing directory. "N/A" is accepted, and a null
   * fileName throws at equals; the catch turns that into false with a stderr message but no log
   * entry.
   */
  public boolean validateTNSFile(String fileName, String reference) {
    try {
      if (fileName.equals("N/A")) {
        return true;
      }
      File tnsAdmin = new File(fileName);
      if (tnsAdmin.exists() && tnsAdmin.isDirectory()) {
        return true;
      } else {
        logger.error(lang.entxt("INVALID_VALUE", reference, fileName), lang.txt("INVALID_VALUE", reference,
            fileName));
        System.err.println(lang.txt("INVALID_VALUE", reference, fileName));
        return false;
      }
    } catch (NullPointerException e) {
      System.err.println("Invalid " + reference + " TNS_ADMIN directory: " + e.getMessage());
      return false;
    }
  }

  /**
   * Checks the value provided for checkList
   * 
   * @param checkListFile The value provided as the checkList parameter
   * @return true - value is valid false - Checklist parameter provided has an invalid value
   */

  public boolean validateCheckListFile(String checkListFile) {
    // A null or "N/A" value means no checklist was given and is accepted. A given value must
    // name an existing regular file.
    if (checkListFile!=null && !checkListFile.equals("N/A")) {
      File f = new File(checkListFile);
      if (!f.exists() || !f.isFile()) {
        logger.error(lang.entxt("INVALID_VALUE", "checkList",
          checkListFile), lang.txt("INVALID_VALUE", "checkList", checkListFile));
        System.err.println(lang.txt("INVALID_VALUE", "checkList", checkListFile));
        return false;
      }
    }

    return true;
  }

  /**
   * Checks the value provided for Action parameters
   * 
   * @param rawAction The action parameter provided by the user
   * @return UserAction object
   */
  public UserAction validateAction(String rawAction) {
    // An unset action is valid and empty rather than an error.
    if (rawAction.equals("N/A")) {
      return UserAction.newValidEmptyUserAction();
    }
    Matcher matcher = this.action.matcher(rawAction);
    // A value with no dotted extension gives an invalid UserAction, while a recognised shape with
    // an unsupported extension throws below.
    if (!matcher.find()) {
      return UserAction.newInvalidUserAction();
    }
    // e.g. "/tmp/run.sql Y" gives the path "/tmp/run.sql", the extension ".sql" and the flag "Y",
    // so the action is SQL and critical.
    String path = matcher.group(1).trim();
    // Lowercased so ".SQL" or ".Sh" map to the same types.
    String extension = matcher.group(2).toLowerCase();
    String yN = matcher.group(4);
    boolean isCritical;
    // With no flag the action is not critical, and "n" also gives false.
    if (yN==null) {
      isCritical = false;
    } else {
      isCritical = yN.equalsIgnoreCase("Y");
    }
    UserAction.Type type;
    switch (extension) {
    case ".sql":
      type = UserAction.Type.SQL;
      break;
    case ".sh":
      type = UserAction.Type.SHELL;
      break;
    case ".ps1":
      type = UserAction.Type.POWERSHELL;
      break;
    case ".bat":
      type = UserAction.Type.BATCH;
      break;
    case ".cmd":
      type = UserAction.Type.CMD;
      break;
    default:
      // Covers any extension outside the five listed, including the ".shy" case produced by the
      // action pattern.
      throw new ConfigurationError(lang.txt("UCV_INV_ACT", extension));
    }
    return UserAction.newUserAction(path, type, isCritical);
  }

  /**
   * Failure is logged but not printed to stderr. Since find() is used, whether the whole value
   * must match depends on the anchors in ExecutionEnv's pattern.
   */
  public boolean validateCustomEnv(String customEnv) {
    if(customEnv.equals("N/A"))
      return true;    
    
    Matcher envMatcher = this.envPattern.matcher(customEnv);
    boolean envParamOK = envMatcher.find();
    if (!envParamOK) {
      logger.error(lang.entxt("INVALID_VALUE", "env", customEnv), lang.txt("INVALID_VALUE",
              "env", customEnv));
    }
    return envParamOK;
  }
}
