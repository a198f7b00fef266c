package oracle.upgrade.commons.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.MultimapLinkedList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Class that tries to recreate the memory status of the database.
 * <p>
 * Uses an existing PFILE if one can be read, otherwise replicates the
 * status using the information at V$PARAMETER2 and V$SPPARAMETER.
 *
 */
public class PFileReplicator {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final ExecuteSql sql;
    private final String pFileLocation;

    /**
     * Finds a value holding a comma with at least one character on each side, e.g. "a,b" matches,
     * while "ab" and "a," do not.
     */
    private final Pattern mValues = Pattern.compile("([\\w\\W]+)(,[\\w\\W]+)+");
    /**
     * Values of these parameters are quoted whole, commas included, instead of item by item; the
     * check is case-sensitive against the name as returned by the query.
     */
    private final List<String> commaParams = Arrays.asList("event", "_trace_events");
    /**
     * Joins the six fields of each query row; the trailing delimiter leaves an empty last part,
     * which split drops, so a well-formed row splits into exactly six parts.
     */
    private final String queryDelimiter = ":_:";

    // parameters left out of the generated pfile
    private final Pattern ignoreParams = Pattern.compile(".*instance_mode.*");

    /**
     * Constructor of the class that receives the upgrade configuration, a logger
     * and the location of the pfile. Logs an error if the pfile directory
     * is not writable.
     *
     * @param uc
     * @param logger
     * @param pfilePath
     */
    public PFileReplicator(UpgradeConfig uc, UpgLogger logger, String pfilePath) {
        this(uc, logger, pfilePath, ExecutionEnv.SelectDB.SOURCE);
    }

    /**
     * Same, for the database as it runs from the given home: the target's, once the database was
     * started from there.
     *
     * @param uc
     * @param logger
     * @param pfilePath
     * @param home source or target home
     */
    public PFileReplicator(UpgradeConfig uc, UpgLogger logger, String pfilePath, ExecutionEnv.SelectDB home) {

        this.uc = uc;
        this.logger = logger;
        pFileLocation = pfilePath;

        // Without both a logger and a config no query runner is created, so createPFile needs both
        // to be given.
        if ((logger != null) && (uc != null)) {
            this.sql = ExecuteSql.execFromWhich(logger, uc, home);

            // check if we can write in the destination
            File file = new File(pfilePath);
            // Only the parent directory's write permission is checked; a failure is logged and
            // construction still goes on.
            File tmpFile = file.getAbsoluteFile().getParentFile();
            if (!tmpFile.canWrite()) {
                logger.error(lang.entxt("PFR_WRITE_ERROR", file.getAbsolutePath()));
            }
        } else {
            this.sql = null;
        }
    }

    /**
     * Creates the PFILE on disk at the configured location.
     * If it cannot be read yet, it will replicate the state of the database by querying its objects.
     * Otherwise, if it already exists, it will return it.
     * @return file location
     */
    public String createPFile() {
        logger.info(lang.entxt("PFR_START_COPY"));

        File pfile = new File(pFileLocation);
        // A readable file at the location is returned untouched and never regenerated.
        if (!pfile.canRead()) {
            createPFileFromScratch();
        } else {
            logger.info(lang.entxt("PFR_PFILE_EXISTS", pFileLocation));
        }

        return pFileLocation;
    }

    /**
     * Creates a PFile reading all the information from V$PARAMETER2 and V$SPPARAMETER (MEMORY)
     */
    private void createPFileFromScratch() {
        try {
            logger.info(lang.entxt("PFR_CREATING_FROM", "memory"));

            createPfileFromQuery();

            logger.info(lang.entxt("PFR_SIGNING_PFILE", pFileLocation));
        } catch (SQLException e) {
            logger.error(lang.entxt("PFR_UNABLE_TO_CREATE_PFILE"), e);
        } catch (IOException ex) {
            logger.error(lang.entxt("IOEXCEPTION_ERROR"), ex);
        }
    }

    /**
     * Creates a PFile from a query replicating the memory state.
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    private void createPfileFromQuery() throws IOException, SQLException {
        
        // Each row joins name, spfile value, isspecified ('NOSPF' when there is no spfile entry),
        // memory value, sid ('NULL' when none) and type. Carriage returns are removed and line
        // feeds become spaces so each value fits on one pfile line. Only parameters that are
        // non-default in memory or specified in the spfile are kept, joined to spfile entries for
        // all instances or the current one.
        String query =
                String.join(System.lineSeparator(),
                        "select distinct vp.name || '" + queryDelimiter + "' ||",
                        "replace(replace(nvl(vsp.value,''), chr(13), ''), chr(10), ' ') || '" + queryDelimiter + "' ||",
                        "nvl(vsp.isspecified,'NOSPF') || '" + queryDelimiter + "' ||",
                        "replace(replace(vp.value, chr(13), ''), chr(10), ' ') || '" + queryDelimiter + "' ||",
                        "nvl(vsp.sid,'NULL') || '" + queryDelimiter + "' ||",
                        "vp.type || '" + queryDelimiter + "' pfile",
                        "from sys.v$parameter2 vp left outer join sys.v$spparameter vsp ",
                        "on vp.name=vsp.name and (vsp.sid='*' or vsp.sid in (select instance_name from v$instance)) ",
                        "where vp.isdefault = 'FALSE' or nvl(vsp.isspecified,'NOSPF')='TRUE' ",
                        "order by 1;");
        
        File file = new File(pFileLocation);

        // If the file appears before this call, nothing is written and no signature is added.
        if (file.createNewFile()) {

            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                Date date = new Date();

                bw.write("# autoupgrade pfile " + date.toString() + System.lineSeparator());

                List<String> rows = sql.quickSQL("CDB$ROOT", query);

                Multimap<String, String> params = processRows(rows);

                // Groups adjacent entries by name, ignoring case, drops repeated values, and writes
                // one name=value line per distinct value; it relies on entries of one name arriving
                // together.
                String tmpName = null;
                List<String> tmpValues = new ArrayList<>();
                for (Map.Entry<String, String> param : params.entries()) {
                    String pName = param.getKey();
                    String value = param.getValue();
                    if (tmpName == null) {
                        // 1st time
                        tmpName = pName;
                        tmpValues.add(value);
                    } else if (tmpName.equalsIgnoreCase(pName)) {
                        if (!tmpValues.contains(value)) {
                            tmpValues.add(value);
                        }
                    } else {
                        // a new pname is encountered
                        for (String s : tmpValues) {
                            bw.write(tmpName + "=" + s + System.lineSeparator());
                        }
                        tmpName = pName;
                        tmpValues.clear();
                        tmpValues.add(value);
                    }
                }

                // don't forget the last one
                if (tmpName != null) {
                    for (String s : tmpValues) {
                        bw.write(tmpName + "=" + s + System.lineSeparator());
                    }
                }
            } catch (SQLException | IOException e) {
                bw.close();
                file.delete();
                throw e;
            }

            bw.close();

            // Appended after the writer is closed, so the signature is the last line of the file.
            addSignatureToFile(pFileLocation);
        }
    }

    /**
     * Return a Multimap with all the unique parameters as key (eg. SGA_TARGET, prefixed by the instance name if any),
     * and values as items of the multimap (duplicated parameters with different values are OK).
     * Parameters matching the ignore pattern and IFILE are filtered out.
     * @param rawRows
     * @return a multimap with all the formatted key/value parameters
     */
    public Multimap<String, String> processRows(List<String> rawRows) {
        Multimap<String, String> output = MultimapLinkedList.create();

        for (String row : rawRows) {
            // Parts are name, spfile value, isspecified, memory value, sid and type; rows with any
            // other count are skipped silently.
            String[] part = row.split(queryDelimiter);
            if (part.length == 6) {
                String pName = part[0];
                String type = part[5];
                // filter params by pattern match

                Matcher matcher = ignoreParams.matcher(pName);
                // if this param matches the filter pattern, and it should be ignored
                if (matcher.matches()) {
                    logger.info(lang.entxt("PFR_IGNORING_PARAMETER", pName));
                    continue;
                } else {
                    // Values of type 3 or 6 are written as they are; all other types are quoted.
                    boolean quoteValue = !(type.equals("3") || type.equals("6"));
                    // The spfile value is quoted whole, never split on commas, unlike the memory
                    // value.
                    String spValues = quoteValue? "'" + part[1].trim() + "'" : part[1].trim();
                    String isSpecified = part[2];
                    String pValues = quoteValue ? formatValue(part[0], part[3]) : part[3];
                    // A sid of '*' yields a name such as "*.sga_target".
                    String instance = part[4].equals("NULL") ? "" : part[4];

                    // IFILE entries never reach the output.
                    if (!pName.equalsIgnoreCase("IFILE")) {
                        if (!instance.equals("")) {
                            pName = instance + "." + pName;
                        }
                        // The spfile value wins when isspecified is TRUE; otherwise the memory
                        // value is used, including for NOSPF rows.
                        if (isSpecified.equalsIgnoreCase("TRUE")) {
                            output.put(pName, spValues);
                        } else {
                            output.put(pName, pValues);
                        }
                    }
                }
            }
        }

        return output;
    }
    
    /**
     * Quotes the value; a comma separated value gets each of its items quoted,
     * except for the parameters in commaParams.
     * @param pName
     * @param input
     * @return formatted input
     */
    private String formatValue(String pName, String input) {
        // Example: "a, b,c" becomes "'a','b','c'", while an "event" value "x,y" becomes "'x,y'".
        Matcher matcher = mValues.matcher(input);
        StringBuilder sb = new StringBuilder();

        if (this.commaParams.contains(pName)) {
            sb.append("'").append(input).append("'");
        } else if (matcher.find()) {
            String[] values = input.split(",");
            for (String value : values) {
                sb.append("'").append(value.trim()).append("',");
            }
            // Drops the comma left after the last item.
            sb.deleteCharAt(sb.length() - 1);
        } else {
            sb.append("'").append(input).append("'");
        }
        return sb.toString();
    }

    private void addSignatureToFile(String sourcePFile) throws IOException {
        File file = new File(sourcePFile);

        // write signature
        SimpleDateFormat dt = new SimpleDateFormat("yyyyyMMddHHmmss");
        String date = dt.format(new java.util.Date());
        String dbuiMark = "# DBUpgradeInspector[" + date + "]" + Constants.NEW_LINE;

        // create our mark
        Writer output = new BufferedWriter(new FileWriter(file, true));
        try {
            output.append(dbuiMark);
        } finally {
            output.close();
        }
    }
}
