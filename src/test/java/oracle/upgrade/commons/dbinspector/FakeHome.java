package oracle.upgrade.commons.dbinspector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * A database home whose bin/sqlplus answers a query with the rows given for the first text the
 * query contains (case ignored), and with nothing otherwise. Used as the source home of a
 * non-CDB 12.2 database ORCL upgraded to 19.
 */
public final class FakeHome {

    private final Path home;
    private final Path answers;
    private int count = 0;

    public FakeHome(Path dir) throws IOException {
        home = Files.createDirectories(dir.resolve("home"));
        answers = Files.createFile(dir.resolve("answers"));
        Path sqlplus = Files.createDirectories(home.resolve("bin")).resolve("sqlplus");
        Files.write(sqlplus, Arrays.asList("#!/bin/bash",
                "q=$(cat)",
                "while IFS=$'\\t' read -r key rows; do",
                "  if grep -qiF -- \"$key\" <<< \"$q\"; then cat \"$rows\"; exit 0; fi",
                "done < '" + answers + "'"));
        sqlplus.toFile().setExecutable(true);
    }

    public FakeHome answer(String queryText, String... rows) throws IOException {
        Path file = Files.write(answers.resolveSibling("rows" + count++), Arrays.asList(rows));
        Files.write(answers, Arrays.asList(queryText + "\t" + file), StandardOpenOption.APPEND);
        return this;
    }

    public String getHome() {
        return home.toString();
    }

    public UpgradeConfig config(Path logDir) {
        return new UpgradeConfigBuilder("ORCL", "orcl", "12.2.0.1.0", "12.2.0", DeployMode.ANALYZE)
                .sourceHome(getHome()).targetHome(getHome())
                .sourceBase("N/A").targetBase("N/A").sourceTnsAdminDir("N/A").targetTnsAdminDir("N/A")
                .customEnv("N/A").logDir(logDir.toString()).targetVersion("19").instanceName("orcl")
                .dbEdition(DbEdition.EE).build();
    }

    /**
     * The facts SteadyData reads, for a database whose PROCESSES (150) is below the target's
     * minimum (300) and that sets the obsolete parameter sql_trace in its spfile.
     */
    public FakeHome withDatabaseFacts() throws IOException {
        return answer("from v$parameter;",
                "processes#3#FALSE#FALSE#150",
                "db_cache_size#6#TRUE#FALSE#0", "java_pool_size#6#TRUE#FALSE#0",
                "shared_pool_size#6#TRUE#FALSE#0", "large_pool_size#6#TRUE#FALSE#0",
                "streams_pool_size#6#TRUE#FALSE#0", "pga_aggregate_target#6#TRUE#FALSE#0",
                "sga_target#6#TRUE#FALSE#0", "memory_target#6#TRUE#FALSE#0",
                "compatible#2#FALSE#FALSE#12.2.0", "undo_management#2#TRUE#FALSE#AUTO",
                "undo_tablespace#2#FALSE#FALSE#UNDOTBS1")
                .answer("from v$spparameter;", "processes#TRUE", "sql_trace#TRUE")
                .answer("from v$obsolete_parameter;", "sql_trace#TRUE")
                .answer("from dba_registry;", "CATALOG#VALID#12.2.0.1.0#SYS#Catalog Views",
                        "CATPROC#VALID#12.2.0.1.0#SYS#Packages and Types")
                .answer("from dba_tablespaces;", "SYSTEM#PERMANENT#LOCAL#8192", "SYSAUX#PERMANENT#LOCAL#8192",
                        "UNDOTBS1#UNDO#LOCAL#8192", "TEMP#TEMPORARY#LOCAL#8192")
                .answer("from dba_data_files;", "SYSTEM#838860800#0#NO#/u01/system01.dbf",
                        "SYSAUX#314572800#0#NO#/u01/sysaux01.dbf", "UNDOTBS1#73400320#0#NO#/u01/undotbs01.dbf")
                .answer("from dba_temp_files;", "TEMP#33554432#0#NO#/u01/temp01.dbf")
                .answer("from dba_tablespace_usage_metrics;", "SYSTEM#97280", "SYSAUX#32000", "UNDOTBS1#1000",
                        "TEMP#0")
                .answer("select version from v$instance;", "12.2.0.1.0")
                .answer("platform_name from v$database;", "ARCHIVELOG#NO#Linux x86 64-bit")
                .answer("from v$recovery_file_dest;", "#0#0#0#0")
                .answer("from v$archive_dest;", "LOG_ARCHIVE_DEST_1#VALID#/u01/arch")
                .answer("select count(*) from v$process;", "40");
    }
}
