/*
 * Warns when the database holds invalid objects and offers recompilation as the fix. checkCode
 * returns a PL/SQL block that first tests whether at least one invalid object exists, with extra
 * exclusions for in-place upgrades. It then counts every object whose status is not VALID and,
 * when the test found one, prints that count after the '#'. fixUpCode returns a script that runs
 * utlprp.sql from the Oracle home. In a non-CDB or in CDB$ROOT it first raises job_queue_processes
 * in memory.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "bdeveloper",
        fixable = true,
        lastModified = "1/16/2019"
)
public class invalid_objects_exist extends Check {

    /**
     * Configured as a fixable PRECHECKS check at WARNING severity, with both version bounds
     * "NONE".
     */
    public invalid_objects_exist(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        this.fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Both existence queries skip names starting with BIN$. The in-place one also skips
     * V_$ROLLNAME and every object in the dependency tree of the listed views and packages. In its
     * START WITH, AND binds tighter than OR, so the start rows are (a listed referenced_name with
     * type VIEW or PACKAGE) OR name V_$ROLLNAME. PRIOR name = referenced_name then climbs, level
     * by level, to objects that depend on each row's dependent object.
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // Any row from either existence query sets invalid_objs to TRUE, ROWNUM <= 1 stops at the
        // first match, and NO_DATA_FOUND leaves it FALSE. Only this test decides SUCCESS; the
        // printed number is an unfiltered count of all non-VALID objects, so it can include BIN$
        // or excluded objects. When those are the only invalid ones, the block still prints
        // SUCCESS.
        String checkCode = engine.assemble(
                "DECLARE",
                "  t_null              CHAR(1);",
                "  invalid_objs        BOOLEAN := FALSE;",
                "  t_invalid_objs      NUMBER;",
                "BEGIN",
                "  --",
                "  -- Check for INVALID objects",
                "  -- For 'inplace' upgrades check for invalid objects that can be excluded",
                "  -- as they may have changed between releases and don't need to be reported.",
                "  --",
                "  -- For all other types of upgrades, use the simple query below to",
                "  -- eliminate running the intricate queries except when they are needed.",
                "  --",
                "  BEGIN",
                "    IF NOT DB_INPLACE_UPGRADE  THEN",
                "      EXECUTE IMMEDIATE 'SELECT NULL FROM sys.dba_objects",
                "          WHERE status = ''INVALID'' AND object_name NOT LIKE ''BIN$%'' AND",
                "             rownum <=1'",
                "      INTO t_null;",
                "      -- For patch release - update the objects in the query below",
                "    ELSE",
                "      -- V_$ROLLNAME special cased because of references  to x$ tables",
                "      EXECUTE IMMEDIATE 'SELECT NULL FROM SYS.DBA_OBJECTS",
                "           WHERE status = ''INVALID'' AND object_name NOT LIKE ''BIN$%'' AND",
                "              rownum <=1 AND",
                "              object_name NOT IN",
                "                 (SELECT name FROM SYS.dba_dependencies",
                "                    START WITH referenced_name IN (",
                "                         ''V$LOGMNR_SESSION'', ''V$ACTIVE_SESSION_HISTORY'',",
                "                         ''V$BUFFERED_SUBSCRIBERS'',  ''GV$FLASH_RECOVERY_AREA_USAGE'',",
                "                         ''GV$ACTIVE_SESSION_HISTORY'', ''GV$BUFFERED_SUBSCRIBERS'',",
                "                         ''V$RSRC_PLAN'', ''V$SUBSCR_REGISTRATION_STATS'',",
                "                         ''GV$STREAMS_APPLY_READER'',''GV$ARCHIVE_DEST'',",
                "                         ''GV$LOCK'',''DBMS_STATS_INTERNAL'',''V$STREAMS_MESSAGE_TRACKING'',",
                "                         ''GV$SQL_SHARED_CURSOR'',''V$RMAN_COMPRESSION_ALGORITHM'',",
                "                         ''V$RSRC_CONS_GROUP_HISTORY'',''V$PERSISTENT_SUBSCRIBERS'',''V$RMAN_STATUS'',",
                "                         ''GV$RSRC_CONSUMER_GROUP'',''V$ARCHIVE_DEST'',''GV$RSRCMGRMETRIC'',",
                "                         ''GV$RSRCMGRMETRIC_HISTORY'',''V$PERSISTENT_QUEUES'',''GV$CPOOL_CONN_INFO'',",
                "                         ''GV$RMAN_COMPRESSION_ALGORITHM'',''DBA_BLOCKERS'',''V$STREAMS_TRANSACTION'',",
                "                         ''V$STREAMS_APPLY_READER'',''GV$SGA_DYNAMIC_FREE_MEMORY'',''GV$BUFFERED_QUEUES'',",
                "                         ''GV$RSRC_PLAN_HISTORY'',''GV$ENCRYPTED_TABLESPACES'',''V$ENCRYPTED_TABLESPACES'',",
                "                         ''GV$RSRC_CONS_GROUP_HISTORY'',''GV$RSRC_PLAN'',",
                "                         ''GV$RSRC_SESSION_INFO'',''V$RSRCMGRMETRIC'',''V$STREAMS_CAPTURE'',",
                "                         ''V$RSRCMGRMETRIC_HISTORY'',''GV$STREAMS_TRANSACTION'',''DBMS_LOGREP_UTIL'',",
                "                         ''V$RSRC_SESSION_INFO'',''GV$STREAMS_CAPTURE'',''V$RSRC_PLAN_HISTORY'',",
                "                         ''GV$FLASHBACK_DATABASE_LOGFILE'',''V$BUFFERED_QUEUES'',",
                "                         ''GV$PERSISTENT_SUBSCRIBERS'',''GV$FILESTAT'',''GV$STREAMS_MESSAGE_TRACKING'',",
                "                         ''V$RSRC_CONSUMER_GROUP'',''V$CPOOL_CONN_INFO'',''DBA_DML_LOCKS'',",
                "                         ''V$FLASHBACK_DATABASE_LOGFILE'',''GV$HM_RECOMMENDATION'',",
                "                         ''V$SQL_SHARED_CURSOR'',''GV$PERSISTENT_QUEUES'',''GV$FILE_HISTOGRAM'',",
                "                         ''DBA_WAITERS'',''GV$SUBSCR_REGISTRATION_STATS'')",
                "                                AND referenced_type in (''VIEW'',''PACKAGE'') OR",
                "                          name = ''V_$ROLLNAME''",
                "                             CONNECT BY",
                "                               PRIOR name = referenced_name and",
                "                               PRIOR type = referenced_type)'",
                "      INTO t_null;",
                "    END IF;",
                "    invalid_objs := TRUE;",
                "    EXCEPTION",
                "      WHEN NO_DATA_FOUND THEN NULL;",
                "  END;",
                "  ",
                "  -- look for invalid objects",
                "  EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_objects ",
                "  WHERE status !=''VALID'' ' INTO t_invalid_objs;",
                "  ",
                "  --",
                "  -- Now get back to reporting the issue if we need to.",
                "  --",
                "  IF invalid_objs = FALSE THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS#'||t_invalid_objs);",
                "  END IF;",
                "END;",
                "/");



        // The block prints SUCCESS or DB_VERSION_4_DOTS# followed by the count, e.g.
        // DB_VERSION_4_DOTS#12 for twelve non-VALID objects.
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * The run flag is not read; the same script is returned either way.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {

        int job_queue_processes = 0;
        // Job slots are twice the core count below four cores and 8 from four cores up: 2 cores
        // give 4, 3 give 6, 16 give 8.
        if (Constants.CPU_CORES < 4) {
            job_queue_processes = Constants.CPU_CORES*2;
        }else{
            job_queue_processes = 8;
        }
        String utlprp = "";
        // In a CDB, only CDB$ROOT (compared case-insensitively) gets the ALTER SYSTEM and other
        // containers just run utlprp.sql; a non-CDB always gets both.
        if (engine.getUpgradeConfig().isCdb()){
            if(conName.equalsIgnoreCase("CDB$ROOT")){
                // scope=memory changes only the running instance. The statement sits on its own
                // line before the @ script so it runs first. In SQL*Plus, ? stands for the Oracle
                // home, and File.separator is taken from the machine running this Java code.
                utlprp="alter system set job_queue_processes=" + job_queue_processes +
                        " scope=memory;\n@?" + File.separator +"rdbms" + File.separator + "admin" +
                        File.separator + "utlprp.sql " + "8";
            }
            else{
                // The same utlprp.sql call with argument 8 as in the other branches, without the
                // job_queue_processes change.
                utlprp="@?" + File.separator +"rdbms" + File.separator + "admin" + File.separator +
                        "utlprp.sql " + "8";
            }

        }
        else{
            utlprp="alter system set job_queue_processes=" + job_queue_processes +
                    " scope=memory;\n@?" + File.separator +"rdbms" + File.separator + "admin" +
                    File.separator + "utlprp.sql " + "8";
        }

        // The script is SQL*Plus text with an @ call, yet it is returned through the same PL/SQL
        // action wrapper as the check.
        return Action.newPlSqlAction(utlprp);
    }
}
