package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "checkowner2",
    fixable = true,
    lastModified = "08/22/18")
public class repcat_setup extends Check {

  public repcat_setup(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "12.2.0.1";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.WARNING;
  }

  /*
   * Fails when replication sites are configured; a missing dictionary view
   * (ORA-00942) counts as success.
   */
  @Override
  public Action checkCode(String oh, String conName) {
 
    // Every query runs through EXECUTE IMMEDIATE, so the block still compiles where dba_repsites
    // or dba_repobject does not exist. A missing view then shows up only at run time as ORA-00942,
    // which the final handler catches. Any other error is also caught by WHEN OTHERS, but no line
    // is printed for it. Once sites are found, the IF/ELSIF pairs make a master definition outrank
    // a plain master site, and a materialized view master outrank a materialized view site, so at
    // most two paragraphs go into detail. For example, with three sites where this database is the
    // master definition site, detail gets the master-definition text and FAILURE is printed.
    String checkCode = engine.assemble(
            "DECLARE",
            "  repcat_setup NUMBER; ",
            "  master_site number;",
            "  masterdef number;",
            "  mv_site number;",
            "  mv_master number;",
            "  detail varchar2(1000) := '';",
            "  ch_crlf   varchar2(10):='CRLF';",
            "BEGIN",
            "  repcat_setup := 0;",
            "   ",
            "  EXECUTE IMMEDIATE 'select count(*) from dba_repsites'",
            "      INTO repcat_setup;",
            "  ",
            "  IF repcat_setup = 0",
            "  THEN",
            "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "     RETURN;",
            "  ELSE",
            "     master_site := 0;",
            "     masterdef := 0;",
            "     mv_site := 0;",
            "     mv_master := 0;",
            "  ",
            "     EXECUTE IMMEDIATE 'select count(*) from dba_repsites where dblink = ora_database_name and master = ''Y'' '",
            "         INTO master_site;",
            "   ",
            "     EXECUTE IMMEDIATE 'select count(*) from dba_repsites where dblink = ora_database_name and masterdef = ''Y'' '",
            "         INTO masterdef;",
            "   ",
            "     EXECUTE IMMEDIATE  'select count(*) from dba_repobject where type = ''MATERIALIZED VIEW'' '",
            "         INTO mv_site;",
            "   ",
            "     EXECUTE IMMEDIATE 'select count(*) from dba_repsites where dblink = ora_database_name and snapmaster = ''Y'' '",
            "         INTO mv_master;",
            "  ",
            "     IF masterdef > 0 THEN",
            "         detail := detail ||",
            "           '     o Master definition found.'||ch_crlf||",
            "           '       it is advised to remove all Master sites first.'||ch_crlf||",
            "           '       for more information look at section 7-31 of the '||ch_crlf||",
            "           '       Oracle Database Advanced Replication Management API Reference.';",
            "   ",
            "     ELSIF master_site > 0 THEN",
            "         detail := detail ||",
            "           '     o Master site found.'||ch_crlf||",
            "           '       Steps to remove a Master site can be found' ||ch_crlf||",
            "           '       at section 7-31 of the Oracle Database Advanced Replication'",
            "                   ||ch_crlf||",
            "           '       Management API Reference.';",
            "     END IF;",
            "   ",
            "     IF mv_master > 0 THEN",
            "         detail := detail ||",
            "           '     o Materialized View Master found.'",
            "                 ||ch_crlf||",
            "           '       It is advised to remove all Materialized View sites first.'",
            "                 ||ch_crlf||",
            "           '       for more information look at sections 8-1 to 8-10 of the'",
            "                 ||ch_crlf||",
            "           '       Oracle Database Advanced Replication Management API Reference.';",
            "   ",
            "     ELSIF mv_site > 0 THEN",
            "         detail := detail ||",
            "             '   o Materialized View site found.'",
            "                   ||ch_crlf||",
            "             '     Steps to remove a MV site can be found'",
            "                   ||ch_crlf||",
            "             '     at section 8-8 of the Oracle Database Advanced Replication'",
            "                   ||ch_crlf||",
            "             '     Management API Reference.';",
            "     END IF;",
            "    ",
            "     DBMS_OUTPUT.PUT_LINE('FAILURE');",
            "     RETURN;",
            "  END IF; ",
            "  ",
            "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  ",
            " EXCEPTION WHEN OTHERS THEN  ",
            "   IF sqlcode = -942 THEN",
            "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "   END IF;",
            "END;",
            "/");

    // The block is returned as text; nothing runs against the database here.
    return Action.newPlSqlAction(checkCode);
  }
}
