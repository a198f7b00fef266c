package oracle.upgrade.commons.dbinspector;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * What a check may use: the facts of the database (SteadyData), the constants it substitutes in
 * its code, the pfiles the upgrade starts the database with, and unit helpers. One engine serves
 * the checks of one container; parameters are those of CDB$ROOT, or of the database for a non-CDB.
 */
public class ChecksEngine {

    /**
     * Size units, with their number of bytes.
     */
    public enum Unit {
        Bytes(1), MB(Constants.c_mb), GB(Constants.c_gb);

        private final long bytes;

        Unit(long bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * The pfile changes the upgrade always needs, as "type.name=value" with type set, remove,
     * update or disable. local_listener is removed from the pfile the upgrade starts with only.
     */
    private static final List<String> MANDATORY_PFILE_CHANGES = Collections.singletonList("remove.local_listener=''");

    /**
     * Users and roles reserved by a later release, with the first release reserving each. No such
     * name is known to this tool yet.
     */
    private static final Map<String, String> RESERVED_USERS_ROLES = Collections.emptyMap();

    private static final String EVENT = "event";
    private static final String[] DISPLAY_UNITS = {"bytes", "KB", "MB", "GB", "TB"};
    private static final Pattern SIZE = Pattern.compile("^(\\d+)([KMGTPE]?)$", Pattern.CASE_INSENSITIVE);

    /**
     * Pfile edits of all engines go one at a time: the engines of a job share the pfiles.
     */
    private static final Object PFILE_LOCK = new Object();

    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final Stage stage;
    private final File beforePFile;
    private final File duringPFile;
    private final File afterPFile;
    private final SteadyData steadyData;
    private final String tempDir;
    private final Pattern constantsPattern;

    public ChecksEngine(UpgLogger logger, UpgradeConfig uc, Stage stage, File beforePFile, File duringPFile,
                        File afterPFile, SteadyData steadyData, String tempDir) {
        this.logger = logger;
        this.uc = uc;
        this.stage = stage;
        this.beforePFile = beforePFile;
        this.duringPFile = duringPFile;
        this.afterPFile = afterPFile;
        this.steadyData = steadyData;
        this.tempDir = tempDir;
        // Longest names first, so that a name is never replaced by a shorter one it starts with
        this.constantsPattern = Pattern.compile("\\b(" + steadyData.getConstants().keySet().stream()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote).collect(Collectors.joining("|")) + ")\\b");
    }

    // ********************************************************************************************************************

    /**
     * Joins the lines of a check's code and replaces each constant name (C_*, DB_*...) with its
     * value, e.g. 'DB_VERSION_4_DOTS' becomes '12.2.0.1.0' and IF DB_IS_CDB becomes IF TRUE.
     *
     * @param lines code lines
     * @return the code to run
     */
    public String assemble(String... lines) {
        Matcher matcher = constantsPattern.matcher(String.join(Constants.NEW_LINE, lines));
        StringBuffer code = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(code, Matcher.quoteReplacement(val(matcher.group(1))));
        }
        matcher.appendTail(code);
        return code.toString();
    }

    /**
     * @param key constant name, e.g. C_MINIMUM_COMPATIBLE or DB_VERSION_4_DOTS
     * @return its value, null for an unknown name
     */
    public String val(String key) {
        return steadyData.getConstants().get(key);
    }

    public UpgLogger getAutoUpgLogger() {
        return logger;
    }

    public UpgradeConfig getUpgradeConfig() {
        return uc;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * @return directory for the files the checks and fixups write
     */
    public String getFilesBase() {
        return tempDir;
    }

    // ********************************************************************************************************************

    /**
     * @return parameters of CDB$ROOT, or of the database for a non-CDB, by name
     */
    public Map<String, Parameter> getAllParameters() {
        return steadyData.getMyParameters(uc.isCdb() ? Constants.CDBROOT : uc.getDbName());
    }

    /**
     * @return value of the parameter, null when it has none or does not exist
     */
    public String getParameterValue(String name) {
        Parameter parameter = getAllParameters().get(name);
        return parameter == null ? null : parameter.getValue();
    }

    /**
     * @return true unless the parameter exists with a value that is not the default
     */
    public boolean parameterIsDefault(String name) {
        Parameter parameter = getAllParameters().get(name);
        return parameter == null || parameter.isDefault();
    }

    public boolean parameterIsObsoleted(String name) {
        Parameter parameter = getAllParameters().get(name);
        return parameter != null && parameter.isObsoleted();
    }

    public Map<String, Component> getComponents(String conName) {
        return steadyData.getCompInfo().m_compHashMap.get(conName);
    }

    /**
     * @return the tablespaces the upgrade writes to in the container, sizes in MB
     */
    public List<Tablespace> tablespaces(String conName) {
        return new ArrayList<>(steadyData.getTBInfo(conName).values());
    }

    /**
     * @return undo the upgrade needs beyond what the undo tablespace holds now, in MB
     */
    public long get_addl_undo_space(String conName) {
        return steadyData.getAddlUndoSpace(conName);
    }

    /**
     * @return undo_management of the container (AUTO or MANUAL)
     */
    public String db_undo(String conName) {
        return steadyData.getMyParameters(conName).get("undo_management").getValue();
    }

    public String db_log_mode() {
        return steadyData.get_db_log_mode();
    }

    /**
     * @return "1" when flashback database is on, else "0"
     */
    public String db_flashback_on() {
        return steadyData.isFlashBackOn() ? "1" : "0";
    }

    public RecoveryInfo getRecoveryInfo() {
        return steadyData.getRecoveryInfo();
    }

    public ArchiveInfo getArchiveInfo() {
        return steadyData.getArchiveInfo();
    }

    public List<String> getMandatoryPFileChanges() {
        return MANDATORY_PFILE_CHANGES;
    }

    public List<String> getUsersRoles() {
        return new ArrayList<>(RESERVED_USERS_ROLES.keySet());
    }

    /**
     * @return first release reserving the user or role name
     */
    public String getUserOrRoleVersion(String name) {
        return RESERVED_USERS_ROLES.get(name);
    }

    /**
     * Scripts live in rdbms/admin of the home the database runs from in this stage: the source
     * home before the upgrade, the target home after it.
     *
     * @param script file name, e.g. catnoamd.sql
     * @return full path of the script
     */
    public String getPathToFixUpScript(String script) {
        String home = stage == Stage.PRECHECKS || stage == Stage.PREFIXUPS ? uc.getSourceHome() : uc.getTargetHome();
        return home + Constants.RDBMS_ADMIN + script;
    }

    // ********************************************************************************************************************

    /**
     * Builds the table a check passes in its message data: "TT[" header, one line per row, "]",
     * with the columns separated by '|'. E.g. rows ["a#1"], delimiter "#", header "Name#Size" give
     * "TT[Name|Size\na|1]".
     *
     * @param rows      rows, columns separated by delimiter
     * @param delimiter column separator of rows and header
     * @param header    column names, separated by delimiter
     * @return the table
     */
    public String serializeTable(List<String> rows, String delimiter, String header) {
        StringBuilder table = new StringBuilder("TT[").append(header.replace(delimiter, "|"));
        for (String row : rows) {
            table.append("\n").append(row.replace(delimiter, "|"));
        }
        return table.append("]").toString();
    }

    /**
     * @param size a size as in a pfile: bytes, or a number followed by K, M, G, T, P or E;
     *             null counts as 0
     * @return the size in bytes
     */
    public long convertToBytes(String size) {
        if (size == null) {
            return 0;
        }
        Matcher matcher = SIZE.matcher(size.trim());
        if (!matcher.matches()) {
            throw new NumberFormatException(size);
        }
        int power = matcher.group(2).isEmpty() ? 0 : "KMGTPE".indexOf(matcher.group(2).toUpperCase()) + 1;
        long bytes = Long.parseLong(matcher.group(1));
        for (int i = 0; i < power; i++) {
            bytes *= Constants.c_kb;
        }
        return bytes;
    }

    public double convertUnits(Unit from, double value, Unit to) {
        return value * from.bytes / to.bytes;
    }

    /**
     * @return the size in the largest unit that keeps it at 1 or more, e.g. 1536 MB gives "1.5 GB"
     */
    public String displayBytes(long bytes) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= Constants.c_kb && unit < DISPLAY_UNITS.length - 1) {
            value /= Constants.c_kb;
            unit++;
        }
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value) + " "
                + DISPLAY_UNITS[unit];
    }

    // ********************************************************************************************************************

    /**
     * @return value of the parameter in the pfile, as written there (quotes included), or null
     * when the pfile does not set it. A scope prefix ("*.", "SID.") is ignored.
     */
    public String getParamFromPFile(String name, PFileScope scope) throws IOException {
        List<String> values = pFileManager(scope).getParameterValues(name);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Changes the parameter in the pfile.
     *
     * @param name      parameter
     * @param value     value as written in the pfile (quoted when it is a string)
     * @param operation ADD appends it; DELETE removes every entry of it; UPDATE_OR_ADD sets it,
     *                  appending it when missing; UPDATE_IF_GREATER does the same only when the
     *                  value is above the one set
     * @param scope     pfile
     */
    public void fixUpPfile(String name, String value, PFileOperation operation, PFileScope scope) throws IOException {
        synchronized (PFILE_LOCK) {
            PFileManager pFile = pFileManager(scope);
            String current = getParamFromPFile(name, scope);
            logger.info(operation + " " + name + "=" + value + " in " + pFile(scope).getAbsolutePath());
            switch (operation) {
                case ADD:
                    pFile.addParameterToPFile(name, value);
                    break;
                case DELETE:
                    pFile.deleteParameter(name, "");
                    break;
                case UPDATE_IF_GREATER:
                    if (current != null
                            && convertToBytes(current.replace("'", "")) >= convertToBytes(value.replace("'", ""))) {
                        break;
                    }
                    // fall through: the value is greater, or not set
                case UPDATE_OR_ADD:
                    if (current == null) {
                        pFile.addParameterToPFile(name, value);
                    } else {
                        pFile.updateParameterValue(name, value);
                    }
                    break;
            }
        }
    }

    /**
     * Renames the parameter in the pfile, keeping its value.
     */
    public void updateParamNameInPFile(String oldName, String newName, PFileScope scope) throws IOException {
        updateParamNameAndValueInPFile(oldName, newName, null, scope);
    }

    /**
     * Renames the parameter in the pfile and sets its value; a null value keeps the one set.
     */
    public void updateParamNameAndValueInPFile(String oldName, String newName, String value, PFileScope scope)
            throws IOException {
        synchronized (PFILE_LOCK) {
            logger.info("RENAME " + oldName + " to " + newName + "=" + value + " in " + pFile(scope).getAbsolutePath());
            pFileManager(scope).renameParameter(oldName, newName, value);
        }
    }

    /**
     * @return the value of the first event entry of the pfile holding the event, or null
     */
    public String readEventFromPFile(String event, PFileScope scope) throws IOException {
        for (String value : pFileManager(scope).getParameterValues(EVENT)) {
            if (value.contains(event)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Removes the event entries of the pfile holding the event.
     */
    public void deleteEventInPfile(String event, PFileScope scope) throws IOException {
        synchronized (PFILE_LOCK) {
            logger.info("DELETE event " + event + " in " + pFile(scope).getAbsolutePath());
            pFileManager(scope).deleteParameter(EVENT, event);
        }
    }

    private File pFile(PFileScope scope) {
        switch (scope) {
            case BEFORE_UPGRADE:
                return beforePFile;
            case DURING_UPGRADE:
                return duringPFile;
            default:
                return afterPFile;
        }
    }

    private PFileManager pFileManager(PFileScope scope) {
        return PFileManager.newInstanceWithoutInstanceName(pFile(scope), logger);
    }
}
