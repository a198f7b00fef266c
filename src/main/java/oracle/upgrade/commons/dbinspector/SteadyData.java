package oracle.upgrade.commons.dbinspector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.FlashbackInfo;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Facts about one database that do not change while a stage runs: parameters, components and
 * tablespaces of each container, rollback segments, recovery area, flashback and archive logs,
 * plus the release constants of the target and the DB_* values derived from the database. They
 * are read once, when the instance is created, from the source home for PRECHECKS and PREFIXUPS
 * and from the target home otherwise. The containers are read in parallel on a pool kept per
 * database name, so that a stop request can shut it down.
 */
public class SteadyData {

    /**
     * Components of each container: container name, then component id (dba_registry comp_id).
     */
    public static class CompInfo {
        public final Map<String, Map<String, Component>> m_compHashMap = new ConcurrentHashMap<>();
    }

    private static final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();

    private static final String SEP = "#";
    private static final String YES = "YES";
    private static final String TRUE = "TRUE";
    private static final String FRA_DESTINATION = "USE_DB_RECOVERY_FILE_DEST";

    /**
     * New names of the parameters renamed in a later release.
     */
    private static final Map<String, String> RENAMED_PARAMETERS = new HashMap<>();

    static {
        RENAMED_PARAMETERS.put("commit_write", "commit_logging");
    }

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final String rootName;

    private final Map<String, String> constants = new HashMap<>();
    private final Map<String, Map<String, Parameter>> parameters = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Tablespace>> tablespaces = new ConcurrentHashMap<>();
    private final Map<String, Long> addlUndoSpace = new ConcurrentHashMap<>();
    private final CompInfo compInfo = new CompInfo();
    private final List<RSInfo> rsInfo = new ArrayList<>();

    private String dbLogMode;
    private boolean flashBackOn;
    private FlashbackInfo flashbackInfo;
    private ArchiveInfo archiveInfo;
    private boolean archivelogInFra = false;
    private long pMinArchiveLogGen = 0;
    private long pMinFlashbackLogGen = 0;

    private SteadyData(UpgradeConfig uc, UpgLogger logger, Stage stage) {
        this.uc = uc;
        this.logger = logger;
        // Same home as the checks of the stage use
        if (stage == Stage.PRECHECKS || stage == Stage.PREFIXUPS) {
            this.sql = ExecuteSql.execFromSource(logger, uc);
        } else {
            this.sql = ExecuteSql.execFromTarget(logger, uc);
        }
        this.rootName = uc.isCdb() ? Constants.CDBROOT : uc.getDbName();
    }

    /**
     * Reads the facts of the database for the stage.
     *
     * @param uc     the job's configuration
     * @param logger logger
     * @param stage  stage the facts are read for; it selects the home
     * @return the facts
     * @throws SQLException         when a query fails
     * @throws InterruptedException when interrupted while the containers are read
     * @throws ExecutionException   when reading a container fails
     */
    public static SteadyData newInstance(UpgradeConfig uc, UpgLogger logger, Stage stage)
            throws SQLException, InterruptedException, ExecutionException {
        SteadyData steadyData = new SteadyData(uc, logger, stage);
        steadyData.load();
        return steadyData;
    }

    /**
     * Pool reading the containers of the database, null when no instance was created for it.
     *
     * @param dbName database name
     * @return the pool
     */
    public static ExecutorService getExecutor(String dbName) {
        return executors.get(dbName);
    }

    private void load() throws SQLException, InterruptedException, ExecutionException {
        logger.info(lang.entxt("START"));
        constants.putAll(new ReleaseConstants(uc.getTargetVersion()).getReleaseConstants());
        constants.put("C_ORACLE_VERSION_REPORT", constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"));

        List<String> containers = new ArrayList<>();
        containers.add(rootName);
        if (uc.isCdb()) {
            containers.addAll(uc.getPdbNamesList());
        }
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(containers.size(), Constants.CPU_CORES),
                Utilities.threadPoolFactory(uc.getDbName().toLowerCase() + "-sd"));
        executors.put(uc.getDbName(), executor);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (String conName : containers) {
                futures.add(executor.submit(() -> {
                    loadContainer(conName);
                    return null;
                }));
            }
            for (Future<?> future : futures) {
                future.get();
            }
        } finally {
            executor.shutdown();
        }
        loadDatabase();
        logger.info(lang.entxt("END"));
    }

    /**
     * Parameters, components and tablespaces of one container.
     */
    private void loadContainer(String conName) throws SQLException {
        Set<String> specified = new HashSet<>();
        for (String[] row : rows(conName, "select name||'#'||isspecified from v$spparameter;", 2)) {
            if (row[1].equalsIgnoreCase(TRUE)) {
                specified.add(row[0]);
            }
        }
        long minProcesses = Long.parseLong(constants.get("C_DEFAULT_PROCESSES"));
        Map<String, Parameter> params = new LinkedHashMap<>();
        for (String[] row : rows(conName,
                "select name||'#'||type||'#'||isdefault||'#'||isdeprecated||'#'||value from v$parameter;", 5)) {
            String name = row[0];
            String renamedTo = RENAMED_PARAMETERS.get(name);
            params.put(name, new Parameter(name, row[4].isEmpty() ? null : row[4], row[1],
                    row[2].equalsIgnoreCase(TRUE), specified.contains(name), row[3].equalsIgnoreCase(TRUE),
                    false, renamedTo != null, renamedTo, name.equals("processes") ? minProcesses : 0,
                    new HashMap<>()));
        }
        // Obsolete parameters are not in v$parameter; only those still set matter
        for (String[] row : rows(conName, "select name||'#'||isspecified from v$obsolete_parameter;", 2)) {
            if (row[1].equalsIgnoreCase(TRUE)) {
                params.put(row[0], new Parameter(row[0], null, "2", false, true, false, true, false, null, 0,
                        new HashMap<>()));
            }
        }
        parameters.put(conName, params);

        Map<String, Component> components = new LinkedHashMap<>();
        for (String[] row : rows(conName,
                "select comp_id||'#'||status||'#'||version||'#'||schema||'#'||comp_name from dba_registry;", 5)) {
            components.put(row[0], new Component(row[0], row[4], row[2], row[1], 1, row[3], "", "", true, true,
                    0, 0, 0, 0, 0, 0, 0, 0));
        }
        compInfo.m_compHashMap.put(conName, components);

        loadTablespaces(conName, params);
    }

    /**
     * The tablespaces the upgrade writes to: SYSTEM, SYSAUX, the undo tablespace in use and the
     * temporary ones. Sizes are in MB.
     */
    private void loadTablespaces(String conName, Map<String, Parameter> params) throws SQLException {
        Parameter undoParam = params.get("undo_tablespace");
        String undoTbs = undoParam == null || undoParam.getValue() == null ? "" : undoParam.getValue();
        List<String[]> files = new ArrayList<>(rows(conName,
                "select tablespace_name||'#'||bytes||'#'||maxbytes||'#'||autoextensible||'#'||file_name from dba_data_files;", 5));
        files.addAll(rows(conName,
                "select tablespace_name||'#'||bytes||'#'||maxbytes||'#'||autoextensible||'#'||file_name from dba_temp_files;", 5));
        Map<String, Long> usedBlocks = new HashMap<>();
        for (String[] row : rows(conName, "select tablespace_name||'#'||used_space from dba_tablespace_usage_metrics;", 2)) {
            usedBlocks.put(row[0], Long.parseLong(row[1]));
        }

        Map<String, Tablespace> tbs = new LinkedHashMap<>();
        for (String[] row : rows(conName,
                "select tablespace_name||'#'||contents||'#'||extent_management||'#'||block_size from dba_tablespaces;", 4)) {
            String name = row[0];
            String contents = row[1];
            boolean isTemp = contents.equals("TEMPORARY");
            boolean isUndo = name.equalsIgnoreCase(undoTbs);
            if (!(name.equals("SYSTEM") || name.equals("SYSAUX") || isUndo || isTemp)) {
                continue;
            }
            long allocated = 0;
            long autoExtendAvail = 0;
            String fileName = null;
            boolean autoExtendOn = false;
            for (String[] file : files) {
                if (!file[0].equals(name)) {
                    continue;
                }
                long bytes = Long.parseLong(file[1]);
                long maxBytes = Long.parseLong(file[2]);
                allocated += bytes;
                boolean autoExtend = file[3].equals(YES);
                if (autoExtend && maxBytes > bytes) {
                    autoExtendAvail += maxBytes - bytes;
                }
                // The file the fixup resizes: the first autoextensible one, else the first one
                if (fileName == null || autoExtend && !autoExtendOn) {
                    fileName = file[4];
                }
                autoExtendOn |= autoExtend;
            }
            allocated /= Constants.c_mb;
            autoExtendAvail /= Constants.c_mb;
            long available = allocated + autoExtendAvail;
            long inUse = usedBlocks.getOrDefault(name, 0L) * Long.parseLong(row[3]) / Constants.c_mb;

            long minReq = inUse;
            if (name.equals("SYSAUX")) {
                minReq = Math.max(inUse, Constants.c_sysaux_minsz_kb / Constants.c_kb);
            } else if (isTemp) {
                minReq = Math.max(inUse, Constants.c_temp_minsz_kb / Constants.c_kb);
            }
            long required = minReq;
            if (isUndo) {
                long addlUndo = Math.max(0, Constants.c_undo_minsz_kb / Constants.c_kb - inUse);
                addlUndoSpace.put(conName, addlUndo);
                required += addlUndo;
            }
            tbs.put(name, new Tablespace(name, inUse, allocated, autoExtendAvail, available, required - inUse,
                    Math.max(0, required - allocated), minReq, Math.max(0, required - available), fileName,
                    autoExtendOn, isTemp, contents.equals("UNDO"), row[2].equals("LOCAL"), contents));
        }
        tablespaces.put(conName, tbs);
    }

    /**
     * Version, log mode, recovery area, flashback, archive destinations and rollback segments,
     * then the DB_* constants.
     */
    private void loadDatabase() throws SQLException {
        String dbVersion = rows(rootName, "select version from v$instance;", 1).get(0)[0];

        String[] database = rows(rootName,
                "select log_mode||'#'||flashback_on||'#'||platform_name from v$database;", 3).get(0);
        dbLogMode = database[0];
        flashBackOn = database[1].equals(YES);

        String fraName = "";
        long fraLimit = 0;
        long fraUsed = 0;
        long fraReclaimable = 0;
        long fraFiles = 0;
        for (String[] row : rows(rootName, "select name||'#'||space_limit||'#'||space_used||'#'||"
                + "space_reclaimable||'#'||number_of_files from v$recovery_file_dest;", 5)) {
            fraName = row[0];
            fraLimit = Long.parseLong(row[1]);
            fraUsed = Long.parseLong(row[2]);
            fraReclaimable = Long.parseLong(row[3]);
            fraFiles = Long.parseLong(row[4]);
        }
        long flashbackSize = 0;
        if (flashBackOn) {
            for (String[] row : rows(rootName, "select flashback_size from v$flashback_database_log;", 1)) {
                flashbackSize = Long.parseLong(row[0]);
            }
        }
        flashbackInfo = new FlashbackInfo(flashBackOn, fraName, fraLimit, fraUsed, flashbackSize, fraReclaimable,
                fraFiles);

        // Log generation of the upgrade, in KB, from the estimates of the components
        for (Map.Entry<String, Map<String, Component>> container : compInfo.m_compHashMap.entrySet()) {
            boolean isPdb = uc.isCdb() && !uc.isContainerRoot(container.getKey());
            for (Component component : container.getValue().values()) {
                pMinArchiveLogGen += isPdb ? component.getPDB_archivelog_kb() : component.getArchivelog_kbytes();
                pMinFlashbackLogGen += component.getFlashbacklog_kbytes();
            }
        }

        // The archive destination checked for space is the first valid one outside the recovery area
        archiveInfo = new ArchiveInfo("", "", "", pMinArchiveLogGen * Constants.c_kb);
        for (String[] row : rows(rootName, "select dest_name||'#'||status||'#'||destination from v$archive_dest;", 3)) {
            if (!row[1].equals("VALID") || row[2].isEmpty()) {
                continue;
            }
            if (row[2].equalsIgnoreCase(FRA_DESTINATION)) {
                archivelogInFra = true;
            } else if (archiveInfo.getDestName().isEmpty()) {
                archiveInfo = new ArchiveInfo(row[0], row[2], row[1], pMinArchiveLogGen * Constants.c_kb);
            }
        }

        Parameter undoManagement = parameters.get(rootName).get("undo_management");
        if (undoManagement != null && "MANUAL".equalsIgnoreCase(undoManagement.getValue())) {
            for (String[] row : rows(rootName, "select segment_name||'#'||tablespace_name||'#'||status||'#'||"
                    + "next_extent||'#'||max_extents from dba_rollback_segs;", 5)) {
                if (!row[0].equals("SYSTEM")) {
                    rsInfo.add(new RSInfo(row[0], row[1], row[2], 0, 0, Long.parseLong(row[3]) / Constants.c_kb,
                            Long.parseLong(row[4])));
                }
            }
        }

        constants.put("DB_VERSION_4_DOTS", Utilities.convert_version_to_n_dots(dbVersion, 4));
        constants.put("DB_VERSION_3_DOTS", Utilities.convert_version_to_n_dots(dbVersion, 3));
        constants.put("DB_VERSION_1_DOT", Utilities.convert_version_to_n_dots(dbVersion, 1));
        constants.put("DB_PLATFORM", database[2]);
        constants.put("DB_IS_CDB", uc.isCdb() ? TRUE : "FALSE");
        constants.put("DB_N_PDBS", Integer.toString(uc.isCdb() ? uc.getPdbNamesList().size() : 0));
        constants.put("DB_IS_SE", uc.getDbEdition() == DbEdition.SE ? TRUE : "FALSE");
        // A new release of the same major.minor is an in-place upgrade
        constants.put("DB_INPLACE_UPGRADE", constants.get("DB_VERSION_1_DOT").equals(
                Utilities.convert_version_to_n_dots(constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"), 1)) ? TRUE : "FALSE");
        // Same number of PDBs upgraded at once as the database upgrade uses: half the cores, at least 2
        constants.put("NUM_PDBS_UPG_IN_PARALLEL", Integer.toString(Math.max(Constants.CPU_CORES, 4) / 2));
    }

    /**
     * Runs the query in the container and splits each row in its '#'-separated columns; the last
     * column keeps any '#' it holds.
     */
    private List<String[]> rows(String conName, String query, int columns) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        for (String line : sql.quickSQL(conName, query)) {
            String[] row = line.split(SEP, columns);
            if (row.length == columns) {
                rows.add(row);
            }
        }
        return rows;
    }

    // ********************************************************************************************************************

    public UpgradeConfig getUpgradeConfig() {
        return uc;
    }

    /**
     * Release constants of the target (C_*) and the DB_* values of the database.
     *
     * @return constant name to value
     */
    public Map<String, String> getConstants() {
        return constants;
    }

    /**
     * @param conName container name, the database name for a non-CDB
     * @return parameters of the container, by name
     */
    public Map<String, Parameter> getMyParameters(String conName) {
        return parameters.get(conName);
    }

    /**
     * @param conName container name, the database name for a non-CDB
     * @return the tablespaces the upgrade writes to, by name
     */
    public Map<String, Tablespace> getTBInfo(String conName) {
        return tablespaces.get(conName);
    }

    public CompInfo getCompInfo() {
        return compInfo;
    }

    public List<RSInfo> getRSInfo() {
        return rsInfo;
    }

    public FlashbackInfo getFlashbackInfo() {
        return flashbackInfo;
    }

    public String get_db_log_mode() {
        return dbLogMode;
    }

    public boolean isFlashBackOn() {
        return flashBackOn;
    }

    /**
     * @return archive logs the upgrade generates, in KB
     */
    public long get_pMinArchiveLogGen() {
        return pMinArchiveLogGen;
    }

    /**
     * @return flashback logs the upgrade generates, in KB
     */
    public long get_pMinFlashbackLogGen() {
        return pMinFlashbackLogGen;
    }

    /**
     * Number of processes the instance runs now; read at each call.
     *
     * @return processes in use
     * @throws SQLException when the query fails
     */
    public int getProcessNumber() throws SQLException {
        return Integer.parseInt(sql.simpleQuery(rootName, "select count(*) from v$process;"));
    }

    /**
     * Undo the upgrade needs beyond what the undo tablespace of the container holds now, in MB.
     */
    long getAddlUndoSpace(String conName) {
        return addlUndoSpace.getOrDefault(conName, 0L);
    }

    /**
     * First valid archive destination outside the recovery area, with the archive logs the upgrade
     * generates in bytes; an empty destination when there is none.
     */
    ArchiveInfo getArchiveInfo() {
        return archiveInfo;
    }

    /**
     * Recovery area with the size the upgrade needs: what is used plus the archive logs written
     * there and the flashback logs. Sizes in bytes.
     */
    RecoveryInfo getRecoveryInfo() {
        long generated = (dbLogMode.equalsIgnoreCase(Constants.ARCHIVELOG) && archivelogInFra ? pMinArchiveLogGen : 0)
                + (flashBackOn ? pMinFlashbackLogGen : 0);
        long minFraSize = flashbackInfo.getUsed() + generated * Constants.c_kb;
        return new RecoveryInfo(flashbackInfo.getName(), flashbackInfo.getLimit(), flashbackInfo.getUsed(),
                flashbackInfo.getLimit() - flashbackInfo.getUsed() + flashbackInfo.getReclaimable(), minFraSize,
                Math.max(0, minFraSize - flashbackInfo.getLimit()), minFraSize - flashbackInfo.getUsed(),
                !flashbackInfo.getName().isEmpty(), archivelogInFra);
    }
}
