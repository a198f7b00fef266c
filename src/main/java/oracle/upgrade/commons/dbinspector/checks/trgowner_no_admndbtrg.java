/*
 * Builds two PL/SQL blocks that the engine runs. The check counts triggers whose base object type
 * is DATABASE and whose owner is not a grantee of ADMINISTER DATABASE TRIGGER in DBA_SYS_PRIVS.
 * The fixup grants that privilege to each such owner. Both blocks print SUCCESS or FAILURE and
 * share the same owner filter, so an owner granted the privilege by the fixup drops out of the
 * check's count.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * It looks for database triggers ON DATABASE owned by a user
 * without the ADMINISTER DATABASE TRIGGER privilege.
 * 
 * This is a recommended task; a fixup granting the privilege to the
 * trigger owners is provided.
 */
@CheckInfo(
    contact = "RBROWN"
  , fixable = false
  , lastModified = "04/04/18"
)
public class trgowner_no_admndbtrg extends Check
{
  public trgowner_no_admndbtrg(ChecksEngine engine)
  {
    super(engine);
    
    PDBCompatible = true;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.RECOMMEND;
  }
  
  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    // The filter only matches owners who are direct grantees. A privilege held through a role
    // lists the role as grantee, so such owners are still counted. Errors from EXECUTE IMMEDIATE
    // are not caught here and end the block.
    String checkCode = 
        engine.assemble("DECLARE",
                "    TRG_EXISTS     NUMBER := 0;",
                "    TRGADM_QUERY   VARCHAR2(300) :='';",
                 "BEGIN",
                "    TRGADM_QUERY:= 'SELECT COUNT(OWNER) TRG_EXISTS FROM DBA_TRIGGERS ",
                "                    WHERE TRIM(BASE_OBJECT_TYPE)=''DATABASE'' AND ",
                "                    OWNER NOT IN (SELECT GRANTEE FROM DBA_SYS_PRIVS ",
                "                    WHERE PRIVILEGE=''ADMINISTER DATABASE TRIGGER'')';",
                    
                 "    EXECUTE IMMEDIATE TRGADM_QUERY INTO TRG_EXISTS; ",
                 "    IF TRG_EXISTS = 0 THEN",
                 "       DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                 "    ELSE",
                 "       DBMS_OUTPUT.PUT_LINE('FAILURE');",
                 "    END IF;",
                 "END;",
            "/"
            );
    return Action.newPlSqlAction(checkCode);
  }
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception
  {
    // Each GRANT runs in its own inner block, so a failure for one owner adds to error_cnt and the
    // loop goes on with the rest. Any failure prints FAILURE. With no matching owners the loop
    // does nothing and SUCCESS is printed.
    String fixCode = 
        engine.assemble("DECLARE",
                "    error_cnt NUMBER :=0;", 
                "    CURSOR c_grant IS",
                "        SELECT distinct OWNER as grant_to_owner",
                "        FROM SYS.DBA_TRIGGERS",
                "        WHERE TRIM(BASE_OBJECT_TYPE)='DATABASE'",
                "          AND OWNER NOT IN  (SELECT GRANTEE FROM DBA_SYS_PRIVS WHERE PRIVILEGE='ADMINISTER DATABASE TRIGGER');",
                "BEGIN",
                "    FOR owng IN c_grant LOOP",
                " \tBEGIN",
                " \t  EXECUTE IMMEDIATE 'GRANT ADMINISTER DATABASE TRIGGER TO '|| owng.grant_to_owner;",
                " \t  EXCEPTION WHEN OTHERS THEN",
                " \t\terror_cnt:= error_cnt + 1;",
                " \tEND;",
                "    END LOOP;",
                "",
                "    IF (error_cnt=0) THEN",
                "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    ELSE",
                "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "    END IF;",
                " END trgowner_no_admndbtrg_fixup;",
        "/"
        );
    return Action.newPlSqlAction(fixCode);
  }
}
