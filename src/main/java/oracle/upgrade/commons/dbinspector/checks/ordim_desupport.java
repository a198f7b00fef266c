/*
 * Reports, at INFO level, whether any column outside the recycle bin uses one of the listed ORDSYS
 * or PUBLIC multimedia types, ignoring the PM schema. The check applies from release 19 with no
 * version bounds and no fix, and its PL/SQL block carries the whole result through printed lines.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "mjones", fixable = false, lastModified = "08/29/2018")
public class ordim_desupport extends Check {
    public ordim_desupport(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible    = true;
        this.fixable          = false;
        this.minIncVersion    = "NONE";
        this.maxExcVersion    = "NONE";
        this.introducedInRelease = "19";
        this.stage            = Stage.PRECHECKS;
        this.severity         = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The report line is printed after the IF, so a zero count yields SUCCESS followed by
        // C_ORACLE_VERSION_REPORT, and a nonzero count yields only the report line. A failing
        // query is swallowed and leaves the count at 0, which reads as SUCCESS. Recycle-bin
        // entries are excluded by matching table_name against object_name.
        String checkCode = engine.assemble(
            "DECLARE",
            "ordim_type_count NUMBER := 0;",
            "BEGIN",
            "  BEGIN",
            "    EXECUTE IMMEDIATE ",
            "    'select count(u.table_name) from ",
            "    sys.dba_tab_columns u where u.table_name not in (select ",
            "    object_name from sys.dba_recyclebin) and u.data_type IN ",
            "    (''ORDIMAGE'',''ORDIMAGESIGNATURE'',''ORDAUDIO'',''ORDVIDEO'', ",
            "     ''ORDDOC'',''ORDSOURCE'',''ORDDICOM'',''ORDDATASOURCE'', ",
            "     ''SI_STILLIMAGE'',''SI_COLOR'',''SI_AVERAGECOLOR'', ",
            "     ''SI_POSITIONALCOLOR'',''SI_TEXTURE'',''SI_COLORHISTOGRAM'', ",
            "     ''SI_FEATURELIST'') ",
            "    and (u.data_type_owner IN (''ORDSYS'', ''PUBLIC'')) ",
            "    and (u.owner <> ''PM'')'",
            "    INTO ordim_type_count; ",
            "  EXCEPTION",
            "    WHEN OTHERS THEN NULL;",
            "  END;",
            "",
            "  IF (ordim_type_count = 0)",
            "  THEN",
            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  END IF;",
            "  DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
            "END;",
            "/");
        return Action.newPlSqlAction(checkCode);
    }
}
