/*
 * Runs single-row queries against one database instance through an ExecuteSql helper built at
 * construction from the Oracle home, SID and TNS admin, and checks each answer before returning
 * it. Status, edition, version, compatible setting, CDB flag, instance name and unique name are
 * each fetched by one query. Most failures are logged in English and the local language and
 * reported as null or false, while an unrecognised edition or a failed PDB listing throws
 * ConfigurationError. generatePdbList needs the CDB value from findCDBValue, normalises the user's
 * PDB list, and may open every PDB before listing them from v$pdbs.
 */
package oracle.upgrade.autoupgrade.config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrorControl;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Class verifies information/values received by validating queries
 * against the database.
 */
public class UpgradeConfigDBValidator {
    private final String dbName;
    private final String oracleHome;
    private final String oracleSid;
    private final ExecuteSql sql;
    private final DeployMode deployMode;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Needs at least two name characters from letters, digits, $ and _, with optional commas and
     * whitespace between them; "PDB1, PDB2" matches, while "PDB-1" does not.
     */
    private final Pattern pdbListPattern = Pattern.compile("^([a-zA-Z0-9$_]+\\s*(,?\\s*[a-zA-Z0-9$_])+)$");
    private final Pattern instanceNamePattern = Pattern.compile("^\\w+$");
    private final Pattern yesNo = Pattern.compile("^(yes|no)$", Pattern.CASE_INSENSITIVE);
    /**
     * One to five dot-separated numeric groups: "19.0.0.0.0" matches, "19.3.0.0.0.1" and "19c" do
     * not; the anchors make find() test the whole string.
     */
    private final Pattern versionPattern = Pattern.compile("^\\d+(\\.\\d+){0,4}$");

    public UpgradeConfigDBValidator(String dbName, String oracleHome, String oracleSID, String tnsAdmin, DeployMode deployMode, UpgLogger logger) {
        this.dbName = dbName;
        this.oracleHome = oracleHome;
        this.oracleSid = oracleSID;
        this.deployMode = deployMode;
        this.logger = logger;
        // One connection helper is shared by every query in this class, so all checks run against
        // the same SID and home.
        sql = ExecuteSql.execNoConfig(oracleHome, oracleSID, tnsAdmin, logger);
    }

    /**
     * Uses the deployMode argument, not the field. A CLOSED status prints ERROR4000 but execution
     * continues, and because CLOSED is never in the allowed list, ERROR4001 follows and false is
     * returned. UPGRADE mode accepts only OPEN_MIGRATE, and every other mode accepts OPEN or
     * MOUNTED.
     */
    public boolean isDbUp(DeployMode deployMode) {
        DBStatus dbStatus = getDBStatus();
        if (dbStatus == DBStatus.CLOSED) {
            ErrorControl.printError(Constants.ERROR4000, oracleSid, deployMode.name(), oracleHome);
            logger.error(lang.entxt("DB_UNAVAILABLE", oracleSid, deployMode.name(),
                    oracleHome), lang.txt("DB_UNAVAILABLE", oracleSid, deployMode.name(), oracleHome));
        }
        List<DBStatus> allowedStatus;
        if (deployMode != DeployMode.UPGRADE) {
            allowedStatus = Arrays.asList(DBStatus.OPEN, DBStatus.MOUNTED);
        } else {
            allowedStatus = Collections.singletonList(DBStatus.OPEN_MIGRATE);
        }
        if (!allowedStatus.contains(dbStatus)) {
            ErrorControl.printError(Constants.ERROR4001, oracleSid, dbStatus, deployMode, allowedStatus);
            logger.error(lang.entxt(
                    "DB_WRONG_STATUS", oracleSid, dbStatus, deployMode, allowedStatus),
                    lang.txt("DB_WRONG_STATUS", oracleSid, dbStatus, deployMode, allowedStatus));
            return false;
        }
        return true;
    }

    private DBStatus getDBStatus() {
        String statusQuery = "SELECT STATUS FROM V$INSTANCE;";
        // simpleQueryNoError yields null when the query fails, which is treated the same as a
        // closed instance.
        String queryStatus = sql.simpleQueryNoError(statusQuery);
        DBStatus dbStatus = DBStatus.CLOSED;
        if (queryStatus != null) {
            dbStatus = DBStatus.getStatus(queryStatus);
        }
        return dbStatus;
    }

    /**
     * Find Edition of Database we are using.
     * @return edition of DB
     */
    public DbEdition getDbEdition() {
        if (Utilities.cmpVersions(getSourceOracleVersion(), "12.1.0.1") >= 0) {
            String editionQuery = sql.simpleQueryNoError("select EDITION from v$instance;");
            for(DbEdition dbEdition : DbEdition.values()) {
                if (dbEdition.getPrefix().equals(editionQuery)) {
                    return dbEdition;
                }
            }
            String msgloc = lang.txt("EDITION_QUERY_ERR", this.dbName);
            String msgeng = lang.entxt("EDITION_QUERY_ERR", this.dbName);
            String banner = sql.simpleQueryNoError("select banner from v$version;");
            this.logger.error(msgeng, msgloc);
            this.logger.error(banner);
            throw new ConfigurationError(msgloc);
        }
        // Older versions fall back to counting banners that contain "DATABASE" followed by
        // "ENTERPRISE EDITION". Exactly "1" means EE, and any other result, including null, yields
        // SE.
        String eeEditionQuery = sql.simpleQueryNoError("SELECT count(*) FROM v$version where "
                + "upper(banner) like '%DATABASE%ENTERPRISE EDITION%';");
        if (eeEditionQuery != null && eeEditionQuery.equals("1")) {
            String displayEdition = DbEdition.EE.getVal();
            DbEdition dbEdition = DbEdition.EE;
            logger.info(lang.entxt("DATABASE_WHICH_EDITION", displayEdition));
            return dbEdition;
        }
        return DbEdition.SE;
    }

    public String findDBVersion() {
        String version;
        // In UPGRADE mode the version comes from the catalog row of dba_registry; otherwise it is
        // the instance version.
        if (this.deployMode == DeployMode.UPGRADE) {
            version = sql.simpleQueryNoError(
                    "select trim(version) from dba_registry where lower(comp_id) = 'catalog';");
        } else {
            version = sql.simpleQueryNoError("select version from v$instance;");
        }
        // Both a failed query (null) and a value that fails versionPattern are logged and return
        // null, so callers must check for null.
        if (version == null) {
            logger.error(lang.entxt("UCV_VERSION_QUERY_ERR",
                            this.dbName),
                    lang.txt("UCV_VERSION_QUERY_ERR",
                            this.dbName));
            return null;
        }
        Matcher matcher = versionPattern.matcher(version);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_VERSION_RESULT_ERR",
                            this.dbName, version),
                    lang.txt("UCV_VERSION_RESULT_ERR",
                            this.dbName, version));
            return null;
        }
        return version;
    }

    public String findDBCompatible() {
        // Same null and format checks as findDBVersion, applied to the compatible initialization
        // parameter.
        String compatible = sql.simpleQueryNoError("select value from v$parameter where name='compatible';");
        if (compatible == null) {
            logger.error(lang.entxt("UCV_COMPATIBLE_QUERY_ERR",
                            this.dbName),
                    lang.txt("UCV_COMPATIBLE_QUERY_ERR",
                            this.dbName));
            return null;
        }
        Matcher matcher = versionPattern.matcher(compatible);
        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_COMPATIBLE_RESULT_ERR",
                            this.dbName, compatible),
                    lang.txt("UCV_COMPATIBLE_RESULT_ERR",
                            this.dbName, compatible));
            return null;
        }
        return compatible;
    }

    /**
     * Find CDB value
     * Versions up to and including 11.2.0.4 are always reported as non-CDB.
     * @param version of DB to examine
     * @return yes/no-value for CDB entry
     */
    public String findCDBValue(String version) {
        int val = Utilities.cmpVersions(version, "11.2.0.4");
        if(val < 0 || val ==0) {
            return "NO";
        }
        String isCDB = sql.simpleQueryNoError("select CDB from v$database;");
        if(isCDB == null) {
            logger.error(lang.entxt("UCV_CDB_QUERY_ERR",
                            this.dbName),
                    lang.txt("UCV_CDB_QUERY_ERR",
                            this.dbName));
            return null;
        }
        // The match ignores case, so the value is returned with the casing the database gave, e.g.
        // "YES" or "NO".
        Matcher matcher = yesNo.matcher(isCDB);
        if(!matcher.find()) {
            logger.error(lang.entxt("UCV_CDB_RESULT_ERR",
                            this.dbName, isCDB),
                    lang.txt("UCV_CDB_RESULT_ERR",
                            this.dbName, isCDB));
            return null;
        }
        return isCDB;
    }

    /**
     * Validate name of DB
     * @return false if an error occured (DBname does not match value specified)
     */
    public boolean validateDbName() {
        // Compares db_unique_name, not db_name, with the configured name, ignoring case; a null
        // configured name always fails.
        String result = sql.simpleQueryNoError("select db_unique_name from sys.v$database;");
        if (result == null) {
            logger.error(lang.entxt("UCV_DBNAME_QUERY_ERR",
                            oracleHome, oracleSid),
                    lang.txt("UCV_DBNAME_QUERY_ERR",
                            oracleHome, oracleSid));
            return false;
        }
        if (this.dbName == null || !this.dbName.equalsIgnoreCase(result)) {
            logger.error(lang.entxt("UCV_DBNAME_RESULT_ERR",
                            this.dbName, result),
                    lang.txt("UCV_DBNAME_RESULT_ERR",
                            this.dbName, result));
            System.err.println(lang.txt("INVALID_VALUE", "dbName", this.dbName));
            return false;
        }
        return true;
    }

    /**
     * Find instance name
     * @return instance name
     */
    public String findInstanceName() {
        String instanceName = sql.simpleQueryNoError("select instance_name from v$instance;");
        if(instanceName == null) {
            logger.error(lang.entxt("UCV_INSTANCE_QUERY_ERR",
                            this.dbName),
                    lang.txt("UCV_INSTANCE_QUERY_ERR",
                            this.dbName));
            return null;
        }
        // Accepts only word characters, so a name containing "-" or "." is rejected and null
        // returned.
        Matcher matcher = instanceNamePattern.matcher(instanceName);
        if(!matcher.find()) {
            logger.error(lang.entxt("UCV_INSTANCE_RESULT_ERR",
                            this.dbName, instanceName),
                    lang.txt("UCV_INSTANCE_RESULT_ERR",
                            this.dbName, instanceName));
            return null;
        }
        return instanceName;
    }

    /**
     * Generate PDB list for specific pdbs or all
     * @param rawPdbsIn user specified
     * @param isCDB yes/no
     * @param ncdb20 is it non-cdb ?
     * @return comma separated list of pdbs, or null on error.
     */
    public String generatePdbList(String rawPdbsIn, String isCDB, boolean ncdb20) {
        // When ncdb20 is true, the SID is returned as the whole list and no query runs. Otherwise
        // isCDB and rawPdbsIn must both be non-null.
        if(ncdb20) {
            return oracleSid;
        }

        if (isCDB.equalsIgnoreCase("NO")) {
            logger.debug("no inclusion list check will be done as this is not a cdb");
            return null;
        }
        logger.info(lang.entxt("UCM_10", this.oracleSid));

        // A count of "1" means the hidden parameter is TRUE and names keep their given case. Any
        // other answer, including null, uppercases the input, so "pdb1" becomes "PDB1".
        String query = "select count(*) FROM sys.v$parameter where name='_pdb_name_case_sensitive' and value='TRUE';";
        String PDBCaseSensitive = sql.simpleQueryNoError(query);
        String rawPdbs;
        if (PDBCaseSensitive != null && PDBCaseSensitive.equals("1")) {
            // PDB names are case sensitive, keep them as given
            logger.info (lang.entxt("UCV_PDB_CASE_SENSITIVE_DISABLED", this.oracleSid));
            rawPdbs = cleanPdbList (rawPdbsIn);
        } else {
            // PDB names are not case sensitive, normalize to upper case
            logger.info (lang.entxt("UCV_PDB_CASE_SENSITIVE_ENABLED", this.oracleSid));
            rawPdbs = cleanPdbList (rawPdbsIn.toUpperCase());
        }

        // "N/A", "*" or an empty list selects every PDB, and getAllPDBs(true) opens them all
        // first. The joined result starts with PDB$SEED.
        if(rawPdbs.equals("N/A") || rawPdbs.equals("*")
                || rawPdbs.equals("")) {
            logger.info(lang.entxt("UCM_11", this.oracleSid));
            return String.join(",", this.getAllPDBs(true));
        } else {
            logger.info(lang.entxt("UCM_15", this.oracleSid, rawPdbs));
            Set<String> allPDBs = this.getAllPDBs(false);
            // An explicit list is checked name by name against v$pdbs without opening anything.
            // CDB$ROOT and PDB$SEED in the input are skipped, the first unknown name aborts with
            // null, and PDB$SEED is always appended last. Example: " pdb1 , pdb2" with
            // case-insensitive names becomes "PDB1,PDB2" and returns "PDB1,PDB2,PDB$SEED"; a
            // duplicate name is kept twice.
            if (pdbListPattern.matcher(rawPdbs).find()) {
                StringBuilder sb = new StringBuilder();
                for (String pdb : rawPdbs.split(",")) {
                    if (pdb.equals("CDB$ROOT")) {
                        continue;
                    }
                    if (pdb.equals("PDB$SEED")) {
                        continue;
                    }
                    if (allPDBs.contains(pdb)) {
                        sb.append(pdb).append(",");
                    } else {
                        logger.error(lang.entxt("UCV_INVALID_PDB", pdb, this.oracleSid),
                                lang.txt("UCV_INVALID_PDB", pdb, this.oracleSid));
                        System.err.println(lang.txt("UCV_INVALID_PDB", pdb, this.oracleSid));
                        return null;
                    }
                }
                sb.append("PDB$SEED");
                return sb.toString();
            } else {
                logger.error(lang.entxt("INVALID_VALUE", "pdbs", rawPdbs), lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
                System.err.println(lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
                return null;
            }
        }
    }

    /**
     * Trims each comma-separated part and rejoins them without spaces: " a , b " becomes "a,b",
     * and "" becomes "" (split gives one empty part, then its trailing comma is removed). Trailing
     * empty parts are dropped by split, so "a," gives "a".
     */
    private String cleanPdbList(String rawPdbsIn) {
        StringBuilder sb = new StringBuilder();
        for(String part : rawPdbsIn.split(",")) {
            sb.append(part.trim()).append(",");
        }
        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    /**
     * Get all PDBs from table and open them properly
     * @param forceAll enforce deployMode on pdbs
     * @return set of all PDBs, including PDB$SEED
     */
    private Set<String> getAllPDBs(boolean forceAll) {
        String PDBsQuery = "select name from v$pdbs order by con_id;";
        List<String> PDBList = new ArrayList<>();
        // PDB$SEED is added first so it appears even if the listing omits it; the LinkedHashSet
        // later removes the copy v$pdbs returns and keeps con_id order after it.
        PDBList.add("PDB$SEED");
        if (forceAll) {
            String openSql;
            // Opening uses the same mode the upgrade will need: UPGRADE mode opens the PDBs in
            // upgrade mode, and other modes open them normally.
            if(this.deployMode == DeployMode.UPGRADE) {
                openSql = "alter pluggable database all open upgrade;";
            } else {
                openSql = "alter pluggable database all open;";
            }
            logger.info(lang.entxt("UCV_OPEN_ALL", this.oracleSid));
            try {
                sql.quickSQL(null, openSql, false);
            } catch (SQLException e) {
                logger.info(lang.entxt("UCM_12", e.getMessage()), e);
            }
        }
        try {
            logger.info(lang.entxt("UCM_9", PDBsQuery, this.deployMode.name()));
            PDBList.addAll(sql.quickSQL(null, PDBsQuery, false));
        } catch (SQLException e) {
            logger.error(lang.entxt("UCM_13", e.getMessage()),
                    e, lang.txt("UCM_13", e.getMessage()));
            System.err.println(lang.txt("UCM_13", e.getMessage()));
            throw new ConfigurationError(lang.txt("UCM_13", e.getMessage()));
        }
        logger.info(lang.entxt("UCM_14", PDBList.size(), this.oracleSid));
        return new LinkedHashSet<>(PDBList);
    }

    /**
     * Same query as the non-UPGRADE branch of findDBVersion but with no validation; returns null
     * if the query fails.
     */
    private String getSourceOracleVersion() {
        return sql.simpleQueryNoError("select version from v$instance;");
    }

}
