/*
 * Gathers shared constants as static fields: size multipliers and minimum sizes, platform facts
 * read once from system properties and the environment at class initialization, path fragments,
 * version strings, SQL statements and queries, status flags, resource paths and error codes.
 * Static fields initialize in textual order, and several depend on earlier ones (c_mb on c_kb, the
 * IS_ flags on OS_NAME, pfileForTZUpgPath on IS_WINDOWS and both dbs paths), so reordering them
 * can change what they hold.
 */
package oracle.upgrade.commons.context;

import java.io.File;

public final class Constants {
    // Don't let anyone instantiate this class.
    private Constants() {
    }

    /**
     * Declared long so the products below use long arithmetic: c_mb is 1024 * 1024 = 1,048,576 and
     * c_gb is 1,048,576 * 1024 = 1,073,741,824.
     */
    public static long c_kb = 1024;
    public static long c_mb = c_kb * c_kb;
    public static long c_gb = c_mb * c_kb;

    /**
     * Each is a count times c_kb: 500 * 1024 = 512,000, 400 * 1024 = 409,600 and 125 * 1024 =
     * 128,000.
     */
    public static long c_sysaux_minsz_kb = 500 * c_kb;
    public static long c_undo_minsz_kb = 400 * c_kb;
    public static long c_temp_minsz_kb = 125 * c_kb;

    public static String UPGRADE_PFILES = "upg_pfiles";

    /*************** CONSTANTS *********************/

    public static final int CPU_CORES = Runtime.getRuntime()
            .availableProcessors();

    public static final String NOT_DEFINED = "N/A";
    public static final String SEMI_COLON = ";";
    public static final String COLON = ":";
    public static final String SPACE = " ";
    public static final String SINGLE_QUOTE = "'";
    public static final String DOUBLE_QUOTE = "\"";
    /**
     * Read once from the running JVM, for example \n on Linux and \r\n on Windows;
     * MultimapLinkedList.toString ends each of its lines with it.
     */
    public static final String NEW_LINE = System
            .getProperty("line.separator");
    public static final String FILE_SEP = System.getProperty("file.separator");
    /**
     * Lower-cased so the IS_ checks below can match lower-case substrings such as windows or sunos
     * however the property is capitalized.
     */
    public static final String OS_NAME = System.getProperty("os.name")
            .toLowerCase();
    public static final String ARCHIVELOG = "ARCHIVELOG";
    /**
     * Uses the qualified name Constants.OS_NAME; moved above OS_NAME it would still compile, but
     * would read null during initialization and throw a NullPointerException.
     */
    public static final boolean IS_WINDOWS = Constants.OS_NAME
            .contains("windows");
    public static final boolean IS_SOLARIS = Constants.OS_NAME
            .contains("sunos");
    public static final boolean IS_AIX = Constants.OS_NAME.contains("aix");
    public static final boolean IS_HPUX = Constants.OS_NAME.contains("hpux");

    /**
     * Held as text with the value 8, so any numeric use needs parsing.
     */
    public static final String MAX_COMPILE_THREADS = "8";

    /**
     * Has a separator at both ends, giving /rdbms/admin/ on POSIX and \rdbms\admin\ on Windows, so
     * it fits between a directory path and a file name with no extra separators.
     */
    public static final String RDBMS_ADMIN = File.separator + "rdbms"
            + File.separator + "admin" + File.separator;
    /**
     * Built from the WINDIR environment variable when the class loads; if WINDIR is unset, getenv
     * returns null and string concatenation puts the text null in front of \System32\cmd.exe.
     */
    public static final String WINDOWS_CMD_PTH = System.getenv("WINDIR")
            + "\\System32\\cmd.exe";
    /**
     * The cmd.exe switch that runs the command string that follows and then exits.
     */
    public static final String WINDOWS_CMD_PAR = "/C";

    // select the pfile path according to the current platform
    public static final String DBS_POSIX = File.separator + "dbs";
    public static final String DBS_WINDOWS = File.separator + "database";
    /**
     * Chosen once from IS_WINDOWS: \database on Windows, /dbs everywhere else.
     */
    public final static String pfileForTZUpgPath = Constants.IS_WINDOWS ? DBS_WINDOWS
            : DBS_POSIX;

    /**
     * V11203 through V12201 have four dotted parts and V1220 has three, while V18, V19 and V20
     * have five.
     */
    public static final String V11203 = "11.2.0.3";
    public static final String V11204 = "11.2.0.4";
    public static final String V12101 = "12.1.0.1";
    public static final String V12102 = "12.1.0.2";
    public static final String V12201 = "12.2.0.1";
    public static final String V1220 = "12.2.0";
    public static final String V18 = "18.0.0.0.0";
    public static final String V19 = "19.0.0.0.0";
    public static final String V20 = "20.0.0.0.0";
    public static final String NO_VAL = "no_val";
    public static final int START_VERSION_FOR_2_DIGIT_COMPARISON = 18;

    /**
     * Windows executable suffixes, each with its leading period.
     */
    public static final String WINDOWS_EXE = ".exe";
    public static final String WINDOWS_BAT = ".bat";
    public static final String WINDOWS_CMD = ".cmd";

    public static final String PFILE_PREFIX = "upg_pfile";
    public static final String PDBSEED = "PDB$SEED";
    public static final String CDBROOT = "CDB$ROOT";
    /**
     * These statements end in a semicolon and newline, so several can be joined into one script
     * text.
     */
    public static final String OPEN_PDB_SEED = "alter session set container=PDB$SEED;\n";
    /**
     * Same statement as ORACLE_SCRIPT, but with no semicolon or newline.
     */
    public static final String ORACLE_SCRIPT_CMD = "alter session set \"_oracle_script\"=true";
    public static final String ORACLE_SCRIPT = "alter session set \"_oracle_script\"=true;\n";
    public static final String ORACLE_SCRIPT_OFF = "alter session set \"_oracle_script\"=false;\n";
    /**
     * CLOSE_PDB names no database and uses force, while CLOSE_PDB_12101 names PDB$SEED and omits
     * force.
     */
    public static final String CLOSE_PDB = "alter pluggable database close immediate force instances=all;\n";
    public static final String CLOSE_PDB_12101 = "alter pluggable database PDB$SEED close immediate instances=all;\n";
    public static final String OPEN_PDB_RW = "alter pluggable database open read write;\n";
    public static final String OPEN_PDB_RO = "alter pluggable database open read only;\n";
    public static final String OPEN_PDBSEED_RO = "alter pluggable database PDB$SEED open read only;\n";

    /**
     * The count(*) queries return one row holding a count; the size query selects the VALUE column
     * of the matching v$parameter row, and upper() on name makes that match case-independent.
     */
    public static final String RECOVERY_FILE_DEST = "select count(*) FROM V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;";
    public static final String RECOVERY_FILE_DEST_SIZE = "select VALUE bytes from v$parameter where upper(name)='DB_RECOVERY_FILE_DEST_SIZE';";
    /**
     * The LIKE pattern needs DATABASE to come before the edition words in the upper-cased banner,
     * with any text between or around them.
     */
    public static final String EE_QUERY = "SELECT count(*) FROM v$version where upper(banner) like '%DATABASE%ENTERPRISE EDITION%';";
    public static final String SE_QUERY = "SELECT count(*) FROM v$version where upper(banner) like '%DATABASE%STANDARD EDITION%';";

    public static final String CATCTL_ORA = "catctl.ora";

    public static final String SYSTEM_TBS = "SYSTEM";
    public static final String SYSAUX_TBS = "SYSAUX";

    // Flags
    public static final String YES = "YES";
    public static final String NO = "NO";
    public static final String ACTION_START = "STARTED";
    public static final String ACTION_END = "FINISHED";

    /**
     * Suffixes that start with a period; for example ERROR1000 + err gives UPG-1000.ERROR.
     */
    public static final String err = ".ERROR";
    public static final String cse = ".CAUSE";
    public static final String actn = ".ACTION";
    public static final String HASHTAG = "#";

    public static final String STARTING_ERROR_MANAGEMENT_ROUTINE = "Starting error management routine";
    public static final String FINISHING_ERROR_MANAGEMENT_ROUTINE = "Ended error management routine";
    public static final String ERROR_MANAGEMENT_ROUTINE = "Something went wrong with the error managment routine, please review the logs";

    /*************** LANGUAGE *********************/
    public static final String COMMON_LANG_TEXT = "/resources/common/lang/text";
    public static final String PREUPGRADE_LANG_TEXT = "/resources/preupgrade/lang/text";
    public static final String AUTOPREUPGRADE_LANG_TEXT = "/resources/autoupgrade/lang/text";
    public static final String ERROR_MANAGEMENT_LANG_TEXT = "/resources/common/error_mgtm/errors";
    /**
     * Names the same location as ERROR_MANAGEMENT_LANG_TEXT, but without the leading /resources/
     * part.
     */
    public static final String ERROR_LANG_TEXT = "common/error_mgtm/errors";

    /*************** ERRORS *********************/

    /* COMMON 1000 */
    public static String ERROR1000 = "UPG-1000";
    /**
     * Codes carry the UPG- prefix and are grouped in blocks of hundreds, such as 1300 to 1318 and
     * 1400 to 1419; a block can have gaps, as 1699 follows 1608.
     */
    public static String ERROR1001 = "UPG-1001";
    public static String ERROR1002 = "UPG-1002";
    public static String ERROR1100 = "UPG-1100";
    public static String ERROR1200 = "UPG-1200";
    public static String ERROR1300 = "UPG-1300";
    public static String ERROR1301 = "UPG-1301";
    public static String ERROR1302 = "UPG-1302";
    public static String ERROR1303 = "UPG-1303";
    public static String ERROR1304 = "UPG-1304";
    public static String ERROR1305 = "UPG-1305";
    public static String ERROR1306 = "UPG-1306";
    public static String ERROR1307 = "UPG-1307";
    public static String ERROR1308 = "UPG-1308";
    public static String ERROR1309 = "UPG-1309";
    public static String ERROR1310 = "UPG-1310";
    public static String ERROR1311 = "UPG-1311";
    public static String ERROR1312 = "UPG-1312";
    public static String ERROR1313 = "UPG-1313";
    public static String ERROR1314 = "UPG-1314";
    public static String ERROR1315 = "UPG-1315";
    public static String ERROR1316 = "UPG-1316";
    public static String ERROR1317 = "UPG-1317";
    public static String ERROR1318 = "UPG-1318";
    public static String ERROR1400 = "UPG-1400";
    public static String ERROR1401 = "UPG-1401";
    public static String ERROR1402 = "UPG-1402";
    public static String ERROR1403 = "UPG-1403";
    public static String ERROR1404 = "UPG-1404";
    public static String ERROR1405 = "UPG-1405";
    public static String ERROR1406 = "UPG-1406";
    public static String ERROR1407 = "UPG-1407";
    public static String ERROR1408 = "UPG-1408";
    public static String ERROR1409 = "UPG-1409";
    public static String ERROR1410 = "UPG-1410";
    public static String ERROR1411 = "UPG-1411";
    public static String ERROR1412 = "UPG-1412";
    public static String ERROR1413 = "UPG-1413";
    public static String ERROR1414 = "UPG-1414";
    public static String ERROR1415 = "UPG-1415";
    public static String ERROR1416 = "UPG-1416";
    public static String ERROR1417 = "UPG-1417";
    public static String ERROR1418 = "UPG-1418";
    public static String ERROR1419 = "UPG-1419";
    /**
     * The 1500 block runs from 1500 to 1516 with no gaps.
     */
    public static String ERROR1500 = "UPG-1500";
    public static String ERROR1501 = "UPG-1501";
    public static String ERROR1502 = "UPG-1502";
    public static String ERROR1503 = "UPG-1503";
    public static String ERROR1504 = "UPG-1504";
    public static String ERROR1505 = "UPG-1505";
    public static String ERROR1506 = "UPG-1506";
    public static String ERROR1507 = "UPG-1507";
    public static String ERROR1508 = "UPG-1508";
    public static String ERROR1509 = "UPG-1509";
    public static String ERROR1510 = "UPG-1510";
    public static String ERROR1511 = "UPG-1511";
    public static String ERROR1512 = "UPG-1512";
    public static String ERROR1513 = "UPG-1513";
    public static String ERROR1514 = "UPG-1514";
    public static String ERROR1515 = "UPG-1515";
    public static String ERROR1516 = "UPG-1516";
    public static String ERROR1600 = "UPG-1600";
    public static String ERROR1601 = "UPG-1601";
    public static String ERROR1602 = "UPG-1602";
    public static String ERROR1603 = "UPG-1603";
    public static String ERROR1604 = "UPG-1604";
    public static String ERROR1605 = "UPG-1605";
    public static String ERROR1606 = "UPG-1606";
    public static String ERROR1607 = "UPG-1607";
    public static String ERROR1608 = "UPG-1608";
    public static String ERROR1699 = "UPG-1699";
    public static String ERROR1700 = "UPG-1700";
    public static String ERROR1701 = "UPG-1701";
    public static String ERROR1702 = "UPG-1702";
    public static String ERROR1703 = "UPG-1703";
    public static String ERROR1704 = "UPG-1704";
    public static String ERROR1705 = "UPG-1705";
    public static String ERROR1706 = "UPG-1706";
    public static String ERROR1707 = "UPG-1707";
    public static String ERROR1708 = "UPG-1708";
    public static String ERROR1709 = "UPG-1709";
    /**
     * 1800 is alone in its block, and the 1900 block holds only 1900 and 1901.
     */
    public static String ERROR1800 = "UPG-1800";
    public static String ERROR1900 = "UPG-1900";
    public static String ERROR1901 = "UPG-1901";
    public static String ERROR2000 = "UPG-2000";
    public static String ERROR2001 = "UPG-2001";
    public static String ERROR2002 = "UPG-2002";
    public static String ERROR2003 = "UPG-2003";
    /**
     * 3000 to 3005 form the last block with the UPG- prefix.
     */
    public static String ERROR3000 = "UPG-3000";
    public static String ERROR3001 = "UPG-3001";
    public static String ERROR3002 = "UPG-3002";
    public static String ERROR3003 = "UPG-3003";
    public static String ERROR3004 = "UPG-3004";
    public static String ERROR3005 = "UPG-3005";

    /* COMMONS 4000 */
    public static String ERROR4000 = "CON-4000";
    /**
     * The 4000 block switches to the CON- prefix and holds CON-4000 and CON-4001.
     */
    public static String ERROR4001 = "CON-4001";
    /*************** END OF ERRORS *********************/

}
