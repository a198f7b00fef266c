/*
 * Holds the shared return codes, log rotation limits, POSIX permission bits, file names and the
 * SQL and SQL*Plus text used to start databases and turn a non-CDB into a pluggable database. The
 * static builders insert caller values straight into that text without checking or quoting them.
 * The class has a private constructor and cannot be instantiated.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.io.File;

/**
 * <p>
 * Class hold constants use to connect to database
 * </p>
 *
 */
public final class Constants {

    /**
     * Return code for error
     */
    public static final int ERROR = 1;
    /**
     * Return code for success
     */
    public static final int SUCCESS = 0;

    public static final String DSP_EXCHANGE_KILL_MSG = "FALSE";

    /**
     * <p>
     * Maximum size for autoupg logs
     * </p>
     */
    public static final long MAXUPG_FILESIZE = 400000000L;

    /**
     * <p>
     * Maximum interval to check log size and rotation
     * </p>
     */
    public static final long MAXUPG_WAITTIME = 900000L;

    /**
     * <p>
     * Maximum history for autoupg logs
     * </p>
     */
    public static final int MAXUPG_LOGS = 8;

    /**
     * <p>
     * Number of milli seconds in a minute.
     * </p>
     */
    public static final int MINUTE_IN_MILLI_SEC = 60000;

    /**
     * <p>
     * File permission bits for owner, group and others
     * </p>
     */
    public static final int S_IRUSR = 0x100;
    /**
     * Each permission constant is one bit, so modes are built with bitwise OR: S_IRUSR | S_IWUSR |
     * S_IRGRP gives 0x100 + 0x080 + 0x020 = 0x1A0, which is octal 0640.
     */
    public static final int S_IWUSR = 0x080;
    public static final int S_IXUSR = 0x040;
    public static final int S_IRGRP = 0x020;
    public static final int S_IWGRP = 0x010;
    public static final int S_IXGRP = 0x008;
    public static final int S_IROTH = 0x004;
    public static final int S_IWOTH = 0x002;
    public static final int S_IXOTH = 0x001;

    public static final String TIME_TO_GO_AWAY = "TIME_TO_GO_AWAY";

    public static final String PROCESS_KILLED = "process was killed successfully.";

    public static final String GRP_PREFIX = "AUTOUPGRADE_221145114461854_";

    public static final String GLOBAL_PARAM_PREFIX = "global";

    public static final String ABORT_FILE = "catctl_abort.txt";

    public static final String CATCTL_PL = "catctl.pl";

    /**
     * 1000L * 60L equals 60000, the same value as MINUTE_IN_MILLI_SEC. The L suffixes keep the
     * product in long arithmetic.
     */
    public static final long MAX_WAIT_FOR_UPGRADE_ABORT = 1000L * 60L;

    public static final long MAX_WAIT_FOR_DISPATCHER_ABORT = 90000L;

    public static final long MAX_UPG_SLEEP = 5000L;

    public static final String DB_PROGRESS_FILE = "progress.json";

    public static final String DB_STATUS_FILE = "status.json";

    public static final String FINISHED = "100%";

    public static final String REMAINING = "0%";

    public static final String ORACLE_SCRIPT_TRUE = "alter session set \"_oracle_script\" = true;";

    public static final String JOB_QUEUE_PROCESSES = "alter system set job_queue_processes=0 scope=memory;";
    /**
     * The literal [] marks where a pluggable database name belongs, so this text cannot be run as
     * it stands.
     */
    public static final String OPEN_PLUGGABLE_DB = "alter pluggable database [] open;";

    public static final String OPEN_PLUGGABLE_SEED = "alter pluggable database PDB$SEED open read only;";

    public static final String SHUTDOWN_IMMEDIATE = "shutdown immediate";

    public static final String STARTUP = "startup";

    public static final String STARTUP_MOUNT = "startup mount";

    public static final String ALTER_DATABASE_RO = "alter database open read only;";

    /**
     * As with OPEN_PLUGGABLE_DB, [] marks where the pfile path goes.
     */
    public static final String STARTUP_PFILE = "startup pfile = '[]'";

    /**
     * Opens a quoted literal that END_STMT closes: DESCRIBE_NONCDB + "d" + DOT_XML + END_STMT
     * gives " exec dbms_pdb.describe(pdb_descr_file => 'd.xml');".
     */
    public static final String DESCRIBE_NONCDB = " exec dbms_pdb.describe(pdb_descr_file => '";

    public static final String END_STMT = "');";

    public static final String DOT_XML = ".xml";

    public static final String DOT_SQL = ".sql";

    public static final String SEMI_COLON = ";";

    private Constants() {

    }

    /**
     * Lists the pending ERROR rows of PDB_PLUG_IN_VIOLATIONS, oldest first, with the parts joined
     * by newlines.
     */
    public static final String CHECK_PDB_PLUG_IN_VIOLATIONS =
            String.join("\n",
                    "select  con_id, type, message, status from ",
                    "PDB_PLUG_IN_VIOLATIONS ",
                    "where type = 'ERROR' and status = 'PENDING' ",
                    "order by time;");

    /**
     * The pattern is case-sensitive, so it matches only the lower-case phrase, with any whitespace
     * between the words.
     */
    public static final String WARNING_PDB = ".*pdb\\s+altered\\s+with\\s+errors.*";



    /**
     * Anchored at the line start: "ORA-00942: ..." matches, but "  ORA-00942" with leading spaces
     * does not.
     */
    public static final String REAL_ERRORS =  "^(ORA-|PLS-|Warning|SP2-)";

    public static final String WARNING_PDB_CLOSED = "^ORA-65020.*";

    public static final String OUTPUT_NONCDB = "noncdbtopdb.log";

    /**
     * Prints YES or NO from DBMS_PDB.CHECK_PLUG_COMPATIBILITY. Feedback is turned off so that the
     * word is the only output, and the closing "/" makes SQL*Plus run the block.
     */
    public static String getChkPlgStmt(String descriptorFile,String container){
        return String.join("",
                "SET feedback off SERVEROUTPUT ON\n ",
                "DECLARE \n",
                "  compatible CONSTANT VARCHAR2(3) := CASE DBMS_PDB.CHECK_PLUG_COMPATIBILITY(",
                "  pdb_descr_file => '",descriptorFile,"', pdb_name => '", container ,"') WHEN TRUE THEN 'YES' ELSE 'NO' ",
                  "END; \n",
                "BEGIN \n",
                  "DBMS_OUTPUT.PUT_LINE(compatible); \n",
                "END; \n",
                "/");
    }

    /**
     * For example, "P1" and "d.xml" give "create pluggable database P1  using 'd.xml' nocopy
     * tempfile reuse;", with two spaces before using.
     */
    public static String getCreatePDBStmt(String container, String descriptorFile) {
        return String.join("",
                 "create pluggable database ", container, "  using '", descriptorFile, "' nocopy tempfile reuse;");

    }

    /**
     * The log is spooled under path to a hard-coded noncdbtopdb.log rather than OUTPUT_NONCDB. The
     * session switches container before startup, and the script path joins oh with "/" instead of
     * File.separator.
     */
    public static String getNCDBPDBSQL(String path, String container, String oh) {
        return String.join("",
                "spool ", path, File.separator, "noncdbtopdb.log\n",
                "alter session set container=",container,";\n",
                "startup \n",  "start ",  oh, "/rdbms/admin/noncdb_to_pdb.sql\n",
                "alter pluggable database ", container, " open read write force;\n",
                "spool off\n"
                );
    }


    public static String NON_CDB_TO_PDB_SCRIPT = "noncdbtopdbsql";

    public static String CREATE_PLUGGABLE_DB_SCRIPT = "createpluggagledbsql";

    /**
     * These named booleans stand in for bare true and false at call sites, and each pair holds
     * opposite values.
     */
    public static final boolean OPEN_IN_UPGRADE_MODE = true;

    public static final boolean OPEN_IN_NORMAL_MODE = false;

    public static final boolean OPEN_PDBS = true;

    public static final boolean OPEN_ROOT_ONLY = false;

    public static final String LOCALHOST = "localhost";

    public static final String STARTTIME_NOW = "NOW";
}
