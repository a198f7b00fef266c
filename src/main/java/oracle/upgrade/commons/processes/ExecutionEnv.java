package oracle.upgrade.commons.processes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Information on the complete execution environment for tasks and utilities.
 */
public class ExecutionEnv {
    private final Language lang =  Language.getInstance();
    /**
     * A value of null or "" means the variable is removed when addEnvToProcess copies the map, not
     * that it is set empty.
     */
    private final Map<String, String> envMap = new HashMap<>();
    private static final String ORACLE_SID = "ORACLE_SID";
    private static final String ORACLE_HOME = "ORACLE_HOME";
    private static final String ORACLE_BASE = "ORACLE_BASE";
    private static final String TNS_ADMIN = "TNS_ADMIN";
    private final String WORK_DIR;
    public enum SelectDB {
        SOURCE, TARGET
    }

    /**
     *
     * @param upgcfg Configuration info for a particular upgrade to be validated
     *               or results of a validation step.
     * @param selectDB Indicator of whether the source or target environment is
     *                 to be loaded.
     * @throws NullPointerException When mandatory parts of the info is not
     *         available.
     * @throws IllegalStateException When work directory can't be created.
     */
    private ExecutionEnv(UpgradeConfig upgcfg, SelectDB selectDB) {
        // the directory in which all work takes place...
        File workDir = new File(upgcfg.getLogDir());
        // Accepts an existing directory or one created here. If creation fails,
        // IllegalStateException is thrown.
        if (!(workDir.isDirectory() || workDir.mkdirs())) {
            throw new IllegalStateException(lang.txt("EE_MSG_1"));
        }
        // Must be assigned before setDefaultEnv, which copies WORK_DIR into ORACLE_PATH and
        // SQLPATH.
        WORK_DIR = workDir.getAbsolutePath();

        // core information...
        setDefaultEnv();
        // SID and home are mandatory and throw NullPointerException when null. A base or TNS admin
        // of "N/A" is stored as "", which removes it from the child environment.
        envMap.put(this.ORACLE_SID, Objects.requireNonNull(upgcfg.getSID()));
        if (selectDB == SelectDB.SOURCE) {
            envMap.put(this.ORACLE_HOME, Objects.requireNonNull(upgcfg.getSourceHome()));
            if (!(upgcfg.getSourceBase().equals("N/A"))) {
                envMap.put(this.ORACLE_BASE, upgcfg.getSourceBase());
            } else {
                envMap.put(this.ORACLE_BASE,"");
            }
            if (!(upgcfg.getSourceTnsAdminDir().equals("N/A"))) {
                envMap.put(this.TNS_ADMIN, upgcfg.getSourceTnsAdminDir());
            } else {
                envMap.put(this.TNS_ADMIN,"");
            }
        } else {
            envMap.put(this.ORACLE_HOME, Objects.requireNonNull(upgcfg.getTargetHome()));
            if (!(upgcfg.getTargetBase().equals("N/A"))) {
                envMap.put(this.ORACLE_BASE, upgcfg.getTargetBase());
            } else {
                envMap.put(this.ORACLE_BASE,"");
            }
            if (!(upgcfg.getTargetTnsAdminDir().equals("N/A"))) {
                envMap.put(this.TNS_ADMIN, upgcfg.getTargetTnsAdminDir());
            } else {
                envMap.put(this.TNS_ADMIN,"");
            }
        }
        // The database name is stored lower-cased. Custom variables are added after it, but
        // getCustomEnv filters the standard keys, so custom input can override only the other
        // entries, such as TWO_TASK, SQLPATH or ORACLE_UNQNAME.
        envMap.put("ORACLE_UNQNAME", upgcfg.getDbName().toLowerCase());

        // custom environment...
        envMap.putAll(getCustomEnv(upgcfg.getCustomEnv()));
    }

    /**
     * WORK_DIR is the JVM temp directory and is neither created nor checked. It is set before
     * setDefaultEnv copies it. A null or empty tnsAdmin drops TNS_ADMIN from the child
     * environment.
     */
    private ExecutionEnv(String oracleHome, String oracleSid, String tnsAdmin) {
        WORK_DIR = System.getProperty("java.io.tmpdir");
        setDefaultEnv();
        envMap.put(this.ORACLE_SID, Objects.requireNonNull(oracleSid));
        envMap.put(this.ORACLE_HOME, Objects.requireNonNull(oracleHome));
        envMap.put(this.ORACLE_BASE, "");

        // tnsAdmin is sometimes unknown
        envMap.put(this.TNS_ADMIN, tnsAdmin);
    }

    private Map<String, String> getCustomEnv(String customEnv) {
        Map<String, String> rMap = new HashMap<>();

        // A null customEnv throws here, and "N/A" means there are no custom variables.
        if (customEnv.equals("N/A")) {
            // if customEnv was purposely set to N/A return an empty rMap
            // rather than try to parse N/A
            return rMap;
        }

        // add in any custom environment provided by DBA, skipping the
        // standard environment variables so they aren't overridden
        Matcher envMatcher = getVariablePattern().matcher(customEnv);
        while (envMatcher.find()) {
            // ORACLE_SID, ORACLE_HOME and TNS_ADMIN are never taken from custom input. ORACLE_BASE
            // passes only with an empty value, so custom input can clear it but not set it. A
            // repeated name keeps its last value.
            if (!((envMatcher.group(1).equals(ORACLE_SID)) ||
                        (envMatcher.group(1).equals(ORACLE_HOME)) ||
                        ((envMatcher.group(1).equals(ORACLE_BASE) && !(envMatcher.group(2).equals("")))) ||
                        (envMatcher.group(1).equals(TNS_ADMIN)))) {
                rMap.put(envMatcher.group(1), envMatcher.group(2));
            }
        }
        return rMap;
    }

    /**
     * The empty entries clear any inherited TWO_TASK, PERL5LIB and, on Windows, LOCAL from the
     * child environment. ORACLE_PATH and SQLPATH point at the work directory.
     */
    private void setDefaultEnv() {
        // set up values that should changed from typical defaults
        envMap.put("TWO_TASK", "");
        envMap.put("PERL5LIB", "");
        // WORK directory env...
        envMap.put("ORACLE_PATH", WORK_DIR);
        envMap.put("SQLPATH", WORK_DIR);

        if (Constants. IS_WINDOWS ) {
            envMap.put("LOCAL", "");
        }
    }

   /**
    * Only keys present in envMap are overwritten or removed, and all other inherited variables
    * stay.
    */
   void addEnvToProcess(Map<String,String> processEnv,UpgLogger logger) {
        for (Map.Entry<String, String> e : envMap.entrySet()) {
            if (e.getValue() != null && !e.getValue().equals("")) {
                processEnv.put(e.getKey(),e.getValue());
            } else {
                processEnv.remove(e.getKey());
            }
        }
        logger.info("["+this.toString()+"]");
   }

    public String getOracleSid() {
        return envMap.get(this.ORACLE_SID);
    }

    public String getOracleHome() {
        return envMap.get(this.ORACLE_HOME);
    }

    public String getOracleBase() {
        if (envMap.get(this.ORACLE_BASE) != null) {
            return envMap.get(this.ORACLE_BASE);
        } else {
            return "";
        }
    }

    public String getTNSAdmin() {
        if (envMap.get(this.TNS_ADMIN) != null) {
            return envMap.get(this.TNS_ADMIN);
        } else {
            return "";
        }
    }
   public static ExecutionEnv getSourceEnv(UpgradeConfig upgcfg) {
        return new ExecutionEnv(upgcfg, SelectDB.SOURCE);
   }
   public static ExecutionEnv getTargetEnv(UpgradeConfig upgcfg) {
        return new ExecutionEnv(upgcfg, SelectDB.TARGET);
   }
   public static ExecutionEnv getEnv(UpgradeConfig upgcfg, SelectDB selectDB) {
        if (selectDB == SelectDB.SOURCE) {
            return getSourceEnv(upgcfg);
        }  else {
            return getTargetEnv(upgcfg);
        }
   }
   public static ExecutionEnv getBasicEnvNoTNS(String oracleHome, String oracleSid) {
       return getBasicEnv(oracleHome, oracleSid, "");
   }
   public static ExecutionEnv getBasicEnv(String oracleHome, String oracleSid, String tnsAdmin) {
       return new ExecutionEnv(oracleHome, oracleSid, tnsAdmin);
   }
   /**
    * requireNonNull accepts "", and the empty ORACLE_HOME and ORACLE_SID are then removed from any
    * child environment.
    */
   public static ExecutionEnv getEmptyEnv() {
       // return a basic blank environment used when an env object is needed
       // but where the environments is not used
       return ExecutionEnv.getBasicEnvNoTNS("", "");
   }

   String getWorkDir() {
        return WORK_DIR;
   }

   /**
    * @return Pattern of a single environment variable and its value
    */
   private static Pattern getVariablePattern() {
        // Inside the character class the '|' characters are literal, so a value may hold word
        // characters, '|', ':' and '/', with '\' and ';' in place of '/' on Windows. Matching
        // stops at any other character, so "P=/u01/a.b" yields "/u01/a".
        String extraChars = Constants.IS_WINDOWS ? "|\\\\|;|:" : "|/|:";
        return Pattern.compile("(\\w+)=([\\w" + extraChars + "]*)");
   }

   /**
    * @return Pattern of an environment variable string where variables are
    *         separated by a comma with no spaces between each variable.
    */
   public static Pattern getParameterPattern() {
        // The whole string must consist of pairs, with optional commas between them and no spaces.
        // "A=1,B=2" matches, but "A=1, B=2" does not.
        String varPatternStr = getVariablePattern().toString();
        String variableDelimiter = ",?";
        return Pattern.compile("^" + varPatternStr + "("
                + variableDelimiter + varPatternStr + ")*$");
   }
   /**
    * Entries come from a HashMap, so their order is unspecified.
    */
   public String toString() {
       StringBuilder sb = new StringBuilder();
       for (Map.Entry<String, String> e : envMap.entrySet()) {
           if (sb.length() > 0)
               sb.append(", ");
           sb.append("(").append(e.getKey()).append("=").append(e.getValue()).append(")");
       }
       return sb.toString();
   }
}
