/*
 * Builds a PL/SQL block, which the engine runs, that warns when encryption is in use. checkCode
 * only assembles the text. The block adds three counts: encrypted tablespaces, encrypted columns,
 * and SYS.ENC$ rows for owners 100 and 101. It prints SUCCESS when the sum is zero; otherwise it
 * prints the name of the TDE guide section that fits the release.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Existence of Transparent Data Encryption (TDE) <br><br>
 *
 * Counts encrypted tablespaces, encrypted columns and encryption entries
 * owned by the internal users. When any are found, the name of the guide
 * describing TDE for the current version is reported.
 */
@CheckInfo(
    contact = "jdoe",
    fixable = false,
    lastModified = "07/24/18")
public class tde_in_use extends Check
{
  public tde_in_use(ChecksEngine engine)
  {
    super(engine);
    
    PDBCompatible = true;
    fixable = false;
    minIncVersion = "11.2.0.4";
    maxExcVersion = "NONE";
    introducedInRelease = "19";
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName)
  {
    // The count runs through EXECUTE IMMEDIATE in its own inner block, and any error is swallowed
    // there, so a failing query leaves enc_cnt at 0 and the check prints SUCCESS. On a nonzero
    // count, DB_VERSION_1_DOT equal to '11.2' selects the Administrator's Guide, Section 8, and
    // any other value selects the Advanced Security Guide, Section 3. The value itself is put in
    // front of the printed guide name.
    String checkCode = 
        engine.assemble(
            "DECLARE",
            "  enc_cnt   NUMBER := 0;",
            "  doc_name  VARCHAR2(200) := ''; -- holds the name of the doc that points to",
            "                                 -- the section on configuring TDE.",
            "BEGIN",
            "  BEGIN",
            "    EXECUTE IMMEDIATE",
            "    'SELECT (T1.A + T2.B + T3.C)",
            "    FROM   (SELECT count(*) A",
            "            FROM DBA_TABLESPACES",
            "            WHERE UPPER(ENCRYPTED) = ''YES'') T1,",
            "           (SELECT count(*) B",
            "            FROM DBA_ENCRYPTED_COLUMNS) T2,",
            "           (SELECT count(*) C",
            "           FROM SYS.ENC$ WHERE OWNER# IN (100,101)) T3' INTO enc_cnt;",
            "  EXCEPTION",
            "    WHEN OTHERS THEN NULL;",
            "  END;", 
            "  ",
            "  IF (enc_cnt = 0) THEN",
            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  ELSE",
            "    doc_name := DB_VERSION_1_DOT;",
            "    IF (DB_VERSION_1_DOT = '11.2') THEN",
            "      doc_name := doc_name ||",
            "        ' Oracle Database Advanced Security Administrator''s Guide,' ||",
            "        ' Section 8: Securing Stored Data Using Transparent Data Encryption';",
            "    ELSE",
            "      doc_name := doc_name || ' Oracle Database Advanced Security Guide,' ||",
            "        ' Section 3: Configuring Transparent Data Encryption';",
            "    END IF;",
            "    DBMS_OUTPUT.PUT_LINE(doc_name);",
            "  END IF;",
            "END;",
            "/");
    return Action.newPlSqlAction(checkCode);
  }
}
