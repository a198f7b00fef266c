package oracle.upgrade.commons.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Reads and edits a pfile: "name=value" lines, as PFileReplicator writes them, where the name may
 * carry a scope prefix ("*.name" for all instances, "SID.name" for one instance). Comment and
 * blank lines are kept. Parameter names match regardless of case. Each change rewrites the file.
 */
public class PFileManager {

    private static final String COMMENT = "#";
    private static final String ASSIGN = "=";
    private static final String SCOPE = ".";
    private static final String ALL_INSTANCES = "*";
    private static final String HIDDEN = "_";
    /**
     * Maps every byte to one character and back, so the lines that are not changed are written
     * back byte for byte, whatever encoding the files use.
     */
    private static final Charset PFILE_CHARSET = StandardCharsets.ISO_8859_1;

    private final Language lang = Language.getInstance();
    private final File pfile;
    private final UpgLogger logger;
    /**
     * Null when unknown. Entries scoped to an instance then always count as entries of this
     * database.
     */
    private final String instanceName;

    private PFileManager(File pfile, UpgLogger logger, String instanceName) {
        this.pfile = pfile;
        this.logger = logger;
        this.instanceName = instanceName;
    }

    /**
     * Manager of a pfile of the given instance: entries scoped to another instance are left alone.
     */
    public static PFileManager newInstance(File pfile, UpgLogger logger, String instanceName) {
        return new PFileManager(pfile, logger, instanceName);
    }

    /**
     * Manager of a pfile whose entries all belong to the database, whatever their scope.
     */
    public static PFileManager newInstanceWithoutInstanceName(File pfile, UpgLogger logger) {
        return new PFileManager(pfile, logger, null);
    }

    /**
     * Names of the parameters set in the pfile, without scope prefix, each once, in file order.
     *
     * @throws UncheckedIOException if the pfile cannot be read
     */
    public List<String> getAllParameters() {
        Set<String> names = new LinkedHashSet<>();
        try {
            for (String line : readLines()) {
                String name = getName(line);
                if (name != null) {
                    names.add(withoutScope(name));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ArrayList<>(names);
    }

    /**
     * Appends "name=value" to the pfile.
     *
     * @throws IOException if the pfile cannot be read or written
     */
    public void addParameterToPFile(String name, String value) throws IOException {
        List<String> lines = readLines();
        lines.add(name + ASSIGN + value);
        writeLines(lines);
    }

    /**
     * Sets the value of every entry of the parameter that belongs to this instance.
     *
     * @throws IOException if the pfile cannot be read or written
     */
    public void updateParameterValue(String name, String value) throws IOException {
        List<String> lines = readLines();
        setValue(lines, name, value);
        writeLines(lines);
    }

    /**
     * Values of the entries of the parameter that belong to this instance, as written (quotes
     * included), in file order.
     *
     * @throws IOException if the pfile cannot be read
     */
    public List<String> getParameterValues(String name) throws IOException {
        List<String> values = new ArrayList<>();
        for (String line : readLines()) {
            if (belongs(getName(line), name)) {
                values.add(valueOf(line));
            }
        }
        return values;
    }

    /**
     * Removes the entries of the parameter that belong to this instance and whose value holds the
     * given text; an empty text removes them all.
     *
     * @throws IOException if the pfile cannot be read or written
     */
    public void deleteParameter(String name, String valuePart) throws IOException {
        List<String> lines = readLines();
        lines.removeIf(line -> belongs(getName(line), name) && valueOf(line).contains(valuePart));
        writeLines(lines);
    }

    /**
     * Renames the entries of the parameter that belong to this instance, keeping their scope
     * prefix, and sets their value; a null value keeps the one set.
     *
     * @throws IOException if the pfile cannot be read or written
     */
    public void renameParameter(String oldName, String newName, String value) throws IOException {
        List<String> lines = readLines();
        for (int i = 0; i < lines.size(); i++) {
            String name = getName(lines.get(i));
            if (belongs(name, oldName)) {
                String prefix = name.substring(0, name.length() - oldName.length());
                lines.set(i, prefix + newName + ASSIGN + (value == null ? valueOf(lines.get(i)) : value));
            }
        }
        writeLines(lines);
    }

    /**
     * Removes every hidden (underscore) parameter from the pfile. A pfile that cannot be read or
     * written is only logged.
     */
    public void removeHiddenParameters() {
        try {
            List<String> lines = readLines();
            Iterator<String> iterator = lines.iterator();
            while (iterator.hasNext()) {
                String name = getName(iterator.next());
                if (name != null && withoutScope(name).startsWith(HIDDEN)) {
                    logger.info("Removing hidden parameter " + name + " from " + pfile.getAbsolutePath());
                    iterator.remove();
                }
            }
            writeLines(lines);
        } catch (IOException e) {
            logger.warn(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e);
        }
    }

    /**
     * Applies the user's pfile changes in this order: global deletions, global additions, local
     * deletions, local additions, so that the database's own files win over the global ones. A
     * deletions file lists parameter names, one per line ("name=value" lines are accepted too);
     * an additions file holds "name=value" lines, which replace the value of a parameter already
     * set or are appended. Files that are null or "N/A" are not configured and skipped.
     *
     * @return true if the changes were written, false if a file could not be read or written
     */
    public boolean addCustomPFileChanges(String globalDelPFile, String globalAddPFile, String localDelPFile,
                                         String localAddPFile) {
        try {
            List<String> lines = readLines();
            deleteParameters(lines, globalDelPFile);
            addParameters(lines, globalAddPFile);
            deleteParameters(lines, localDelPFile);
            addParameters(lines, localAddPFile);
            writeLines(lines);
            return true;
        } catch (IOException e) {
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e);
            return false;
        }
    }

    private void deleteParameters(List<String> lines, String delPFile) throws IOException {
        for (String name : readUserFile(delPFile)) {
            String param = name.contains(ASSIGN) ? name.substring(0, name.indexOf(ASSIGN)).trim() : name;
            logger.info("Deleting parameter " + param + " from " + pfile.getAbsolutePath());
            lines.removeIf(line -> belongs(getName(line), param));
        }
    }

    private void addParameters(List<String> lines, String addPFile) throws IOException {
        for (String entry : readUserFile(addPFile)) {
            String name = getName(entry);
            if (name == null) {
                continue;
            }
            String value = valueOf(entry);
            logger.info("Adding parameter " + name + "=" + value + " to " + pfile.getAbsolutePath());
            if (!setValue(lines, name, value)) {
                lines.add(name + ASSIGN + value);
            }
        }
    }

    /**
     * @return true if an entry of the parameter was found
     */
    private boolean setValue(List<String> lines, String param, String value) {
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            String name = getName(lines.get(i));
            if (belongs(name, param)) {
                lines.set(i, name + ASSIGN + value);
                found = true;
            }
        }
        return found;
    }

    /**
     * Whether a pfile entry name is the given parameter. A parameter given with a scope matches
     * that exact entry only; one given without a scope matches the entries of all instances and,
     * when the instance is known, the entries of this instance.
     */
    private boolean belongs(String name, String param) {
        if (name == null) {
            return false;
        }
        if (param.contains(SCOPE)) {
            return name.equalsIgnoreCase(param);
        }
        if (!withoutScope(name).equalsIgnoreCase(param)) {
            return false;
        }
        if (!name.contains(SCOPE) || instanceName == null) {
            return true;
        }
        String scope = name.substring(0, name.indexOf(SCOPE));
        return scope.equals(ALL_INSTANCES) || scope.equalsIgnoreCase(instanceName);
    }

    /**
     * @return the name of a "name=value" line, or null for a comment, blank or other line
     */
    private static String getName(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith(COMMENT) || !trimmed.contains(ASSIGN)) {
            return null;
        }
        String name = trimmed.substring(0, trimmed.indexOf(ASSIGN)).trim();
        return name.isEmpty() ? null : name;
    }

    private static String valueOf(String line) {
        return line.substring(line.indexOf(ASSIGN) + 1).trim();
    }

    private static String withoutScope(String name) {
        return name.contains(SCOPE) ? name.substring(name.indexOf(SCOPE) + 1) : name;
    }

    /**
     * The significant lines of a user's add or delete file: no blank or comment lines.
     */
    private static List<String> readUserFile(String fileName) throws IOException {
        List<String> entries = new ArrayList<>();
        if (fileName == null || fileName.equals(Constants.NOT_DEFINED)) {
            return entries;
        }
        for (String line : Files.readAllLines(new File(fileName).toPath(), PFILE_CHARSET)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith(COMMENT)) {
                entries.add(trimmed);
            }
        }
        return entries;
    }

    private List<String> readLines() throws IOException {
        return new ArrayList<>(Files.readAllLines(pfile.toPath(), PFILE_CHARSET));
    }

    private void writeLines(List<String> lines) throws IOException {
        Files.write(pfile.toPath(), lines, PFILE_CHARSET);
    }
}
