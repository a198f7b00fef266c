/*
 * Pre-upgrade warning check for user objects that depend on X$ fixed tables. checkCode builds one
 * PL/SQL block that first counts these objects and the synonyms pointing at them, and prints
 * SUCCESS when the total is zero. Otherwise it opens a cursor over the same kinds of rows and
 * joins a label for each into one string. It then prints that string with the count after a '#'.
 * Every subquery excludes oracle_maintained objects and names starting with QT or AQ.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_h", lastModified = "02/28/2019", fixable = false)
public class fixed_tables_dependency extends Check {

    public fixed_tables_dependency(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "20.1";
        stage = Stage.PRECHECKS;
        severity = Check.Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The count adds two branches. The first is the distinct objects that dependency$ shows as
        // depending on a fixed table named X$. The second is the distinct synonyms whose
        // table_name is one of those objects. Example: one view plus one synonym on it gives 2. In
        // the list, PUBLIC objects read "PUBLIC TYPE NAME", others "TYPE OWNER.NAME", and synonyms
        // "OWNER SYNONYM NAME".
        String checkCode = engine.assemble(
                "DECLARE",
                "  depend_object_count NUMBER := 0;",
                "  dependency_text     VARCHAR2(256):='';",
                "  dependency_string   VARCHAR2(4000);",
                "  c_deplist          SYS_REFCURSOR;",
                "",
                "BEGIN",
                "    EXECUTE IMMEDIATE",
                "        'select sum(depobj) from (",
                "         select count(distinct(o.owner||o.object_type||o.object_name)) depobj",
                "         from sys.dba_objects o,  sys.v$fixed_table f, sys.dependency$ d",
                "         where f.object_id=d.p_obj#",
                "         and d.d_obj#=o.object_id",
                "           and o.oracle_maintained=''N'' ",
                "         and o.object_name not like ''QT%''",
                "         and o.object_name not like ''AQ%''",
                "         and f.name like ''X$%''",
                "         UNION ALL",
                "         select count(distinct owner||synonym_name) depobj",
                "         from dba_synonyms ",
                "         where table_name in (select o.object_name",
                "         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d",
                "         where f.object_id=d.p_obj#",
                "         and d.d_obj#=o.object_id",
                "         and o.oracle_maintained=''N''",
                "         and o.object_name not like ''QT%''",
                "         and o.object_name not like ''AQ%''",
                "         and f.name like ''X$%''))'",
                "    INTO depend_object_count;",
                "  IF (depend_object_count=0)",
                "  THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "     OPEN c_deplist FOR",
                "           select distinct decode(o.owner,'PUBLIC',o.owner||' ',o.object_type||' ')||decode(o.owner,'PUBLIC',o.object_type||' ',o.owner||'.')||o.object_name",
                "         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d",
                "         where f.object_id=d.p_obj#",
                "         and d.d_obj#=o.object_id",
                "         and o.oracle_maintained='N'",
                "         and o.object_name not like 'QT%'",
                "         and o.object_name not like 'AQ%'",
                "         and f.name like 'X$%'",
                "         UNION ALL",
                "         select distinct decode(s.owner,'PUBLIC',s.owner||' SYNONYM ',s.owner||' SYNONYM ')||s.synonym_name",
                "         from dba_synonyms s",
                "         where(table_owner, table_name) in (",
                "         select o.owner,o.object_name ",
                "         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d",
                "         where f.object_id=d.p_obj#",
                "         and d.d_obj#=o.object_id",
                "         and o.oracle_maintained='N'",
                "         and o.object_name not like 'QT%'",
                "         and o.object_name not like 'AQ%'",
                "         and f.name like 'X$%');",
                "        LOOP ",
                "             BEGIN",
                "            FETCH c_deplist INTO  dependency_text;",
                "            EXIT WHEN c_deplist%NOTFOUND;",
                "                    dependency_string:=dependency_string||dependency_text||' ';",
                "        EXCEPTION",
                "                     WHEN VALUE_ERROR THEN -- filled up dependency_string string, so just show what is there",
                "                DBMS_OUTPUT.PUT_LINE(' (incomplete list)#' || depend_object_count);",
                "             END;",
                "        END LOOP;",
                "     CLOSE c_deplist;",
                "                DBMS_OUTPUT.PUT_LINE(dependency_string || '#' || depend_object_count);",
                "  END IF;",
                "END fixed_tables_dependency_check;",
                "/");
        // Appending past the 4000-character dependency_string raises VALUE_ERROR. The inner
        // handler then prints an incomplete-list line with the count and the loop goes on to the
        // next fetch.
        return Action.newPlSqlAction(checkCode);
    }
}
