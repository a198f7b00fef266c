/*
 * Runs the database-side steps that turn an upgraded non-CDB into a pluggable database of the
 * target CDB, and logs a localized message before and after each step. It keeps two SQL executors:
 * one for the database being converted and one opened without the config against the target CDB.
 * describeDBtoXML writes an XML descriptor that checkPlugInCompat and createPDB later read from
 * the same path, so the describe step must run before them. changeCompatDB restarts the database
 * on the after-upgrade pfile and rebuilds the spfile from it. The errors this class raises itself
 * are AutoUpgException messages made of an error code, '#', and the detail.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.dbupgrade.DbCreateSpFile;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

public class NonCDBToPDBDBHelper {

    private final Language lang = Language.getInstance();
    private final UpgLogger upgLogger;
    private final UpgradeConfig uc;
    private DbCreateSpFile dbCreateSpFile;
    private final ExecuteSql executeSql;
    private final ExecuteSql executeSqlCDB;
    /**
     * Stage name passed to every Database.useTarget call in this class.
     */
    private final String stage = Stage.NONCDBTOPDB.name();
    /**
     * Built as temp dir + separator + AFTER_UPGRADE prefix + SID + ".ora", the same path
     * NonCDBToPDBOSHelper edits; startDBWithPfile opens the database with this file.
     */
    private final String afterUpgPFile;
    private final String tempPath;

    public NonCDBToPDBDBHelper(NonCDBToPDBBuilder nonCDBToPDBBuilder) {

        this.upgLogger = nonCDBToPDBBuilder.getLogger();
        this.uc = nonCDBToPDBBuilder.getUc();
        // The temp dir holds the XML descriptor, and the generated .sql files are built on the
        // same dir.
        this.tempPath = uc.path(Directories.TEMP_DIR.name());
        // Executor for the database being converted; the describe statement goes through it.
        this.executeSql = ExecuteSql.execFromTarget(upgLogger, uc);
        this.afterUpgPFile = tempPath + Constants.FILE_SEP
                + PFileScope.AFTER_UPGRADE.getFileNamePrefix()
                + nonCDBToPDBBuilder.getUc().getSID() + ".ora";
        CheckForErrors checkForErrors = new CheckForErrors(
                uc.getTargetHome(),
                uc.getSID(), upgLogger,
                uc.getDbName(),
                nonCDBToPDBBuilder.getManageStatus(),
                nonCDBToPDBBuilder.getStage().name());
        // Bounded queue of 2048 entries passed only to DbCreateSpFile; this class never reads it.
        BlockingQueue<String> queue
                = new ArrayBlockingQueue<>(2048);
        this.dbCreateSpFile = new DbCreateSpFile(uc, upgLogger, executeSql,
                checkForErrors, queue);
        // Executor for the target CDB, built from the target home and TNS admin dir; the plug-in
        // check, the violation query and the sqlplus environment in execCommands all use it.
        this.executeSqlCDB = ExecuteSql.execNoConfig(uc.getTargetHome(), uc.getTargetCdb(),
                uc.getTargetTnsAdminDir(), upgLogger);

    }

    public void changeCompatDB()
            throws AutoUpgException {
        upgLogger.info(lang.txt("SHUTTING_DOWN_DB", uc.getDbName()));
        // A failed shutdown does not stop the sequence, because shutDb discards its exceptions.
        shutDb();
        upgLogger.info(lang.txt("STARTING_DATABASE_WITH_PFILE"));
        startDBWithPfile();
        upgLogger.info(lang.txt("CREATE_SP"));
        createSpfileFromPfile();
    }

    public void describeDBtoXML()
            throws AutoUpgException {
        // The database may still be open from changeCompatDB, so it is shut down before the
        // read-only open; any shutdown error is discarded.
        shutDb();
        upgLogger.info(lang.txt("STARTING_DATABASE_RO"));
        startDBReadOnly();
        upgLogger.info(lang.txt("PERFORMING_DESCRIBE", uc.getDbName(),
                getDescriptorFileCreationString()));
        // Writes the descriptor to tempPath/<lower-case db name>.xml, which checkPlugInCompat and
        // createPDB later read through getDescriptFileString.
        execDescription();
        upgLogger.info(lang.txt("SHUTTING_DOWN_DB", uc.getDbName()));
        // Leaves the non-CDB closed before the plug-in steps that follow on the CDB.
        shutDb();
        upgLogger.info(lang.txt("DATABASE_IS_CLOSED"));
    }

    public void checkPlugInCompat() throws AutoUpgException {
         upgLogger.info(lang.txt("CHECK_PLUG_IN", getDescriptFileString()));
         // Throws ERROR3003 if the CDB reports the descriptor as incompatible or the query fails,
         // so the success message is logged only when neither happens.
         execCheckPlugIn();
         upgLogger.info(lang.txt("CHECK_PLUG_IN_OK"));
    }

    public void createPDB() throws AutoUpgException {
        upgLogger.info(lang.txt("CREATE_PLUGGABLE_PDB", uc.getDbName(), uc.getTargetCdb()));
        executeCreatePluggableDatabase();
        upgLogger.info(lang.txt("CREATE_PLUGGABLE_PDB_SUCCESSFUL", uc.getDbName(), uc.getTargetCdb()));
    }

    public void execNonCDBToPDBScript() throws AutoUpgException {
        upgLogger.info(lang.txt("FINAL_PLUG_IN_PDB", uc.getDbName()));
        execNonCDBScript();
        upgLogger.info(lang.txt("FINAL_PLUG_IN_PDB_FINISHED", uc.getDbName()));
    }


    private void shutDb() {
        try {
            // Any exception is swallowed, so callers always go on to their next step.
            Database.useTarget(upgLogger, uc, stage).shutDownDatabase();
        } catch (Exception ignored) {}

    }

    private void startDBWithPfile() {
        // Opens the database on afterUpgPFile, not on the spfile; no checked exception is
        // declared.
        Database.useTarget(upgLogger, uc, stage).dbOpenNormal(afterUpgPFile);
    }

    private void createSpfileFromPfile()
            throws AutoUpgException {
        this.dbCreateSpFile.fromPfile();
    }

    private void startDBReadOnly() throws AutoUpgException {
        Database.useTarget(upgLogger, uc, stage).dbOpenReadOnly();
    }

    private void execDescription() throws AutoUpgException {
        try {
            // Sends the describe statement through the non-CDB executor; a SQLException becomes
            // ERROR3001 with its text after '#'.
            executeSql.quickSQL(uc.getDbName(), getDescriptorFileCreationString());
        } catch (SQLException e) {
            upgLogger.error(lang.txt("DATABASE_ERROR",
                    e.getErrorCode()), e);
            throw new AutoUpgException(Constants.ERROR3001 + "#" + e.toString());
        }
    }

    private void execCheckPlugIn() throws AutoUpgException {
        try {
            // getChkPlgStmt builds the compatibility query from the descriptor path and db name,
            // and the query runs on the CDB, returning a single value.
            String chkPlugIn = executeSqlCDB.simpleQuery(
                    oracle.upgrade.autoupgrade.utils.schema.Constants.getChkPlgStmt(getDescriptFileString(),
                    uc.getDbName()));
            // Only an exact "NO" fails the check; any other returned text counts as a pass.
            if (chkPlugIn.equals("NO")) {
                upgLogger.error(lang.txt("CHECK_PLUG_IN_FAILURE",
                        checkPDBPlugInViolations()));
                throw new AutoUpgException(Constants.ERROR3003 + "#" +
                        lang.txt("CHECK_PLUG_IN_NOT_OK", uc.getTargetCdb(), uc.getDbName()));
            }
        } catch (SQLException e) {
            upgLogger.error(lang.txt("DATABASE_ERROR", e.getErrorCode()), e);
            throw new AutoUpgException(Constants.ERROR3003 + "#" + e.toString());
        }
    }

    private void executeCreatePluggableDatabase() throws AutoUpgException {
        // The create statement names the PDB after the db name and points at the descriptor; it
        // runs through sqlplus with CREATE_PLUGGABLE_DB_SCRIPT as the file-name prefix and
        // ERROR3004 on failure.
        execCommands(oracle.upgrade.autoupgrade.utils.schema.Constants.getCreatePDBStmt(uc.getDbName(),
                getDescriptFileString()), Constants.ERROR3004,
                oracle.upgrade.autoupgrade.utils.schema.Constants.CREATE_PLUGGABLE_DB_SCRIPT);
    }

    private List<String> checkPDBPlugInViolations() throws SQLException {
        // Queried on the target CDB; the plug-in check and execCommands both use the rows as error
        // detail.
        return executeSqlCDB.quickSQL(uc.getTargetCdb(),
                oracle.upgrade.autoupgrade.utils.schema.Constants.CHECK_PDB_PLUG_IN_VIOLATIONS);
    }

    private void execNonCDBScript() throws AutoUpgException {
        // Builds the script text from the NONCDB_TO_PDB dir, the db name and the target home, then
        // runs it through sqlplus as createPDB does, failing with ERROR3005.
        String finalPlug = oracle.upgrade.autoupgrade.utils.schema.Constants.getNCDBPDBSQL(
                uc.path(Directories.NONCDB_TO_PDB_DIR.name()),
                uc.getDbName(), uc.getTargetHome());
        execCommands(finalPlug, Constants.ERROR3005,
                oracle.upgrade.autoupgrade.utils.schema.Constants.NON_CDB_TO_PDB_SCRIPT);
    }

    private void execCommands(String statement, String error, String who) throws AutoUpgException {
        // Builds "<target home>/bin/sqlplus / as sysdba", an OS-authenticated SYSDBA connection.
        List<String> sqlplusCmd = Arrays.asList(uc.getTargetHome() + File.separator + "bin"
                + File.separator + "sqlplus", "/", "as", "sysdba");
        try {
            upgLogger.info(lang.txt("EXECUTING_STMT_FROM_NCDB", statement));
            ExecuteProcess execProcess = new ExecuteProcess(executeSqlCDB.getEnv(), upgLogger);
            // Starts sqlplus with the CDB executor's environment and points it at CDB$ROOT.
            Process process = execProcess.startSqlPlusProcess(uc, "CDB$ROOT", sqlplusCmd);
            // Writes the statement to temp/<who><lower-case db name>.sql; for example, who "X" and
            // db "ORCL" give "Xorcl.sql".
            String sqlCmdFile = NonCDBToPDBOSHelper.createWindowsCmdFile(statement, uc, upgLogger, who);
            // The reader thread starts before the script is sent, so sqlplus output is drained and
            // logged while the script runs; exec collects the error lines stdoutReader matches.
            List <String> exec = NonCDBToPDBOSHelper.stdoutReader(process, uc, upgLogger);
            executeSqlCDB.executeSqlScript(process, "CDB$ROOT", sqlCmdFile, uc, false, false);
            // Any collected line starting with ORA-, PLS-, SP2- or Warning fails the call.
            if (exec.size() != 0) {
                upgLogger.error(lang.txt("DATABASE_ERROR", exec));
                String pluginViolations;
                try {
                    // Only the first plug-in violation row from the CDB goes into the exception
                    // text, after the error code and '#'; with no rows, the first output line does.
                    List<String> violations = checkPDBPlugInViolations();
                    pluginViolations = violations.isEmpty() ? exec.get(0) : violations.get(0);
                } catch (SQLException sq) {
                    pluginViolations = sq.toString();
                    upgLogger.error(lang.txt("DATABASE_ERROR", sq.getErrorCode()), sq);
                }
                // The message is the error code, '#', and one detail, e.g. ERROR3004#<first
                // violation row>.
                throw new AutoUpgException(error + "#" + pluginViolations);
            }
        } catch (IOException e) {
            // IO failures are logged in English and rethrown with the exception message after '#'.
            upgLogger.warn(lang.entxt("IO_ERROR", e));
            upgLogger.warn(lang.entxt("SR_ERR_CONTINUE"));
            throw new AutoUpgException(error + "#" + e.getMessage());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before converting the interruption, so code further up
            // can still see it.
            Thread.currentThread().interrupt();
            upgLogger.error(lang.entxt("SR_INTERRUPTION"));
            throw new AutoUpgException(error + "#" + ie.getMessage());
        }
    }

    private String getDescriptorFileCreationString() {
        // With tempPath "/u01/tmp", separator "/" and db name "ORCL", this yields " exec
        // dbms_pdb.describe(pdb_descr_file => '/u01/tmp/orcl.xml');".
        return String.join("", " exec dbms_pdb.describe(pdb_descr_file => '",
                this.tempPath, Constants.FILE_SEP, uc.getDbName().toLowerCase(), ".xml",
                "');");
    }

    private String getDescriptFileString () {
        // Must match the path inside the describe string, since both lower-case the db name and
        // the plug-in steps read the file describe writes.
        return String.join("", this.tempPath, Constants.FILE_SEP, uc.getDbName().toLowerCase(), ".xml");
    }

}
