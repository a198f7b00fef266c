/*
 * Recommends gathering dictionary statistics when none were gathered recently, and supplies a
 * fix-up block that gathers them. The checkCode PL/SQL prints SUCCESS or a document reference.
 * fixUpCode returns the same gathering block whatever oh, conName or run hold.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "BJONES", fixable = true, lastModified = "05/14/17")
public class dictionary_stats extends Check {

  public dictionary_stats(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.RECOMMEND;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    String checkCode = engine.assemble(
      "DECLARE",
      "dictionary_stats_recent  NUMBER := 0;",
      "doc_name                 VARCHAR2(80) := '';  -- holds the name of the doc that",
      "                                              -- points to the section on",
      "                                              -- managing optimizer statistics",
      "BEGIN",
      "  select COUNT(operation) into dictionary_stats_recent",
      "  from DBA_OPTSTAT_OPERATIONS ",
      "  where operation ='gather_dictionary_stats' ",
      "  and start_time > systimestamp -  INTERVAL '8'  DAY;",
      "  -- If recent enough we are good",
      "  IF (dictionary_stats_recent != 0) THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    doc_name := 'DB_VERSION_3_DOTS';",
      "    IF ('DB_VERSION_1_DOT' = '11.2') THEN",
      "      doc_name := doc_name || ' Oracle Database Performance Tuning Guide';",
      "    ELSIF ('DB_VERSION_1_DOT' = '12.1' OR 'DB_VERSION_3_DOTS' = '12.2.0.1') THEN",
      "      doc_name := doc_name || ' Oracle Database SQL Tuning Guide';",
      "    ELSE",
      "      doc_name := doc_name || ' Oracle Database Upgrade Guide';",
      "    END IF;",
      "    DBMS_OUTPUT.PUT_LINE(doc_name);",
      "  END IF;",
      "END;", "/");

    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
    // Gathers statistics on the SYS index I_OBJ# first, then on the whole SYS and SYSTEM schemas.
    String checkCode = engine.assemble(
       "DECLARE",
       "BEGIN",
       "   SYS.DBMS_STATS.GATHER_INDEX_STATS('SYS', 'I_OBJ#');",
       "   SYS.DBMS_STATS.GATHER_SCHEMA_STATS('SYS');",
       "   SYS.DBMS_STATS.GATHER_SCHEMA_STATS('SYSTEM');",
       "END;",
       "/");

    return Action.newPlSqlAction(checkCode);
  }
}
