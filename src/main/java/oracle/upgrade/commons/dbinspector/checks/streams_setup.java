/*
 * Builds, without running it, an anonymous PL/SQL block that decides whether a database still
 * carries a Streams replication setup, and returns it wrapped as a PL/SQL action. The constructor
 * fixes the check's metadata in fields inherited from Check, and checkCode assembles the block
 * line by line through engine.assemble. The block first counts capture, synchronous capture and
 * apply processes, then may probe ten dictionary views for leftover setup rows, and ends by
 * printing a single verdict line. The oh and conName arguments take no part in building the text,
 * so every call yields the same block.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks whether a Streams Capture/Apply/Propagation configuration is in use, or whether some
 * Streams setup data is left behind. The leftover-data checks are skipped when an ogg/xstream
 * configuration or a Streams-only configuration has already been found.
 */
@CheckInfo(contact = "owner1",
           fixable = false,
           lastModified = "02/20/19")
public class streams_setup extends Check {

    /**
     * Registers a non-fixable WARNING precheck that may run in pluggable containers, with no lower
     * version bound, 19.1 as maxExcVersion and 19 as introducedInRelease. fixable is set both here
     * and in the CheckInfo annotation, so the two should be changed together.
     */
    public streams_setup(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "19.1";
        introducedInRelease = "19";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(final String oh, final String conName) {
        // Phase one sums the dba_capture and dba_apply rows whose purpose is in the four-name
        // list, plus every dba_sync_capture row; a nonzero sum sets streams_configuration. Phase
        // two reuses capture_count and apply_count for rows whose purpose is outside that list,
        // and a nonzero sum there sets oggxstr_configuration instead. Phase three runs only when
        // both flags are still false and adds counts from ten views into streams_setup. For
        // example, 2 propagations and 0 rows elsewhere give 2, which sets streams_configuration.
        // Doubled quotes keep the string literals inside each EXECUTE IMMEDIATE text.
        String checkCode = engine.assemble(
                    "DECLARE",
                    "  streams_configuration    BOOLEAN := FALSE;",
                    "  oggxstr_configuration    BOOLEAN := FALSE;",
                    "  streams_data        NUMBER := 0;",
                    "  streams_setup       NUMBER := 0;",
                    "  capture_count       NUMBER := 0;",
                    "  apply_count         NUMBER := 0;",
                    "  sync_capture_count  NUMBER := 0;",
                    "BEGIN",
                    "",
                    "  EXECUTE IMMEDIATE  'SELECT count(1) FROM sys.dba_capture where purpose IN " +
                            "(''Streams'', ''XStream Streams'', ''AUDIT VAULT'',  " +
                            "''CHANGE DATA CAPTURE'')' into capture_count;",
                    "",
                    "  EXECUTE IMMEDIATE 'SELECT COUNT(1) FROM sys.dba_sync_capture' into "
                            + "sync_capture_count;",
                    "",
                    "  EXECUTE IMMEDIATE  'SELECT count(1) FROM sys.dba_apply where purpose IN " +
                            "(''Streams'', ''XStream Streams'', ''AUDIT VAULT'',  " +
                            "''CHANGE DATA CAPTURE'')' into apply_count;",
                    "",
                    "  IF (capture_count + sync_capture_count + apply_count) > 0 THEN",
                    "    streams_configuration := TRUE;",
                    "  END IF;",
                    "",
                    "  EXECUTE IMMEDIATE  'SELECT count(1) FROM sys.dba_capture where purpose NOT "
                            + "IN (''Streams'', ''XStream Streams'', "
                            + "''AUDIT VAULT'',  ''CHANGE DATA CAPTURE'')' "
                            + "into capture_count;",
                    "",
                    "  EXECUTE IMMEDIATE  'SELECT count(1) FROM sys.dba_apply where purpose NOT IN " +
                            "(''Streams'', ''XStream Streams'', ''AUDIT VAULT'',  " +
                            "''CHANGE DATA CAPTURE'')' into apply_count;",
                    "",
                    "  IF (capture_count + apply_count) > 0 THEN",
                    "    oggxstr_configuration := TRUE;",
                    "  END IF;",
                    "",
                    "  -- additional checks:",
                    "  -- even if we dont have any capture/apply, there could be some configuration "
                            + "left behind.",
                    "  -- skip this checks if we have an ogg/xstream configuration, "
                            + "this data will be retained.",
                    "  -- skip this checks if we already found a streams only configuration.",
                    "  IF NOT oggxstr_configuration AND NOT streams_configuration THEN",
                    "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_propagation' into "
                            + "streams_data;",
                    "    streams_setup := streams_setup + streams_data;",
                    "",
                    "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_streams_message_consumers "
                            + "WHERE queue_owner != ''SYS'''",
                    "    into streams_data;",
                    "    streams_setup := streams_setup + streams_data;",
                    "",
                    "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_apply_instantiated_objects' "
                            + "into streams_data;",
                    "    streams_setup := streams_setup + streams_data;",
                    "",
                    "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_apply_instantiated_global' "
                            + "into streams_data;",
                    "    streams_setup := streams_setup + streams_data;",
                    "",
                    "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_capture_prepared_tables' "
                            + "into streams_data;",
                    "    streams_setup := streams_setup + streams_data;",
                    "",
                    "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_sync_capture_prepared_tabs'"
                            + " into streams_data;",
                    "    streams_setup := streams_setup + streams_data;",
                    "",
                    "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_capture_prepared_schemas' "
                            + "into streams_data;",
                    "    streams_setup := streams_setup + streams_data;",
                    "",
                    "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_capture_prepared_database'"
                            + " into streams_data;",
                    "    streams_setup := streams_setup + streams_data;",
                    "",
                    "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_apply_conflict_columns' "
                            + "into streams_data;",
                    "    streams_setup := streams_setup + streams_data;",
                    "",
                    "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_apply_key_columns' into "
                            + "streams_data;",
                    "    streams_setup := streams_setup + streams_data;",
                    "",
                    "    IF streams_setup != 0 THEN",
                    "      streams_configuration := TRUE;",
                    "    END IF;",
                    "  END IF;",
                    "",
                    "  IF not streams_configuration",
                    "  THEN",
                    "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                    "  ELSE",
                    "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                    "  END IF;",
                    "",
                    " EXCEPTION WHEN OTHERS THEN",
                    "   IF sqlcode = -942 THEN",
                    "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                    "   END IF;",
                    "END;",
                    "/");
        // The block reports only through DBMS_OUTPUT. It prints SUCCESS when streams_configuration
        // stays false and FAILURE otherwise. An ORA-00942 raised by a missing dictionary view is
        // caught and also printed as SUCCESS, while any other error is caught without printing a
        // line.
        return Action.newPlSqlAction(checkCode);
    }
}
