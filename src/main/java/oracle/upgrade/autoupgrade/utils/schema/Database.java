package oracle.upgrade.autoupgrade.utils.schema;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The Database class has methods required to perform database activities like
 * shutdown, startup and running SQL.
 */
public class Database {
    private final Language lang = Language.getInstance();
    private final ExecuteSql executeSql;
    private final CheckForErrors checkForErrors;
    private final UpgLogger logger;
    private final String oracleHome;
    private final String dbName;
    private final UpgradeConfig upgCfg;
    /**
     * The drop block in createInvalidObjectTable spells out this same table name, so both must
     * change together.
     */
    public static final String INVOBJ_TAB = "sys.registry$invobj_autoupgrade";

    private Database(ExecuteSql executeSql, CheckForErrors checkForErrors, UpgLogger logger, String oracleHome, UpgradeConfig upgCfg) {
        this.executeSql = executeSql;
        this.checkForErrors = checkForErrors;
        this.logger = logger;
        this.oracleHome = oracleHome;
        this.upgCfg = upgCfg;
        // dbName is lowercased and used in messages and as the non-CDB connection name in
        // getDbUniqueName. The status checks compare against the configured name unchanged.
        this.dbName = upgCfg.getDbName().toLowerCase();
    }

    public static Database useSource(UpgLogger logger, UpgradeConfig upgCfg, String stageName) {
        logger.debug("Creating instance of CheckForErrors");
        // The error checker and the SQL executor are both bound to the source home, which also
        // supplies the rdbms/admin scripts in dbOpenPdb.
        CheckForErrors checkforErrors = new CheckForErrors(upgCfg.getSourceHome(), upgCfg.getSID(),logger, upgCfg.getDbName().toLowerCase(), ManageStatus.getInstance(), stageName);
        logger.debug("Database instance creation in progress");
        return new Database(ExecuteSql.execFromSource(logger,upgCfg),checkforErrors,logger,upgCfg.getSourceHome(),upgCfg);
    }

    public static Database useTarget(UpgLogger logger, UpgradeConfig upgCfg, String stageName) {
        // This is the target-home counterpart of useSource; commands and error checks run with the
        // target home.
        CheckForErrors checkforErrors = new CheckForErrors(upgCfg.getTargetHome(), upgCfg.getSID(),logger, upgCfg.getDbName().toLowerCase(), ManageStatus.getInstance(), stageName);
        return new Database(ExecuteSql.execFromTarget(logger,upgCfg),checkforErrors,logger,upgCfg.getTargetHome(), upgCfg);
    }

    // Use to check whether a database instance is opened from upgrade mode
    public boolean isDBOpenedUpgrade(boolean isErrorCheck) {
        // Only OPEN MIGRATE counts here; an instance in normal open mode returns false.
        return isDBOpen(null, isErrorCheck, true);
    }

    public boolean isDBOpened(boolean isErrorCheck) {
        // OPEN MIGRATE is tested first and plain OPEN second, so either mode returns true. An
        // instance in normal open mode costs two queries.
        boolean isOpened = isDBOpen(null,isErrorCheck, true);
        if(!isOpened)
            isOpened = isDBOpen(null,isErrorCheck, false);
        return isOpened;
    }

    public boolean isDBOpened(String containerName, boolean isErrorCheck) {
        boolean isOpened = isDBOpen(containerName,isErrorCheck,true);
        if(!isOpened)
            isOpened = isDBOpen(containerName,isErrorCheck,false);
        return isOpened;
    }
    public boolean isDBOpened(String containerName, boolean isErrorCheck, boolean openDbMode) {
        return isDBOpen(containerName, isErrorCheck, openDbMode);
    }

    /**
     * This method is used to verify whether a database with given SID is currently opened or not.
     *
     * @param containerName
     * @param isErrorCheck - boolean
     * @param isDBOpenedForUpgrade - boolean if <code>true</code>, db is returning open migrate
     *                             else return open
     * @return - boolean true if opened.
     */
    private boolean isDBOpen(String containerName, boolean isErrorCheck, boolean isDBOpenedForUpgrade) {
        int status = 0;
        boolean isOpened = false;
        String sqlRetBuffer = null;
        List<String> sqlCommands = null;
        String msgeng = null;
        String msgloc = null;

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN"));

        sqlCommands = new ArrayList<>();
        sqlCommands.add("select status from v$instance;");

        logger.info(lang.entxt("BEGIN")+lang.entxt("DBOPEN_VALIDATE"));
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands,containerName,null,true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

        if(isErrorCheck)
            status = checkForErrors.checkBuf(containerName,sqlRetBuffer);
        
        logger.info(lang.entxt("END") + lang.entxt("DBOPEN_VALIDATE"));

        // When isErrorCheck is false, status stays 0, so only a null buffer stops the comparison.
        if(status == 0 && sqlRetBuffer != null) {
            // Newlines are stripped so that single-row output can be compared exactly with the
            // column value. Any other text left in the buffer makes both comparisons false.
            sqlRetBuffer = sqlRetBuffer.replaceAll(oracle.upgrade.commons.context.Constants.NEW_LINE, "");
            if(!isDBOpenedForUpgrade) {
                if(sqlRetBuffer.equals(DBStatus.OPEN.getColumnVal()))
                    isOpened = true;
            }
            if(isDBOpenedForUpgrade) {
                if(sqlRetBuffer.equals(DBStatus.OPEN_MIGRATE.getColumnVal()))
                isOpened = true;
            }
        }

        if (isOpened) {
            msgeng = lang.entxt("DBOPEN_OKAY");
            msgloc = lang.txt("DBOPEN_OKAY");
        } else {
            msgeng = lang.entxt("DBOPEN_ERROR");
            msgloc = lang.txt("DBOPEN_ERROR");
        }
        if (isErrorCheck) {
            logger.info(msgeng, msgloc);
        } else {
            logger.info(msgeng);
        }
        logger.info(lang.entxt("END") + lang.entxt("DBOPEN"));
        logger.info(lang.entxt("STOP"));
        return isOpened;
    }

    /**
     * Runs a trivial query against dual to see if the db is in an open mode
     * @return true if the db is in an open mode
     */
    public boolean isDBOpen() {
        // Any result other than the literal "open", including null, gives false.
        String result = executeSql.simpleQueryNoError("select 'open' from dual;");
        return result != null && result.equals("open");
    }

    /**
     * This method is used to open a PDB in upgrade mode
     *
     * @param containerName
     * @return int 1- error, 0 - Good
     */
    public int dbOpenPdbForUpgrade(String containerName) {
        return dbOpenPdb(containerName, true);
    }

    public int dbOpenPdbNormalRestricted(String containerName) {
        return dbOpenPdb(containerName, false);
    }

    /**
     * Opens a PDB read write, the one open mode its callers ask for, through the restricted read
     * write open of dbOpenPdbNormalRestricted.
     *
     * @param openMode - DBOpenMode READ_WRITE
     * @param containerName - String
     * @throws AutoUpgException if the PDB could not be opened
     */
    public void dbOpenPDB(DBOpenMode openMode, String containerName) throws AutoUpgException {
        if (dbOpenPdbNormalRestricted(containerName) != 0) {
            throw new AutoUpgException(lang.entxt("DBOPEN_FAILED", containerName, ""));
        }
    }

    /**
     * Starts a PDB in either restricted read write or upgrade mode.  Always closes
     * the PDB before attempting to start it.  "alter pluggable database close" can
     * fail with ORA-65020 if the pdb is already closed.  That error is caught specifically
     * and work continues, while any other error is raised.
     *
     * @param containerName - String
     * @param isUpgradeMode - Boolean -- if true, open upgrade else restricted read write
     * @return int - 1 - failed, 0 - success
     */
    private int dbOpenPdb(String containerName, Boolean isUpgradeMode) {
        int retStat = 0;
        List<String> sqlCommands = null;
        // For example, oracleHome "/u01/home" on a "/" separator gives
        // "@@/u01/home/rdbms/admin/sqlsessstart.sql".
        String targetHome = oracleHome + oracle.upgrade.commons.context.Constants.FILE_SEP + "rdbms" + oracle.upgrade.commons.context.Constants.FILE_SEP + "admin";
        String sqlStartSess = "@@" + targetHome + oracle.upgrade.commons.context.Constants.FILE_SEP + "sqlsessstart.sql";
        // The trailing "\n/\n" ends the PL/SQL block so SQL*Plus runs it as one unit.
        String stopPdb = "begin execute immediate 'alter pluggable database " + containerName + " close immediate instances=all" + "'"
                + ";exception when others then if sqlcode = -65020 then null;else raise; end if; end;\n/\n";
        String openUpgrade = " open upgrade;";
        String openRestricted = " open read write restricted;";
        String startPdb = "alter pluggable database " + containerName;
        String sqlEndSess = "@@" + targetHome + oracle.upgrade.commons.context.Constants.FILE_SEP + "sqlsessend.sql";
        String sqlRetBuffer = null;

        logger.info(lang.entxt("START"));

        if (isUpgradeMode)
            startPdb = startPdb + openUpgrade;
        else
            startPdb = startPdb + openRestricted;

        sqlCommands = new ArrayList<>();
        // The close runs before the open, so the open always starts from a closed PDB whatever its
        // earlier mode was. The session start and end scripts bracket both statements.
        sqlCommands.add(sqlStartSess);
        sqlCommands.add(stopPdb);
        sqlCommands.add(startPdb);
        sqlCommands.add(sqlEndSess);

        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_UPGRADE_PDBS", containerName, startPdb));
        // No container is passed, so the statements run on the default connection. containerName
        // is used only in the SQL text and for error checking.
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands,null,null,true);       
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        retStat = checkForErrors.checkBuf(containerName, sqlRetBuffer);
        logger.info(lang.entxt("END") + lang.entxt("DBOPEN_UPGRADE_PDBS", containerName, startPdb));

        if(retStat != 0) {
            logger.error(lang.entxt("DBOPEN_FAILED", containerName, sqlRetBuffer),
                       lang.txt("DBOPEN_FAILED", containerName, sqlRetBuffer));
            return retStat;
        }

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * This method is used to startup the database with "startup upgrade" .
     *
     * @param pFile
     * @return int - 1 - failed, 0 - success
     */
    public int dbOpenForUpgrade(String pFile) {
        return dbOpen(pFile, true, true);
    }

    /**
     * This method is used to startup the database with "startup restricted"
     *
     * @param pFile
     * @return int- 1 - failed, 0 - success
     */
    public int dbOpenRestricted(String pFile) {
        return dbOpen(pFile, false, true);
    }


    /**
     * Starts root in upgrade mode.  Does not open PDBs in upgrade mode
     *
     * @param pFile
     * @return int - 1 - failed, 0 - success
     */
    public int dbOpenForUpgradeRootOnly(String pFile) {
        return dbOpen(pFile, true, false);
    }

    /**
     * Starts root in restricted mode.  Does not open PDBs
     * @param pFile The parameter file
     * @return 0 on success, non-zero otherwise
     */
    public int dbOpenRestrictedRootOnly(String pFile) {
        return dbOpen(pFile, false, false);
    }

    /**
     * Starts the database in upgrade or restricted mode using the given parameter file.
     * @param pFile The parameter file
     * @param isUpgradeMode true if upgrade mode should be entered, false otherwise
     * @param isPdbsOpened true if the PDBs should also be opened
     * @return 0 on success, non-zero on failure
     */
    private int dbOpen(String pFile, Boolean isUpgradeMode, boolean isPdbsOpened) {
        int retStat = 0;
        List<String> sqlCommands = null;
        String openUpgrade = " open upgrade;";
        String openRestricted = " open read write restricted;";
        String startUpgrade = "startup upgrade ";
        String startRestricted = "startup restrict ";
        // For example, pFile "/tmp/init.ora" in upgrade mode gives "startup upgrade
        // pfile='/tmp/init.ora';".
        String withPFile = "pfile='" + pFile + "';";
        String shutdownCmd = "shutdown immediate;";
        String startUpCmd = null;
        String startPdbs = "alter pluggable database all";
        String sqlRetBuffer = null;
        File file = null;

        logger.info(lang.entxt("START"));
        file = new File(pFile);
        // A missing pfile is passed to checkForErrors as a synthetic ORA-01078 buffer, so it goes
        // through the same error handling as a startup failure. The method returns 1 before any
        // shutdown is sent.
        if (!file.exists()) {
            retStat = checkForErrors.checkBuf("ORA-01078:" + pFile);
            logger.error(lang.entxt("PFILE", pFile),
                    lang.txt("PFILE", pFile));
            return 1;
        }

        if (isUpgradeMode) {
            // In upgrade mode the PDB command becomes "alter pluggable database all open
            // upgrade;".
            startPdbs = startPdbs + openUpgrade;
            startUpCmd = startUpgrade + withPFile;
        } else {
            startPdbs = startPdbs + openRestricted;
            startUpCmd = startRestricted + withPFile;
        }

        // Send shutdown immediate separately; its output is not checked for errors
        sqlCommands = new ArrayList<>();
        sqlCommands.add(shutdownCmd);
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands,null,null,true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

        // The list is reused for the startup, so startup output is checked on its own and shutdown
        // messages cannot fail it.
        sqlCommands.clear();
        sqlCommands.add(startUpCmd);

        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_UPGRADE", startUpCmd));
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands,null,null,true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        retStat = checkForErrors.checkBuf(sqlRetBuffer);
        logger.info(lang.entxt("END") + lang.entxt("DBOPEN_UPGRADE", startUpCmd));

        if(retStat != 0)
        {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, sqlRetBuffer),lang.txt("DBOPEN_FAILED", dbName, sqlRetBuffer));
            return retStat;
        }

        // PDBs are opened only for a CDB and only when asked. The root-only variants pass false
        // and leave the PDBs as startup left them.
        if (upgCfg.isCdb() && isPdbsOpened) {
            sqlCommands.clear();
            sqlCommands.add(startPdbs);
            logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_UPGRADE_PDBS", dbName, startPdbs));
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null,true);
            logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
            retStat = checkForErrors.checkBuf(sqlRetBuffer);
            logger.info(lang.entxt("END") + lang.entxt("DBOPEN_UPGRADE_PDBS", dbName, startPdbs));

            if(retStat != 0) {
                logger.error(lang.entxt("DBOPEN_FAILED", dbName, sqlRetBuffer),
                        lang.txt("DBOPEN_FAILED", dbName, sqlRetBuffer));
                return retStat;
            }
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Builds one script that always begins with SHUTDOWN IMMEDIATE. OPEN_MIGRATE restarts in
     * upgrade mode and MOUNTED restarts mounted. OPEN mounts first and then opens by openMode. Any
     * other status gives only the shutdown.
     */
    public void openDB(DBStatus status, DBOpenMode openMode, UpgradeConfig uc) {
        StringBuilder sb = new StringBuilder();
        sb.append("SHUTDOWN IMMEDIATE").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
        if(status == DBStatus.OPEN_MIGRATE) {
            sb.append("STARTUP UPGRADE").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
        }
        else if(status == DBStatus.MOUNTED) {
            sb.append("STARTUP MOUNT").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
        }
        else if(status == DBStatus.OPEN) {
            sb.append("STARTUP MOUNT").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
            switch (openMode) {
                case MOUNTED:
                            // For the MOUNTED open mode only a blank line is added, so the
                            // database stays mounted.
                            sb.append(" ").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
                            break;
                case READ_WRITE:
                            sb.append("ALTER DATABASE OPEN READ WRITE;").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
                            break;
                case READ_ONLY:
                            sb.append("ALTER DATABASE OPEN READ ONLY;").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
                            break;
                default:   // DO NOTHING..
                            break;
            }
        }

        try {
            // status must be non-null because its name is read here. openMode is read only when
            // status is OPEN.
            logger.info(lang.entxt("DB_1", status.name()));
            // Connect to CDB in case of a CDB
            String conn = uc.isCdb() ? "CDB$ROOT" : uc.getDbName();
            executeSql.quickSQL(conn, sb.toString());
        } catch (SQLException e) {
            logger.error(lang.entxt("SQLEXCEPTION"), e);
        }
    }

    /**
     * This method is used to startup db and pdb with "startup pfile='<PFILE>'"
     *
     * @param pFile
     * @return int - 1 - failed, 0 - success
     */
    public int dbOpenNormal(String pFile) {
        int retStat = 0;
        List<String> sqlCommands = new ArrayList<>();
        String startUpCmd = "startup pfile='" + pFile + "';";
        String startPdbs = "alter pluggable database all open;";
        String sqlRetBuffer = null;
        File file = null;

        logger.info(lang.entxt("START"));
        file = new File(pFile);

        if(!file.exists()) {
            retStat = checkForErrors.checkBuf("ORA-01078:" + pFile);
            logger.error(lang.entxt("PFILE",pFile),
                    lang.txt("PFILE",pFile));
            return 1;
        }
        // Check DB status returns DBStatus.CLOSED
        if(getDbStatus() == DBStatus.CLOSED) {
            sqlCommands.add(startUpCmd);
            logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_NORMAL", startUpCmd));
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null,true);
            logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
            retStat = checkForErrors.checkBuf(sqlRetBuffer);
            logger.info(lang.entxt("END") + lang.entxt("DBOPEN_NORMAL", startUpCmd));
            if(retStat != 0) {
                logger.error(lang.entxt("DBOPEN_FAILED", dbName, sqlRetBuffer),
                        lang.txt("DBOPEN_FAILED", dbName, sqlRetBuffer));
                return retStat;
            }
        }

        // For a CDB, "all open" is sent even when the instance was already running and no startup
        // was issued.
        if (upgCfg.isCdb()) {
            sqlCommands.clear();
            sqlCommands.add(startPdbs);
            logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_NORMAL_PDBS", startPdbs));
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null,true);
            logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
            retStat = checkForErrors.checkBuf(sqlRetBuffer);
            logger.info(lang.entxt("END") + lang.entxt("DBOPEN_NORMAL_PDBS", startPdbs));

            if(retStat != 0)
            {
                logger.error(lang.entxt("DBOPEN_FAILED", dbName, sqlRetBuffer), lang.txt("DBOPEN_FAILED", dbName, sqlRetBuffer));
                return retStat;
            }
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * This method starts the database in mount mode using the given parameter file.
     * @param pFile The parameter file
     * @return 0 on success, 1 otherwise
     */
    public int dbStartupMount(String pFile)
    {
        logger.info(lang.entxt("START"));

        File file = new File(pFile);
        if(!file.exists())
        {
            checkForErrors.checkBuf("ORA-01078:" + pFile);
            logger.error(lang.entxt("PFILE", pFile), lang.txt("PFILE",pFile));
            return 1;
        }

        String startUpCmd = "startup mount pfile='" + pFile + "';";
        List<String> sqlCommands = new ArrayList<>();
        sqlCommands.add(startUpCmd);

        logger.info(lang.entxt("STARTING_DB_MOUNT", startUpCmd));
        String sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null,true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        int retStat = checkForErrors.checkBuf(sqlRetBuffer);
        logger.info(lang.entxt("FINISHED_DB_MOUNT", startUpCmd));
        if (retStat == 1) {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, sqlRetBuffer), lang.txt("DBOPEN_FAILED", dbName, sqlRetBuffer));
            return retStat;
        }
        logger.info(lang.entxt("STOP"));
        return 0;
    }

    /**
     * Determines the name of the application root of the given PDB.
     * @param containerName - The container name
     * @return The applcation root name, or null if it cannot be determined
     * @throws SQLException
     */
    public String getAppRootFromAppPdb(String containerName) throws SQLException {
        // The container name is embedded as given and not uppercased, unlike the other container
        // queries.
        String query = "select name from V$CONTAINERS WHERE CON_ID = "
                + "(select APPLICATION_ROOT_CON_ID FROM V$CONTAINERS "
                + " where name = '" + containerName + "');";
        String value = "";

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + query);

        List<String> sqlCommands = new ArrayList<String>();
        sqlCommands.add(query);

        value = executeSql.doSqlCmds(sqlCommands,"CDB$ROOT",null,true);

        int status = checkForErrors.checkBuf(containerName, value);
        logger.info(lang.entxt("SQLPLUS_BUF") + value);
        
        // On error null is returned; on success the raw buffer comes back without newline
        // stripping.
        if (status != 0) {
            logger.info(lang.entxt("UNABLE_TO_DETERMINE_APP_ROOT", containerName));
            value = null;
        }

        logger.info(lang.entxt("END") + query);
        logger.info(lang.entxt("STOP"));
        return value;
    }

    /**
     * Executes a query that must return a single numeric value.  The value returned
     * is examined to see if is '1'.  '1' is taken as true, and anything else non-true.
     * In SQL, a boolean can be returned by calculating count(*) and then comparing the
     * value to zero.
     *
     * @param containerName The container against which to execute the query
     * @param query The query to execute
     * @return true if a '1' was returned, false otherwise
     * @throws SQLException if a problem was connecting to or executing the query
     */
    private boolean isPresent(String containerName, String query) throws SQLException {
        String value = null;
        boolean retStat = false;

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + query);

        // Only the first row of the result is examined. A count of 2 gives "2" and therefore
        // false, as does "0".
        value = executeSql.quickSQL(containerName, query).get(0);

        if( value.equals("1") )
            retStat = true;

        logger.info(lang.entxt("END") + query + " [" + value +"]");
        logger.info(lang.entxt("STOP"));
        
        return retStat;
    }

    /**
     * Checks to see if the given container is an application root.
     *
     * @param containerName The name of the container
     * @return true if the container is an application root, false otherwise
     * @throws SQLException if a problem was encountered accessing the database
     */
    public boolean isPdbAppRoot(String containerName) throws SQLException {
        // The name is uppercased to match V$CONTAINERS. Application root clones are excluded, so a
        // clone never counts as a root.
        String query = "select count(*) from v$containers where name = '"
                + containerName.toUpperCase() + "' AND APPLICATION_ROOT = 'YES' AND APPLICATION_ROOT_CLONE = 'NO';";
        boolean retStat = false;

        logger.info(lang.entxt("START"));
        retStat = isPresent("CDB$ROOT", query);
        logger.info(lang.entxt("STOP"));

        return retStat;
    }

    /**
     * Checks to see if the given container is an application root clone.
     *
     * @param containerName The name of the container
     * @return true if the container is an application root clone, false otherwise
     */
    public boolean isPdbAppRootClone(String containerName) {
        String query = "select count(*) from v$containers where name = '"
                + containerName.toUpperCase() + "' AND APPLICATION_ROOT_CLONE = 'YES';";
        boolean retStat = false;

        logger.info(lang.entxt("START"));

        // A SQLException becomes false, so callers cannot tell a query failure from a container
        // that is not a clone.
        try {
            retStat = isPresent("CDB$ROOT", query);
        } catch (SQLException e) {
            retStat = false;
        } finally {
            logger.info(lang.entxt("STOP"));
        }

        return retStat;
    }

    /**
     * Check to see if the given container is a level 1 container.
     *
     * @param containerName The container to check
     * @return true if the container is a level 1 container, false otherwise
     * @throws SQLException if a problem is encountered with the query
     */
    public boolean isLevel1(String containerName) throws SQLException {
        // The query counts containers that are not an application PDB, application seed or
        // application root clone.
        String query = "select count(*) from v$containers where name = '"
                + containerName.toUpperCase() + "' AND APPLICATION_PDB  = 'NO' "
                + "AND APPLICATION_SEED = 'NO' AND APPLICATION_ROOT_CLONE  = 'NO';";
        boolean retStat = false;

        logger.info(lang.entxt("START"));
        // CDB$ROOT is matched case-insensitively and returns false without running a query.
        if (!containerName.toUpperCase().equals("CDB$ROOT"))
                retStat = isPresent("CDB$ROOT", query);
        logger.info(lang.entxt("STOP"));

        return retStat;
    }

    /**
     * Determines if a container is level 2 or level 3 and if it has any level 4 containers.
     * @param containerName The name of the container to check
     * @return The 'name,' of any level 4 containers associated with the given app root
     * @throws SQLException
     */
    public String isLevel2or3(String containerName) throws SQLException {
        // The query joins the comma-separated names of application clones whose application root
        // is this container, limited to rows present in v$pdbs.
        String query = "select listagg(app_pdbs.pdb_name,',')"
                + " within group (order by app_pdbs.application_root_con_id)"
                + " from sys.dba_pdbs app_pdbs, sys.dba_pdbs app_root, sys.v$pdbs pdbs"
                + " where app_root.pdb_name = '"
                + containerName.toUpperCase() + "' and "
                + "app_pdbs.application_root_con_id = app_root.pdb_id "
                + "and app_pdbs.application_clone = 'YES' "
                + "and app_pdbs.pdb_id = pdbs.con_id;";
        String sqlRetBuffer = null;
        List<String> sqlCommands = null;
        int status = 0;
        boolean isPdbAppRoot = false;

        logger.info(lang.entxt("START"));

        // Containers that are not application roots return null without the query running, because
        // sqlRetBuffer is still null.
        isPdbAppRoot = isPdbAppRoot(containerName);
        // Check if an given PDB is an application root before running the query below.
        if(isPdbAppRoot)
        {
            sqlRetBuffer = " ";
            sqlCommands = new ArrayList<String>();
            sqlCommands.add(query);

            logger.info(lang.entxt("BEGIN") + query);
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands,"CDB$ROOT",null,true);
            status = checkForErrors.checkBuf(containerName,sqlRetBuffer);
            logger.info(lang.entxt("END") + query + " [" + sqlRetBuffer +"]");

            // Output that passes the check has its newlines removed, giving a single line such as
            // "A,B".
            if(status != 0)
                sqlRetBuffer = null;
            else
                sqlRetBuffer = sqlRetBuffer.replaceAll(oracle.upgrade.commons.context.Constants.NEW_LINE,"");
        }
        logger.info(lang.entxt("STOP"));
        return sqlRetBuffer;
    }

    /**
     * Determines if a container is level 4 or not.
     * @param containerName The name of the container to check
     * @return true if the container is a level 4 container, false otherwise
     * @throws SQLException if a problem is encountered
     */
    public boolean isLevel4(String containerName) throws SQLException {
        // The query counts application PDBs that are neither an application root nor an
        // application root clone.
        String query = "select count(*) from v$containers where name = '"
                + containerName.toUpperCase() + "' AND APPLICATION_PDB = 'YES' "
                + "AND APPLICATION_ROOT = 'NO' AND APPLICATION_ROOT_CLONE = 'NO';" ;
        boolean retStat = false;
        logger.info(lang.entxt("START"));
        retStat =isPresent("CDB$ROOT", query);
        logger.info(lang.entxt("STOP"));

        return retStat;
    }

    /**
     * This method is used to shutdown the database with "shutdown abort".
     * @return int- 1 - failed, 0 - success
     */
    public int dbAbortUpgrade(int jobId, String moduleName, String containerName,
                              String dbName) {
        int retStat = 0;
        List<String> sqlCommands = null;
        String shutdownCmd = "shutdown abort;";
        String shutdownCmdPdb = "shutdown immediate;";
        String sqlRetBuffer = "";
        String msgeng = "";
        String msgloc = "";
        String sJobId = String.valueOf(jobId);
        // For example, dbName "orcl" and container "PDB1" are displayed as "orcl-pdb1".
        String dbNamDsp = containerName != null ? dbName + "-" + containerName.toLowerCase() :dbName;

        try {
            logger.info(lang.entxt("START"));
            msgeng = lang.entxt("START_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            msgloc = lang.txt("START_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            logger.info(msgeng, msgloc);

            // The isDBOpened probes below pass isErrorCheck false, so probing a closed container
            // does not run the error check.
            ExecuteProcess executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg), logger);
            // Kill all the sqlplus processes on this server that were started by the catcon invocations
            // that upgrade the container dbs
            if (upgCfg.isCdb())   {
                if (containerName == null) {
                    // For a whole-CDB abort, sessions in each open PDB are killed first and then
                    // those in the root.
                    for (String conName : upgCfg.getPdbNamesList()) {
                        if (isDBOpened(conName,false)) {
                            killSqlProcessors(conName, dbName, executeProcess);
                        }
                    }
                    if (isDBOpened(false)) {
                        killSqlProcessors("CDB$ROOT", dbName, executeProcess);
                    }
                } else {
                    if (isDBOpened(containerName, false)) {
                        killSqlProcessors(containerName, dbName, executeProcess);
                    }
                }
            } else {
                if (isDBOpened(false)) {
                    killSqlProcessors(containerName, dbName, executeProcess);
                }
            }

            sqlCommands = new ArrayList<String>();
            // This will shutdown just the pdb(if containerName=PDB)  or both cdb and pdb (if containerName = CDB$ROOT or null).
            if ( (containerName != null) && (! containerName.toUpperCase().equals("CDB$ROOT")) ) {
                sqlCommands.add(shutdownCmdPdb);
            } else {
                sqlCommands.add(shutdownCmd);
            }
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands,containerName,null,true);
            logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
            retStat = checkForErrors.checkBuf(containerName,sqlRetBuffer);
            msgeng = lang.entxt("END_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            msgloc = lang.txt("END_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            logger.info(msgeng, msgloc);
            if (retStat != 0) {
                msgeng = lang.entxt("FAILED_TO_ABORT_JOB", sJobId, moduleName,
                        dbNamDsp);
                msgloc = lang.txt("FAILED_TO_ABORT_JOB", sJobId, moduleName,
                        dbNamDsp);
                logger.error(msgeng, msgloc);
            } else {
                msgeng = lang.entxt("SUCCESS_ABORTING_JOB", sJobId, moduleName, dbNamDsp);
                msgloc = lang.txt("SUCCESS_ABORTING_JOB", sJobId, moduleName, dbNamDsp);
                logger.error(msgeng, msgloc);
            }
        } catch (Exception e) {
            System.out.println("database abort error " + e);
        }

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Return the status of the database
     *
     * @param conName The name of the database for which to return the status
     * @return The status of the given database.  If the database status
     * can't be determined, returns DBStatus.CLOSED
     * @throws AutoUpgException if the db name is invalid
     */
    public DBStatus getDbStatus(String conName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        DBStatus dbStatus = DBStatus.CLOSED;

        // A name is accepted only if it is a configured PDB, CDB$ROOT, or exactly the configured
        // db name (case-sensitive). Any other name throws. conName must be non-null.
        if(upgCfg.getPdbNamesList().contains(conName) || conName.equals("CDB$ROOT") || conName.equals(upgCfg.getDbName())){
            String query = "SELECT STATUS FROM V$INSTANCE;";
            String queryStatus = executeSql.simpleQueryNoError(conName,query,false);
            logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "]" + "[" + queryStatus + "]");

            // A null query result leaves the status as CLOSED.
            if (queryStatus != null){
                dbStatus = DBStatus.getStatus(queryStatus);
            }
        } else {
            logger.error(lang.entxt("INVALID_CONTAINER", conName),lang.txt("INVALID_CONTAINER", conName));
            logger.info(lang.entxt("STOP"));
            throw new AutoUpgException(lang.entxt("INVALID_CONTAINER", conName));
        }

        logger.info(lang.entxt("STOP"));
        return dbStatus;
    }

    /**
     * Returns the status of the database
     *
     * @return The status of the database.  If the status can't be determined,
     * returns DBStatus.CLOSED
     */
    public DBStatus getDbStatus() {
        try {
            if (upgCfg.isCdb())
                return getDbStatus("CDB$ROOT");
            else
                return getDbStatus(upgCfg.getDbName());
        } catch (AutoUpgException e) {
            return DBStatus.CLOSED;
        }
    }

    /**
     * Get the open mode of the database
     * @param conName The container name for which to return the open mode
     * @return The open mode of the db or closed if it can't be determined
     * @throws AutoUpgException if conName is invalid
     */
    public DBOpenMode getDbOpenMode(String conName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        DBOpenMode openMode = DBOpenMode.CLOSED;

        // The same name rule as getDbStatus applies: configured PDB, CDB$ROOT, or the exact db
        // name.
        if(upgCfg.getPdbNamesList().contains(conName) || conName.equals("CDB$ROOT") || conName.equals(upgCfg.getDbName())) {
            String query = "SELECT OPEN_MODE FROM V$DATABASE;";
            String queryOpenMode = executeSql.simpleQueryNoError(conName, query);
            logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "]" + "[" + queryOpenMode + "]");

            if (queryOpenMode != null){
                openMode = DBOpenMode.getOpenMode(queryOpenMode);
            }
        } else {
            logger.error(lang.entxt("INVALID_CONTAINER", conName),lang.txt("INVALID_CONTAINER", conName));
            logger.info(lang.entxt("STOP"));
            throw new AutoUpgException(lang.entxt("INVALID_CONTAINER", conName));
        }

        logger.info(lang.entxt("STOP"));
        return openMode;
    }

    /**
     * Get the open mode of this database or closed if it can't be determined
     * @return The open mode of the database
     */
    public DBOpenMode getDbOpenMode() {
        try {
            if (upgCfg.isCdb())
                return getDbOpenMode("CDB$ROOT");
            else
                return getDbOpenMode(upgCfg.getDbName());
        } catch (AutoUpgException e) {
            return DBOpenMode.CLOSED;
        }
    }

    /**
     * This method sets PDB$Seed pluggable database in read write mode.
     * If PDB$Seed is already opened as read write, this method does nothing.
     * If pdb$seed is in read only or mount mode, this method changes it to read write.
     *
     * @throws AutoUpgException if:
     *         - pdb$seed could not set in read write mode
     *         - if the container is not CDB
     */
    public void setPdbSeedReadWrite() throws AutoUpgException {
        if (upgCfg.isCdb()) {
            String command = "alter session set container=PDB$SEED;\n";
            String closeSeed = "";
            if (oracle.upgrade.commons.helpers.Utilities.cmpVersions(upgCfg.getSourceVersion(),"12.1.0.1") == 0) {
                closeSeed = "alter pluggable database PDB$SEED close immediate instances=all;\n";
            } else {
                closeSeed = "alter pluggable database close immediate force instances=all;\n";
            }
            // When the seed is already read write, no SQL is sent.
            if (getDbOpenMode("PDB$SEED") != DBOpenMode.READ_WRITE) {
                logger.info(lang.entxt("SETTING_PDBSEED_READWRITE"));
                // The session container is switched to PDB$SEED first, so the unnamed close and
                // open statements apply to the seed.
                command = command + "alter session set \"_oracle_script\"=true;\n";
                command = command + closeSeed;
                command = command + "alter pluggable database open read write;\n";
                try {
                    executeSql.quickSQL("PDB$SEED", command, 60000L);
                } catch (SQLException e) {
                    logger.error(lang.entxt("SQLEXCEPTION"), e);
                    throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR1604+ "#" + e.getMessage());
                }
                logger.info(lang.entxt("FINISHED_PDBSEED_READWRITE"));
            }
        } else {
            logger.error(lang.entxt("ERROR_PDBSEED_READWRITE"), lang.txt("ERROR_PDBSEED_READWRITE"));
            throw new AutoUpgException(lang.entxt("NOT_CDB"));
        }
    }

    /**
     * This method sets PDB$Seed pluggable database in read only mode.
     * If PDB$Seed is already opened as read only, this method does nothing.
     *
     * @throws AutoUpgException - If container is not CDB
     */
    public void setPdbSeedReadOnly() throws AutoUpgException {
        if (upgCfg.isCdb()) {
            String command = "alter session set container=PDB$SEED;\n";
            String closeSeed = null;
            if (oracle.upgrade.commons.helpers.Utilities.cmpVersions(upgCfg.getSourceVersion(),"12.1.0.1") == 0) {
                closeSeed = "alter pluggable database PDB$SEED close immediate instances=all;\n";
            } else {
                closeSeed = "alter pluggable database close immediate force instances=all;\n";
            }
            try {
                // When the seed is already read only, no SQL is sent.
                if (getDbOpenMode("PDB$SEED") != DBOpenMode.READ_ONLY) {
                    logger.info(lang.entxt("SETTING_PDBSEED_READONLY"));
                    command = command + "alter session set \"_oracle_script\"=true;\n";
                    command = command + closeSeed;
                    command = command + "alter pluggable database PDB$SEED open read only;\n";
                    // No container is passed; the script itself switches the session to PDB$SEED
                    // before closing and reopening.
                    executeSql.quickSQL(null,command);
                    logger.info(lang.entxt("FINISHED_PDBSEED_READONLY"));
                }
            } catch (SQLException e) {
                throw new AutoUpgException(e.getMessage());
            }
        } else {
            logger.error(lang.entxt("ERROR_PDBSEED_READONLY"), lang.txt("ERROR_PDBSEED_READONLY"));
            throw new AutoUpgException(lang.entxt("NOT_CDB"));
        }
    }

    /**
     * Returns whether this db is open based on whether it is mounted
     * @param containerName The name of the container to check
     * @return true if this db is in a state other than mounted, false otherwise
     * @throws AutoUpgException if containerName is invalid
     */
    public boolean isDbOpened(String containerName) throws AutoUpgException {
        // Any mode other than MOUNTED counts as opened. This includes CLOSED, which getDbOpenMode
        // also returns when the mode cannot be read.
        return getDbOpenMode(containerName) != DBOpenMode.MOUNTED;
    }

    /**
     * Shutdown the instance with a shutdown immediate
     * @throws AutoUpgException if the sql execution returns a problem
     */
    public void shutDownDatabase() throws AutoUpgException {
        String query = "shutdown immediate;";

        try {
            // Only the first line of the output is logged.
            String shutDb = executeSql.quickSQL(null,query).get(0);
            logger.info(lang.entxt("SQLPLUS_BUF") + shutDb);
        } catch (SQLException e) {
            throw new AutoUpgException(e.getMessage());
        }
    }

    /**
     * Check to see if local undo is enabled in this container
     *
     * @return true if local undo is enabled, false if it can't be determined
     * or if it isn't enabled
     */
    public boolean isLocalUndoEnabled() {
        String query = "select property_value from database_properties "
                + "where PROPERTY_NAME='LOCAL_UNDO_ENABLED';";
        // This method always queries through the source home, whether the instance was built with
        // useSource or useTarget.
        ExecuteSql execSql = ExecuteSql.execFromSource(logger,upgCfg);
        String localUndoEnabled = "";

        if (oracle.upgrade.commons.helpers.Utilities.cmpVersions(upgCfg.getSourceVersion(),"12.2.0.1") < 0)
            return false;

        try {
            // A SQLException leaves the value as the initial empty string, which reads as not
            // enabled.
            localUndoEnabled = execSql.quickSQL("CDB$ROOT",query).get(0);
        } catch (SQLException e) {}

        return localUndoEnabled.equals("TRUE");
    }

    /**
     * Gets the unique db name of this database
     * @return The unique db name of the database or null if it can't be
     * determined
     */
    public String getDbUniqueName()
    {
        String db_unique_name = null;

        String query = "select value from v$parameter "
                + "where name='db_unique_name';";
        try {
            // Both a query error and an empty result leave the value null.
            if (upgCfg.isCdb())
                db_unique_name = executeSql.quickSQL("CDB$ROOT",query).get(0);
            else
                db_unique_name = executeSql.quickSQL(dbName,query).get(0);
        } catch (IndexOutOfBoundsException | SQLException e) {}

        return db_unique_name;
    }

    /** Create a table to keep track of invalid objects for later verification
     *
     * @param ContainerName container name to use create the table in
     * @param stage Stage to know when it is called
     * @throws AutoUpgException
     *
     */
    public void createInvalidObjectTable(String ContainerName, Stage stage) throws AutoUpgException {
        // Outside the PREFIXUPS stage in DEPLOY mode, the method returns without doing anything.
        if (!(stage == Stage.PREFIXUPS && AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY))) {
            return;
        }

        // For a non-CDB the db name is used in messages, but the SQL still runs against
        // ContainerName.
        String rptName = upgCfg.isCdb() ? ContainerName : upgCfg.getDbName();
        logger.info(lang.entxt("INVOBJ_CREATE_START", rptName));
        String create_invobj_table_sql;
        boolean pdb_seed_set_rw = false;
        try {
            // The seed is made read write only when needed, and pdb_seed_set_rw records that this
            // method changed it.
            if (upgCfg.isCdb() && ContainerName.equals("PDB$SEED")) {
                if (getDbOpenMode("PDB$SEED") != DBOpenMode.READ_WRITE) {
                    setPdbSeedReadWrite();
                    pdb_seed_set_rw = true;
                }
            }
            // First drop table if it's already there
            String drop_invobj_table_sql = String.join(System.lineSeparator(),
                    "declare",
                    "  no_table_found exception;",
                    "  pragma exception_init(no_table_found, -942);",
                    "begin",
                    "  execute immediate 'drop table sys.registry$invobj_autoupgrade';",
                    "exception when no_table_found then null;",
                    "end;",
                    "/");
            // The drop ignores only ORA-00942, so the first run works when the table does not
            // exist yet. Any other drop error reaches the catch below.
            executeSql.quickSQL(ContainerName, drop_invobj_table_sql);
            // The table is a snapshot of the objects invalid at this moment, with names stored as
            // "OWNER.NAME".
            create_invobj_table_sql = "create table " + INVOBJ_TAB + " as " +
                    "(select owner || '.' || object_name object_name, object_type from dba_objects where status = 'INVALID');\n";
            executeSql.quickSQL(ContainerName, create_invobj_table_sql);
        } catch (SQLException e) {
            String msgloc = e.getMessage();
            logger.warn(lang.entxt("INVOBJ_CREATE_ERROR", rptName, msgloc), lang.txt("INVOBJ_CREATE_ERROR", rptName, msgloc));
            throw new AutoUpgException(msgloc);
        } finally {
            // The seed is returned to read only even when the create fails, but only if this
            // method opened it read write.
            if (pdb_seed_set_rw) {
                setPdbSeedReadOnly();
            }
            logger.info(lang.entxt("INVOBJ_CREATE_END", rptName));
        }
    }

    /**
     * Restart the database with a normal shutdown immediate and a startup
     * without a pfile.  Open any container dbs for CDBs
     * @throws AutoUpgException on error
     */
    public void restartDB() throws AutoUpgException {
        this.restartDB("");
    }

    /**
     * Restart the database with a normal shutdown immediate and a startup using
     * the given pfile.  Open any container dbs for CDBs
     * @param pfile The pfile to use to start the db.  No pfile is used if pfile is null
     * or is an empty string
     * @throws AutoUpgException on error
     */
    public void restartDB(String pfile) throws AutoUpgException {
        List<String> sqlCommands = new ArrayList<String>();
        String sqlRetBuffer;
        int retStat;

        sqlCommands.add("shutdown immediate");
        if ((pfile == null) || pfile.equals("")) {
            sqlCommands.add("startup");
        } else {
            // For example, pfile "/u01/init.ora" gives "startup pfile = '/u01/init.ora'".
            sqlCommands.add("startup pfile = '[]'".replace("[]",pfile));
        }
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands,null,null,true,false);
        if (upgCfg.isCdb()) {
            sqlCommands.clear();
            for (String conName : upgCfg.getPdbNamesList()) {
                // Only PDBs that isDbOpened reports as not open are opened. A PDB whose mode
                // cannot be read reports CLOSED, so it counts as opened and is skipped.
                if (! isDbOpened(conName))
                    sqlCommands.add("alter pluggable database [] open;".replace("[]",conName));
            }
            // The startup output and the PDB open output are joined and checked once, so an error
            // in either step fails the restart.
            sqlRetBuffer = sqlRetBuffer + executeSql.doSqlCmds(sqlCommands,null,null, true,false);
        }

        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        retStat = checkForErrors.checkBuf(sqlRetBuffer);
        if(retStat != 0) {
            logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", sqlRetBuffer),
                    sqlRetBuffer);
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR1604);
        }
    }


    /**
     * This method is used to startup the database with "startup mount" and then
     * open the db in read only mode.
     */
    public void dbOpenReadOnly() throws AutoUpgException {
        int retStat = 0;
        List<String> sqlCommands = null;
        // Both commands go in one string, so SQL*Plus runs the mount and the read-only open in
        // order in a single call. No shutdown or pfile is used.
        String startUpCmd = "startup mount\nalter database open read only;\n";
        String sqlRetBuffer = null;

        logger.info(lang.entxt("START"));

        sqlCommands = new ArrayList<String>();
        sqlCommands.add(startUpCmd);

        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_READ_ONLY", startUpCmd));
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands,null,null,true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        retStat = checkForErrors.checkBuf(sqlRetBuffer);
        logger.info(lang.entxt("END") + lang.entxt("DBOPEN_READ_ONLY", startUpCmd));

        if(retStat != 0)
        {
            logger.error(lang.entxt("DBOPEN_FAILED_READ_ONLY", dbName, sqlRetBuffer),
                    lang.txt("DBOPEN_FAILED_READ_ONLY", dbName, sqlRetBuffer));
            throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR2002+"#"+sqlRetBuffer);
        }
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String toString() {
        // The SID is returned, not the db name.
        return upgCfg.getSID();
    }

    /**
     * Determines if the database is a RAC instance or not
     * @return true if the database is a RAC instance, false if it isn't
     * @throws SQLException when a problem is encountered querying v$parameter
     */
    public boolean isRAC() throws SQLException {
        String query = "select count(1) from sys.v$parameter "
                + "WHERE upper(name) = 'CLUSTER_DATABASE' and value = 'TRUE';" ;
        boolean retStat = false;

        logger.info(lang.entxt("START"));
        // No container is passed, so the default connection is used. The parameter name is
        // compared uppercased, but the value must be exactly 'TRUE'.
        retStat =isPresent(null,query);
        logger.info(lang.entxt("STOP"));

        return retStat;
    }

    /**
     * Kills any sqlplus processors running on this host by performing a 'kill -9'
     * or 'taskkill /F /PID' for each process running under catcon
     *
     * @param containerName Name of the container for which processes should be killed,
     *                      or null and no pdb will be mentioned in any messages.
     * @param dbName The name of the db to which these processes belong
     * @param executeProcess an instance of the ExecuteProcess class
     */
    private void killSqlProcessors(String containerName, String dbName, ExecuteProcess executeProcess) {
        // Find the processes
        List<String> sqlCommand = new ArrayList<String>(Arrays.asList("select s" +
                ".process from v$process p, v$session s where p.addr=s.paddr and substr(s.module,1,6)='catcon';"));
        boolean isFound = false;
        String dspName = (containerName != null) ? (dbName + "-" + containerName) : dbName;

        logger.info(lang.entxt("START"));
        String sqlPlusProcIds = executeSql.doSqlCmds(sqlCommand, containerName, null,true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlPlusProcIds);
        int retStat = checkForErrors.checkBuf(sqlPlusProcIds);
        // A failed query, null output or empty output all end the method without killing anything.
        if (retStat != 0 || sqlPlusProcIds == null || sqlPlusProcIds.length() == 0) {
            // something went wrong
            logger.info(lang.entxt("NO_FORCED_ABORT", dspName));
            logger.info(lang.entxt("STOP"));
            return;
        }

        // Use a regex to split lines and get processors
        Pattern pattern = Pattern.compile("(\\d+)(.*)");
        Matcher matcher = pattern.matcher(sqlPlusProcIds);
        List<String> killCommand = new ArrayList<String>();
        while(matcher.find()) {
            isFound = true;
            if (oracle.upgrade.commons.context.Constants.IS_WINDOWS) {
                killCommand.add("taskkill");
                killCommand.add("/F");
                killCommand.add("/PID");
                killCommand.add(matcher.group(1));
            } else {
                killCommand.add("/bin/sh");
                killCommand.add("-c");
                killCommand.add("kill -9 " + matcher.group(1));
            }
            logger.info(lang.entxt("FORCE_ABORT", matcher.group(1), dspName));
            // A failed kill is only logged with its error code; the loop goes on to the next
            // process id.
            ExecuteProcess.ProcessResult pResults = executeProcess.doCmds(killCommand, null, null, true);
            logger.info(lang.entxt("FORCED_ABORT_RESULTS", Integer.toString(pResults.errorCode), dspName));
            // The list is cleared after each run so every process id gets its own kill command
            // instead of accumulating arguments.
            killCommand.clear();
        }
        if (! isFound) { // no process found
            logger.info(lang.entxt("NO_FORCED_ABORT", dspName));
        }
        logger.info(lang.entxt("STOP"));
    }
}
