/*
 * Pre-upgrade check, with a fix-up, for user tables that have a column whose data is flagged as
 * not yet upgraded and that depend, directly or through a chain of dependencies, on a type owned
 * by an Oracle-maintained schema. Both methods only build PL/SQL text through engine.assemble and
 * wrap it with Action.newPlSqlAction, so running it and reading its DBMS_OUTPUT lines is left to
 * the caller. checkCode reports whether at least one such table exists. fixUpCode runs the same
 * selection as a cursor, upgrades each table with ALTER TABLE ... UPGRADE INCLUDING DATA and
 * collects the failures in one buffer capped at 4000 characters.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The fixable attribute agrees with the fixable field set in the constructor, and the class
 * supplies fixUpCode to go with it.
 */
@CheckInfo(
		fixable = true, 
		contact = "jdoe",
		lastModified = "02/20/19")
public class invalid_usr_tabledata extends Check {

	/**
	 * Fills the metadata fields inherited from Check: usable in a PDB, fixable, run in the
	 * PRECHECKS stage and reported at ERROR severity, with both version bounds left at the NONE
	 * marker.
	 */
	public invalid_usr_tabledata(ChecksEngine engine) {
		super(engine);
		this.PDBCompatible = true;
		this.fixable = true;
		this.minIncVersion = "NONE";
		this.maxExcVersion = "NONE";
		this.stage = Stage.PRECHECKS;
		this.severity = Severity.ERROR;
	}

	/**
	 * The query's own comment reads the 256 bit of coltype$.flags as DATA_UPGRADED = NO. The col$
	 * join on col# and intcol# ties each flagged column back to its table in obj$.
	 */
	@Override
	public Action checkCode(String oh, String conName) {

		// The owner filter unions three sources: SERVER-namespace schemas in registry$ and
		// registry$schemas, plus type# 1 users whose spare1 has bit 256 set. DEPOBJ keeps only
		// dependency rows whose dependent object has type# 2 or 13. START WITH seeds the walk at
		// rows whose parent is a type# 13 object owned by one of those schemas. CONNECT BY then
		// follows each dependent on to its own dependents, and NOCYCLE ends loops in the
		// dependency graph.
		String checkCode = engine.assemble(
			"DECLARE",
			"  t_null  NUMBER;",
			"BEGIN",
			"  --",
			"  -- Include only tables dependent on Oracle-Maintained types",
			"  -- by looking through dependency$ for types owned by schemas in",
			"  -- registry$ or user$ (12.1) Oracle-Maintained flag.",
			" BEGIN",
			"  WITH DEPOBJ AS" ,
			"        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO" ,
			"        WHERE DO.OBJ# = D.D_OBJ#" ,
			"        AND DO.TYPE# IN (2,13)" ,
			"        )",
			"  SELECT NULL into t_null",
			"  FROM SYS.OBJ$ o, SYS.COL$ c, SYS.COLTYPE$ t",
			"  WHERE BITAND(t.FLAGS, 256) = 256 -- DATA_UPGRADED = NO"  ,
			"    AND o.OBJ# = t.OBJ# AND c.OBJ# = t.OBJ# ",
			"    AND c.COL# = t.COL# AND t.INTCOL# = c.INTCOL#",          
			"    AND o.type# = 2 AND o.owner# NOT IN  -- Not an Oracle-Supplied user",
			"       (SELECT schema# FROM sys.registry$ WHERE namespace = 'SERVER'",
			"        UNION",
			"        SELECT schema# FROM sys.registry$schemas WHERE namespace = 'SERVER'",
			"        UNION",
			"        SELECT user# FROM user$ WHERE type#=1 AND bitand(spare1,256)=256)",
			"    AND o.obj# IN  --A dependent of an Oracle-maintained type",
			"        (SELECT d.obj# from DEPOBJ d",
			"         START WITH d.p_obj# IN ",
			"          (SELECT obj# from sys.obj$",
			"           WHERE type#=13 AND owner# IN",
			"             (SELECT schema# FROM sys.registry$ WHERE namespace = 'SERVER'",
			"              UNION",
			"              SELECT schema# FROM sys.registry$schemas WHERE namespace = 'SERVER'",
			"              UNION",
			"              SELECT user# FROM user$ WHERE type#=1 AND bitand(spare1,256)=256))",
			"        CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#)",
			"    AND ROWNUM <=1;",
			"    -- A row found, so the check fails",
			"    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
			" EXCEPTION  -- No user tables dependent on Oracle-Maintained types need upgrading",
			"    WHEN NO_DATA_FOUND THEN ", 
			"        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
			" END;",
			"END;",
			"/");

		// The block prints SUCCESS only when SELECT INTO raises NO_DATA_FOUND. ROWNUM <= 1 caps
		// the query at one row, so several matching tables still take the marker branch and never
		// raise TOO_MANY_ROWS, which no handler catches.
		return Action.newPlSqlAction(checkCode);
	}

    /**
     * The cursor repeats checkCode's selection but selects DISTINCT owner and name, because the
     * col$ and coltype$ join returns one row per flagged column and each table should be altered
     * once. Owner and name are quoted with dbms_assert.enquote_name, whose FALSE argument keeps
     * their case as stored, before going into the dynamic ALTER TABLE text. Each ALTER runs in its
     * own block whose WHEN OTHERS handler keeps SQLERRM and SQLCODE, so a failing table does not
     * stop the loop. t_error covers only the current table and is reset once logged, while
     * t_took_error stays set for the whole run.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {

            // Assigning '' leaves result_txt NULL, hence the IS NOT NULL test before adding a
            // separator and the NVL around length. An error entry is appended while the total
            // stays at or below 4000. Otherwise a Too Many Tables notice is appended in its place,
            // after first cutting result_txt to t_len minus the notice's length if the notice
            // alone would not fit. The loop then exits and later tables are not altered. Example:
            // with t_len 3990 and a 90-character notice, 3900 characters are kept and the total is
            // 3990 again.
            return Action.newPlSqlAction(engine.assemble(
                                "DECLARE",
                                "  t_full_name  VARCHAR2(4000);",
                                "  t_sqltxt     VARCHAR2(4000);",
                                "  result_txt   VARCHAR2(4000);",
                                "  t_new_err    VARCHAR2(4000);",
                                "  pSqlcode     NUMBER;",
                                "  t_error      BOOLEAN := FALSE;",
                                "  t_took_error BOOLEAN := FALSE;",
                                "  t_sqlcode    NUMBER;  -- The last sql error we took",
                                "  t_len        NUMBER;",
                                "  C_STR_MAX    NUMBER:=4000;",
                                "  CURSOR t_tabs IS",
                                "     WITH DEPOBJ AS",
                                "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
                                "        WHERE DO.OBJ# = D.D_OBJ#",
                                "        AND DO.TYPE# IN (2,13)",
                                "        )",
                                "     SELECT DISTINCT u.name owner, o.name name",
                                "     FROM sys.obj$ o, sys.user$ u, sys.col$ c, sys.coltype$ t",
                                "     WHERE bitand(t.flags,256) = 256 -- DATA_UPGRADED = 'NO'",
                                "       AND t.intcol# = c.intcol# AND t.col# = c.col#",
                                "       AND t.obj# = c.obj# AND  c.obj# = o.obj#",
                                "       AND o.owner# = u.user# AND o.type# = 2",
                                "       AND o.owner# NOT IN  -- Not an Oracle-Supplied user",
                                "             (SELECT schema# FROM sys.registry$ WHERE namespace = 'SERVER'",
                                "              UNION",
                                "              SELECT schema# FROM sys.registry$schemas WHERE namespace = 'SERVER'",
                                "              UNION",
                                "              SELECT user# FROM sys.user$ WHERE type#=1 AND bitand(spare1,256)=256)",
                                "       AND  o.obj# IN  -- A dependent of an Oracle-mainted type",
                                "           (SELECT d.obj#",
                                "            FROM DEPOBJ d",
                                "            START WITH d.p_obj# IN",
                                "                (SELECT obj# from sys.obj$",
                                "                 WHERE type#=13 AND owner# IN",
                                "                   (SELECT schema# FROM sys.registry$",
                                "                    WHERE namespace = 'SERVER'",
                                "                    UNION",
                                "                    SELECT schema# FROM sys.registry$schemas",
                                "                    WHERE namespace = 'SERVER'",
                                "                    UNION",
                                "                    SELECT user# FROM sys.user$",
                                "                    WHERE type#=1 AND bitand(spare1,256)=256))",
                                "              CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#);",
                                "BEGIN",
                                "  result_txt := '';",
                                " ",
                                "  FOR tab IN t_tabs LOOP",
                                "    --",
                                "    -- Put quotes around the schema and table name",
                                "    --",
                                "    t_full_name :=  dbms_assert.enquote_name(tab.owner, FALSE) || '.' ||",
                                "                    dbms_assert.enquote_name(tab.name,FALSE);",
                                "    BEGIN",
                                "      EXECUTE IMMEDIATE 'ALTER TABLE ' || t_full_name",
                                "                || ' UPGRADE INCLUDING DATA';",
                                "      EXCEPTION WHEN OTHERS THEN",
                                "        t_error  := TRUE;",
                                "        t_sqltxt := SQLERRM;",
                                "        t_sqlcode  := SQLCODE;",
                                "        t_took_error := TRUE;",
                                "    END;",
                                " ",
                                "    IF t_error THEN",
                                "      IF result_txt IS NOT NULL THEN",
                                "        -- If not the first, add a '\\n'",
                                "        result_txt := result_txt || '\\n';",
                                "      END IF;",
                                " ",
                                "      t_new_err :=",
                                "            '  Error upgrading: ' || t_full_name || '\\n' ||",
                                "            '  Error Text:      ' || t_sqltxt || '\\n';",
                                " ",
                                "      --",
                                "      --  length returns NULL (and not zero) for null varchar2's",
                                "      --",
                                "      t_len := NVL(length(result_txt), 0);",
                                " ",
                                "      IF (t_len + length (t_new_err) <= c_str_max) THEN",
                                "        --",
                                "        -- will fit into our buffer",
                                "        --",
                                "        result_txt := result_txt || t_new_err;",
                                "      ELSE",
                                "        t_new_err := '\\n' ||",
                                "           '  *** Too Many Tables ***' || '\\n' ||",
                                "           '  *** Cleanup and re-execute to see more tables *** ';",
                                "        --",
                                "        -- see if this will fit on the end (should be",
                                "        -- shorter than the actual error)",
                                "        --",
                                "        IF (t_len + length (t_new_err) < c_str_max) THEN",
                                "          -- Fits",
                                "          result_txt := result_txt || t_new_err;",
                                "        ELSE",
                                "          --",
                                "          -- Won't fit, cut some off and add the above error",
                                "          --",
                                "          result_txt := substr (result_txt, 1, t_len - length(t_new_err));",
                                "          result_txt := result_txt || t_new_err;",
                                "        END IF;",
                                "        -- We are done.",
                                "        EXIT;   -- Out of the loop",
                                "      END IF;",
                                "      t_error := FALSE;  -- Reset error",
                                "    END IF;",
                                "  END LOOP;",
                                " ",
                                "  IF t_took_error THEN",
                                "    pSqlcode := t_sqlcode;  -- Return the last failure code",
                                "    DBMS_OUTPUT.PUT_LINE('failure');",
                                "    DBMS_OUTPUT.PUT_LINE(result_txt);",
                                "    DBMS_OUTPUT.PUT_LINE(pSqlcode);",
                                "  ELSE",
                                "    DBMS_OUTPUT.PUT_LINE('success');",
                                "  END IF;",
                                "END;",
                                "/"));

    }
}
