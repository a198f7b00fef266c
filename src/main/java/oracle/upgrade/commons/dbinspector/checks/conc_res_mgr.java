/*
 * Checks, before upgrade, whether concurrent optimizer statistics are switched on while no
 * Resource Manager plan is set, and supplies a fix that switches them off. checkCode builds one
 * anonymous PL/SQL block that reads the CONCURRENT preference and the resource_manager_plan
 * parameter. It prints either SUCCESS or the current preference joined by '#' to the command that
 * would disable it. fixUpCode runs that same disabling call, choosing FALSE or OFF by the same
 * '11.2' comparison, so the fix matches the command the check reports.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "DEVA",
    fixable = false,
    lastModified = "05/13/17"
  )
public class conc_res_mgr extends Check {
  public conc_res_mgr(ChecksEngine engine) {
    super(engine);
    PDBCompatible           = true;
    fixable                 = true;
    minIncVersion           = "NONE";
    maxExcVersion           = "NONE";
    introducedInRelease     = "12.2";
    stage                   = Stage.PRECHECKS;
    severity                = Severity.WARNING;
  }

  /**
   * The block returns early with SUCCESS when the preference is OFF or FALSE; a NULL preference
   * also lands in that ELSE branch, because NOT IN on NULL is not true. Example: CONCURRENT =
   * 'MANUAL' with resource_manager_plan unset gives nvl(...) = 'DISABLED', so Resource Manager
   * counts as off. Outside the 11.2 branch the output is then
   * MANUAL#DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT','OFF'). If either query finds no row, the
   * outer NO_DATA_FOUND handler prints a message instead of SUCCESS; any other error is re-raised.
   */
  public Action checkCode(String oh, String conName)  {
    String checkCode = engine.assemble(
      "DECLARE",
      "    v_is_conc_on_boolean boolean := FALSE;",
      "    v_is_res_man_on_boolean boolean := FALSE;",
      "    v_conc_on_text varchar2(20);",
      "    v_res_man_on_text V$PARAMETER.VALUE%TYPE;",
      "    disable_conc_stats_text varchar2(75);",
      "    ",
      "BEGIN",
      "    --",
      "    -- is concurrent preference set to on?",
      "    -- ",
      "    BEGIN",
      "        EXECUTE IMMEDIATE",
      "         'SELECT DBMS_STATS.GET_PREFS(''CONCURRENT'') FROM DUAL'",
      "         INTO v_conc_on_text;", 
      "        ", 
      "        -- ",
      "        -- In 11.2 concurrent statistics preference had only two values, TRUE and FALSE.", 
      "        -- Starting 12.1 It can have four values: MANUAL, AUTOMATIC, ALL and OFF.",
      "        -- FALSE or OFF mean that the concurrent preference is disabled",
      "        IF (v_conc_on_text not in ('OFF', 'FALSE' )) THEN  -- If it is disabled.",
      "            v_is_conc_on_boolean := TRUE;",
      "        ELSE",
      "            DBMS_OUTPUT.PUT_LINE('SUCCESS');  -- CONCURRENT STATS ARE DISABLED so we do not need to check anything further.",
      "            RETURN;",
      "        END IF;", 
      "        ", 
      "    -- The query should return any value (FALSE OR OFF) if not it means ", 
      "    -- something happened at db level. Raise an exception.   ",
      "    END;",
      "    --",
      "    -- is Resourcer manager on?",
      "    --",
      "    BEGIN",
      "        EXECUTE IMMEDIATE",
      "         'select nvl(value, ''DISABLED'') from v$parameter where name = ''resource_manager_plan'''",
      "         INTO v_res_man_on_text;", 
      "         ", 
      "        IF (v_res_man_on_text != 'DISABLED') THEN",
      "            v_is_res_man_on_boolean := TRUE;",
      "        END IF;        ",
      "    -- IF Resource manager is disabled the query will return no values. ",
      "    -- If there is any other error then raise an exception.", 
      "    END;", 
      "    ", 
      "    IF ('DB_VERSION_1_DOT' = '11.2') THEN",
      "        disable_conc_stats_text := 'DBMS_STATS.SET_GLOBAL_PREFS(''CONCURRENT'',''FALSE'')';",
      "    ELSE",
      "        disable_conc_stats_text := 'DBMS_STATS.SET_GLOBAL_PREFS(''CONCURRENT'',''OFF'')';",
      "    END IF;    ", 
      "    ",
      "    --",
      "    -- check if the concurrent statistics preferences is on",
      "    -- and if Resource Manager is enabled", 
      "    -- The validation that will trigger the c_failure condition is:", 
      "    -- is_conc_pref is TRUE and is_res_man is FALSE", 
      "    --",
      "    IF (v_is_conc_on_boolean AND NOT v_is_res_man_on_boolean) THEN",
      "        DBMS_OUTPUT.PUT_LINE(v_conc_on_text||'#'||disable_conc_stats_text);",
      "    ELSE",
      "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "    END IF;",
      " ",
      "EXCEPTION WHEN NO_DATA_FOUND THEN",
      "        DBMS_OUTPUT.PUT_LINE('Could not determine the status of Concurrent statistics or Resource manager.');",
      "    WHEN OTHERS THEN",
      "        RAISE; ",
      "END;",
      "/"
    );
    
    return Action.newPlSqlAction(checkCode);
  }

  /**
   * Sets the global CONCURRENT preference through SYS.DBMS_STATS, using 'FALSE' when the left
   * operand equals '11.2' and 'OFF' otherwise, the same values the check puts in its reported
   * command; errors are re-raised to whatever runs the block.
   */
  public Action fixUpCode(String oh, String conName, boolean run) {
    String checkCode = engine.assemble(
      "DECLARE",
      "BEGIN",
      "  IF ('DB_VERSION_1_DOT' = '11.2') THEN",
      "    SYS.DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT','FALSE');",
      "  ELSE",
      "    SYS.DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT','OFF');",
      "  END IF;",
      "EXCEPTION WHEN OTHERS THEN ",
      "    RAISE;",
      "END;",
      "/"
    );

    return Action.newPlSqlAction(checkCode);
  }
}
