package oracle.upgrade.autoupgrade.utils.wallet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Class to parse sqlnet.ora and manipulate it.
 * Comments in the sqlnet.ora are not maintained.
 *
 */
public class SqlNetFile {

    private final Language lang = Language.getInstance();
    private final Path sqlnetFilePath;
    private final UpgLogger logger;
    /**
     * Maps each parameter name, ignoring case, to its chunk index in paramList. paramList holds
     * the file as raw text chunks in file order, each starting at a "NAME =" line, and is written
     * back as is.
     */
    private final Map<String, Integer> paramIdxMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> paramList = new ArrayList<>();
    /**
     * Set by any change; writeUpdatedFile writes only while it is true.
     */
    private boolean isUpdated = false;

    /**
     * Constructor for sqlnet.ora manipulations.
     *
     * @param sqlnetFilePath sqlnet.ora full path filename
     * @param logger an {@link UpgLogger} instance
     */
    public SqlNetFile(Path sqlnetFilePath, UpgLogger logger) {
        this.sqlnetFilePath = sqlnetFilePath;
        this.logger = logger;
        // A null or missing path leaves both collections empty, so every lookup returns null.
        if (sqlnetFilePath != null && Files.exists(sqlnetFilePath)) {
            readParseSqlNet();
        }
    }

    /**
     * Update sqlnet.ora with a new string based on the previous string.
     *
     * @param newValue new value to replace the previous one
     * @param parameter sqlnet.ora parameter
     * @param property property to add/modify
     * @return true if the file has been updated
     */
    public boolean updateSqlnet(String newValue, String parameter, String property) {
        logger.info(lang.entxt("SQLNET_UPDATE", sqlnetFilePath.toString(), parameter, property, newValue));
        String paramDefinition = getDefinition(parameter);
        String oldValue = getPropertyValue(parameter, property);
        
		// Nothing changes when the parameter or property is absent, or when the value already
		// equals newValue.
		if (oldValue == null || oldValue.equals(newValue) || paramDefinition == null) {
			logger.info(lang.entxt("SQLNET_MOD_NO_ACTION", sqlnetFilePath.toString()));
			return false;

		} else {
			// String.replace is literal and acts on the whole entry, so every occurrence of
			// oldValue in it is replaced, not only the one under property.
			paramList.set(paramIdxMap.get(parameter), paramDefinition.replace(oldValue, newValue));
			isUpdated = true;
			logger.info(lang.entxt("SQLNET_MOD_SUCCESS", sqlnetFilePath.toString()));
			return true;
		}
    }

    /**
     * Add parameter to sqlnet.ora.
     * If the parameter exists, sqlnet.ora won't be modified.
     *
     * @param newValue new value for the parameter to add
     * @param parameter sqlnet.ora parameter to add
     * @param property property to add under the param
     * @return true if the file has been updated
     */
    public boolean addParameter(String newValue, String parameter, String property) {
        final String paramDefinition = getDefinition(parameter);

        if (paramDefinition != null) {
            logger.info(lang.entxt("SQLNET_MOD_NO_ACTION", sqlnetFilePath.toString()));
            return false;
        }

        if (property != null) {
            // Appended after all existing entries. For example, parameter P, property Q and value
            // v give "P=" followed by "     (Q = v)" on its own line.
            paramList.add(Constants.NEW_LINE + parameter + "=" + Constants.NEW_LINE + "     (" + property + " = " + newValue + ")" + Constants.NEW_LINE);

        } else {
            paramList.add(Constants.NEW_LINE + parameter + "=" + newValue + Constants.NEW_LINE);
        }

        // Registering the index lets later lookups and updates in this session see the new entry.
        paramIdxMap.put(parameter, paramList.size() - 1);
        isUpdated = true;
        logger.info(lang.entxt("SQLNET_MOD_SUCCESS", sqlnetFilePath.toString()));
        return true;
    }

    /**
     * Get property value from sqlnet.ora.
     * Works only with the format like below:
     * "DIRECTORY = (DIRECTORY=\"/opt/oracle/product/18.3-dbcs/dbhome_1/wallet\")"
     *
     * @param parameter sqlnet.ora parameter to search
     * @param property property to search under the param
     * @return property value or null in case if property not found
     */
    String getPropertyValue(String parameter, String property) {
        logger.info(lang.entxt("SQLNET_SEARCH", sqlnetFilePath.toString(), parameter, property));
        String entry = getDefinition(parameter);

        if (entry == null) {
            logger.info(lang.entxt("SQLNET_SEARCH_RESULT", sqlnetFilePath.toString(), parameter, property, null));
            return null;
        }

        // Newlines become spaces so a definition spread over several lines can be matched as a
        // single line.
        entry = entry.replaceAll(Constants.NEW_LINE, " ");
        Pattern p;
        if (property != null) {
            // property and parameter go into the pattern unescaped, so regex characters in them
            // keep their meaning. The lazy group stops at the first ')':
            // (METHOD_DATA=(DIRECTORY=/u01/w)) yields /u01/w, and quotes around a value are kept.
            p = Pattern.compile("\\(\\s*" + property + "\\s*=(.+?)\\)", Pattern.CASE_INSENSITIVE);

        } else {
            // Without a property, the value is everything after the first "parameter =" up to the
            // end of the entry.
            p = Pattern.compile(parameter + "\\s*=(.+)", Pattern.CASE_INSENSITIVE);
        }

        Matcher m = p.matcher(entry);
        String value = null;
        if (m.find()) {
            value = m.group(1).trim();
        }

        logger.info(lang.entxt("SQLNET_SEARCH_RESULT", sqlnetFilePath.toString(), parameter, property, value));
        return value;
    }

    /**
     * Return entry from sqlnet.ora for given parameter (multiline).
     *
     * @param parameter sqlnet.ora parameter to look up
     * @return entry definition from sqlnet.ora
     */
    String getDefinition(String parameter) {
        if (paramIdxMap.get(parameter) != null) {
            return paramList.get(paramIdxMap.get(parameter));
        }

        return null;
    }

    /**
     * Parsing sqlnet.ora specified in sqlnetfile name member variable.
     * Not all comments are maintained by this parsing.
     */
    private void readParseSqlNet() {
        String sqlnetString;
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("SQLNET_FILE_READ", sqlnetFilePath.toString()));

        try {
            sqlnetString = String.join(Constants.NEW_LINE, Utilities.readFileToAry(sqlnetFilePath.toString()));
        } catch (IllegalArgumentException e) {
            logger.warn(lang.entxt("SQLNET_FILE_READ_ERROR", sqlnetFilePath.toString()));
            // A read failure surfaces as IllegalStateException, which Wallet.copyTNSWallet catches
            // to report failure.
            throw new IllegalStateException(lang.txt("SQLNET_FILE_READ_ERROR", sqlnetFilePath.toString()));
        }

        // A parameter is a name at the very start of a line followed by '='. Indented lines stay
        // in the preceding chunk.
        Pattern p = Pattern.compile("^([A-Za-z0-9_.]+)\\s*=", Pattern.MULTILINE | Pattern.DOTALL);
        Matcher m = p.matcher(sqlnetString);
        int oldStartPos = 0;
        // Text before the first parameter, such as leading comments, is stored under the key "#".
        String oldParameter = "#";
        while (m.find()) {
            if (m.start() > 0) {
                // The chunk ends one character before the next name, dropping the line break that
                // separated them.
                paramList.add(sqlnetString.substring(oldStartPos, m.start() - 1));
                // A repeated name re-points the key to the later chunk. The earlier chunk stays in
                // paramList but can no longer be looked up.
                paramIdxMap.put(oldParameter, paramList.size() - 1);
            }
            oldParameter = m.group(1);
            oldStartPos = m.start();
        }

        // oldParameter is never null, so the tail is always stored, or the whole text when no
        // parameter is found.
        if (oldParameter != null) {
            paramList.add(sqlnetString.substring(oldStartPos));
            paramIdxMap.put(oldParameter, paramList.size() - 1);
        }

        logger.info(lang.entxt("END") + lang.entxt("SQLNET_FILE_READ", sqlnetFilePath.toString()));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Write sqlnet.ora file.
     * If no changes have been made to the file we won't overwrite so doesn't affect file timestamp.
     * @return true if successful, false if failed.
     */
    public boolean writeUpdatedFile() {
        if (isUpdated) {
            try {
                logger.info(lang.entxt("SQLNET_WRITE", sqlnetFilePath.toString()));
                Utilities.writeAryToFile(paramList, sqlnetFilePath.toString());
            } catch (UpgException e) {
                logger.warn(lang.entxt("SQLNET_WRITE_ERR", sqlnetFilePath.toString()));
                return false;
            }

            // Left true on failure so a later call tries the write again.
            isUpdated = false;
        }

        // Also true when nothing changed, since the file is then left untouched.
        return true;
    }

    /**
     * Return the sqlnet.ora path.
     *
     * @return sqlnet.ora path
     */
    @Override
    public String toString() {
        return sqlnetFilePath.toString();
    }
}
