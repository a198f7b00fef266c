package oracle.upgrade.commons.dbinspector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.Result;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * This is base class that contains definition of the check
 *  Informational properties: minIncVersion, maxExcVersion, 
 *      stage, severity, PDBCompatible, fixable
 *  Utility properties: logger, engine, uc
 *  The RunScope property control when the check is run.
 */

public abstract class Check {

    /**
     * PDB compatible descriptor - TRUE means the check can be run in PDB.
     */
    protected boolean PDBCompatible;
    /**
     * Fixable property - TRUE means the check provides a fixup.
     */
    protected boolean fixable;
    protected String minIncVersion;
    protected String maxExcVersion;

    /**
     * Severity of the issue reported by the check
     */
    public enum Severity {
        SUCCESS,
        INFO,
        WARNING,
        ERROR,
        RECOMMEND
    }

    /**
     * Indicates the moment the inspector can run a check
     */
    public enum RunScope {
        PREUPGRADE,
        AUTOUPGRADE,
        ALL          // default scope
    }

    public enum ExecutionMode {

        /**
         * only one of checks with mode=EXCLUSIVE can be running
         */
        EXCLUSIVE,
        SHARED;
    }

    /**
     * "NONE" until a subclass sets a release.
     */
    protected String introducedInRelease = "NONE";
    protected String removedInRelease = "NONE";
    /**
     * Stage property define when the check needs to be executed
     */
    protected Stage stage;
    /**
     * Check severity
     */
    protected Severity severity;

    private String[] messageData;
    private final String checkName;
    /**
     * Keyword returned by a check that found no issue
     */
    protected static final String CHK_SUCCESS = "SUCCESS";
    /**
     * Keyword returned by a check that found an issue without message data
     */
    protected static final String CHK_FAILURE = "FAILURE";
    /**
     * Checks run in every scope unless a subclass narrows this.
     */
    protected RunScope runScope = RunScope.ALL;
    /**
     * Checks are exclusive unless a subclass declares SHARED.
     */
    protected ExecutionMode mode = ExecutionMode.EXCLUSIVE;

    protected boolean serialFixUp = false;
    /**
     * Defaults to -128, the smallest byte value, until a subclass assigns its own weight.
     */
    protected byte weight = Byte.MIN_VALUE;

    protected boolean allowNextStage = false;
    /**
     * Delimiter used to pass data to the resource signature
     */
    protected static final String DELIMITER_CHAR = "#";
    /**
     * -1 is passed unchanged to every quickSQL call made by this check unless a subclass calls
     * setTimeOut first.
     */
    private long CHECK_TIME_OUT = -1;

    /**
     * Both bundles load once, when the class is initialised, so a missing bundle stops every check
     * from loading. Lookups search them in list order, and the first bundle that holds a key wins.
     */
    private final static List<ResourceBundle> checksText
            = Arrays.asList(ResourceBundle.getBundle("resources.preupgrade.config.preupgrade_messages"),
                    ResourceBundle.getBundle("resources.common.templates.checks_messages"));
    /**
     * SQL executor against the source or the target home, depending on the
     * engine stage
     */
    protected final ExecuteSql sql;
    /**
     * Logger taken from the engine, used by the check to save log msgs and
     * exceptions
     */
    protected final UpgLogger logger;
    /**
     * Matches message texts that expect table output
     */
    private final static Pattern tablePattern = Pattern.compile(".*<Tableout.*");
    protected final ChecksEngine engine;
    /**
     * UpgradeConfig taken from the engine
     */
    protected final UpgradeConfig uc;

    /**
     * Binds the check to the engine: logger, upgrade configuration and the SQL
     * executor (source home for PRECHECKS and PREFIXUPS, target home
     * otherwise).
     *
     * @param engine
     */
    public Check(ChecksEngine engine) {
        this.engine = engine;
        // The upper-cased class name is also the middle part of every message key, as in
        // CHECK.<NAME>.RULE, so renaming a check class changes which texts it finds.
        this.checkName = Utilities.getClassName(getClass()).toUpperCase();
        this.logger = engine.getAutoUpgLogger();
        this.uc = engine.getUpgradeConfig();
        // The executor is chosen once, from the engine stage at construction. A check built during
        // PRECHECKS or PREFIXUPS keeps the source home even if the engine stage changes later.
        if (engine.getStage() == Stage.PRECHECKS || engine.getStage() == Stage.PREFIXUPS) {
            this.sql = ExecuteSql.execFromSource(logger, engine.getUpgradeConfig());
        } else {
            this.sql = ExecuteSql.execFromTarget(logger, engine.getUpgradeConfig());
        }
    }

    /**
     * Returns the code of the check
     *
     * @param oh the Oracle home
     * @param conName the container
     * @return Action.type= sql or java and String.code= the sql to be executed
     * or the result of the java code
     * @throws Exception
     */
    public abstract Action checkCode(String oh, String conName) throws Exception;

    /**
     * The code to fix the issue caught by the check. If run is false only the
     * code fix is built instead of performing the action.
     *
     * @param oh
     * @param conName
     * @param run - switch to toggle execution
     * @return
     * @throws Exception
     */
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        // Default for checks without a fixup. presentInDb stores this null as the fixup action of
        // the result.
        return null;
    }

    /**
     * Attempt to fix the problem
     *
     * @param oh
     * @param conName
     * @return
     */
    final FixupResult runFix(String oh, String conName, boolean run) {
        String errorMessage = "";
        boolean runtimeError = false;
        try {
            Action fixUpAction = this.fixUpCode(oh, conName, run);
            if (fixUpAction.getType() == Action.Type.JAVA) {
                fixUpAction.getCode();
            } else {
                // The header line goes first so that the logged SQL output can be traced back to
                // this check.
                String outHeader = "# " + checkName;
                List<String> out = sql.quickSQL(conName, fixUpAction.getCode(), CHECK_TIME_OUT);
                out.add(0, outHeader);
                logger.info(String.join(System.lineSeparator(), out));
            }
        } catch (InterruptedException ie) {
            errorMessage += Utilities.formatTrace(ie);
            runtimeError = true;
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            errorMessage += Utilities.formatTrace(e);
            runtimeError = true;
        }
        // errorMessage stays "" and runtimeError stays false when the fix ran without an
        // exception.
        return new FixupResult(checkName, conName, errorMessage, runtimeError);
    }

    /**
     * Runs the check on the container and builds its result
     *
     * @param oh
     * @return
     */
    final ResultGear presentInDb(String oh, String conName) {
        Action checkAction = null;
        Action fixUpAction = null;
        HashMap<String, String> data = new HashMap<>();
        Result action = new Result();
        Result rule = new Result();
        Result brokenRule = new Result();
        String errorMessage = null;
        boolean executionError = false;
        boolean success = false;
        // Sentinel for "no output". An empty SQL result maps to it, and a Java check whose code is
        // literally NOTHING is treated the same way: as a failed run, not a finding.
        String NORESULT = "NOTHING";
        // getting the result
        try {
            this.messageData = null;
            checkAction = this.checkCode(oh, conName);
            String checkResult;
            if (checkAction.getType() == Action.Type.JAVA) {
                checkResult = checkAction.getCode();
            } else {
                List<String> tmp = sql.quickSQL(conName, checkAction.getCode(), CHECK_TIME_OUT);
                // Only the first row of the SQL output is used as the check result.
                checkResult = tmp.isEmpty() ? NORESULT : tmp.get(0);
            }
            if (checkResult.equals(NORESULT)) {
                throw new Exception(checkName + " failed running on " + conName);
            }
            // Only an exact "SUCCESS" counts as no issue. Any other text, including different
            // case, is reported as an issue.
            success = checkResult.equals(CHK_SUCCESS);
            if (!success) {
                // Text other than the keyword is split on '#' into message data. For example,
                // "USERS#10" fills {1} with USERS and {2} with 10 in the texts below.
                if (!checkResult.equals(CHK_FAILURE)) {
                    // It's not only the keyword
                    this.setMessageData(checkResult);
                }
                String RULE = "CHECK." + checkName + ".RULE";
                String BROKEN_RULE = "CHECK." + checkName + ".BROKEN_RULE";
                String ACTION = "CHECK." + checkName + ".ACTION";

                // This must run after setMessageData, because placeholder substitution reads the
                // messageData field.
                String rawRule = getStringFromKey(RULE);
                String rawAction = getStringFromKey(ACTION);
                String rawBrokenRule = getStringFromKey(BROKEN_RULE);

                data.put("RULE", rawRule);
                data.put("BROKEN_RULE", rawBrokenRule);
                data.put("ACTION", rawAction);
                // run=false only builds the fix code, so nothing is changed while the check is
                // being evaluated.
                fixUpAction = fixUpCode(oh, conName, false);
                // check if tables or text
                action = packageResult(rawAction);
                rule = packageResult(rawRule);
                brokenRule = packageResult(rawBrokenRule);
            }

        } catch (Exception e) {
            logger.warn("Error executing check " + checkName + "[" + conName + "]");
            logger.debug("Error executing check " + checkName + "[" + conName + "]");
            errorMessage = Utilities.formatTrace(e);
            executionError = true;
        }
        // messageData is an instance field that is set only when a result carries data. It is
        // cleared at the start of each call on the same check.
        List<String> tmp = messageData != null ? Arrays.asList(messageData) : new ArrayList<>();

        // The stage text also goes through placeholder substitution. The fallback maps any stage
        // name starting with PRE to PRE, and every other stage to POST.
        String fixAtStage = "PRE";
        try {
            fixAtStage = getStringFromKey("CHECK." + checkName.toUpperCase() + ".FIXUP_STAGE");
        } catch (Exception ee) {
            if (stage.name().toUpperCase().startsWith("PRE")) {
                fixAtStage = "PRE";
            } else {
                fixAtStage = "POST";
            }
        }
        return new ResultGear(success, conName, errorMessage, executionError,
                new CheckResult(checkName, checkAction, fixUpAction, data, stage, fixAtStage, severity, fixable, allowNextStage, action, rule, brokenRule, tmp),
                checkName);
    }

    /**
     * Create Result object which contain text or text and table from input
     * format of this func: <text>TT[headerValue1|headerValue2|headerValue3
     * [value1|value2|value3]], rows separated by new lines
     *
     * @param input
     * @return
     */
    private Result packageResult(String input) {
        // Text without the "TT[" marker becomes a plain text result.
        if (!input.contains("TT[")) {
            return new Result(input);
        }

        List<List<String>> table = new ArrayList<>();
        // Only the first "TT[" splits the text. For "Found:TT[A|B\n1|2]", the text is "Found:" and
        // the rows are [A,B] and [1,2].
        int tPoint = input.indexOf("TT[");
        String text = input.substring(0, tPoint);

        String plainTable = input.substring(tPoint, input.length());
        // Every "TT", "[" and "]" in the table part is removed, including inside cell values, so a
        // cell "ATTR" becomes "AR".
        plainTable = plainTable.replace("TT", "").replace("[", "").replace("]", "");
        List<String> rows = Arrays.asList(plainTable.split("\n"));
        for (String row : rows) {
            List<String> itemsInRow = new ArrayList<>();
            // String.split drops trailing empty strings, so the row "a|b|" gives two cells, not
            // three.
            itemsInRow.addAll(Arrays.asList(row.split("\\|")));
            table.add(itemsInRow);
        }
        return new Result(text, table);
    }

    /**
     * Will be used only in the case there is message data passed
     *
     * @param messageData
     */
    private void setMessageData(String messageData) {
        // Trailing empty fields are dropped, while inner ones stay: "A##B" gives A, "" and B.
        this.messageData = messageData.split(DELIMITER_CHAR);
    }

    /**
     * Return name of the check, it is also part of the message keys
     *
     * @return
     */
    public String getCheckName() {
        return this.checkName;
    }

    /**
     * Looks up the text of the key in the resources and replaces the {n}
     * placeholders with the message data; table data replaces the whole text
     * when the text expects table output
     *
     * @param key
     * @return
     */
    private String getStringFromKey(String key) {
        String txt = findTextInResources(key);
        if (messageData != null) {
            int idx = 0;
            int sIdx = 1;
            // Placeholders are 1-based: messageData[0] fills {1}, messageData[1] fills {2}, and so
            // on. A placeholder with no matching item stays in the text.
            while (idx < messageData.length) {
                Matcher matcher = tablePattern.matcher(txt);
                // When the text contains "<Tableout" and an item starts with "TT[", that item
                // replaces the whole text. Later items are then substituted into the table text
                // instead.
                if (matcher.find() && messageData[idx].startsWith("TT[")) {
                    txt = messageData[idx];
                } else {
                    txt = txt.replace("{" + sIdx + "}", messageData[idx]);
                }

                idx++;
                sIdx++;
            }
        }
        return txt;
    }

    /**
     * Find key value in the resources
     *
     * @param key
     * @return
     */
    private String findTextInResources(String key) {
        for (ResourceBundle rb : checksText) {
            if (rb.containsKey(key)) {
                return rb.getString(key);
            }
        }
        // A missing key does not throw. The marker text is returned and then shown as the message.
        return "TEXT_NOT_FOUND_" + key;
    }

    /**
     * Flag to allow run in PDB.
     *
     * @return
     */
    public boolean isPDBCompatible() {
        return PDBCompatible;
    }

    /**
     * Whether the check provides a fixup.
     * @return 
     */
    public boolean isFixable() {
        return fixable;
    }

    public String getMinIncVersion() {
        return minIncVersion;
    }

    public String getMaxExcVersion() {
        return maxExcVersion;
    }

    public Stage getStage() {
        return stage;
    }

    public Severity getSeverity() {
        return severity;
    }

    /**
     * A new value affects only SQL calls that start after this call.
     */
    protected final void setTimeOut(long CHECK_TIME_OUT) {
        this.CHECK_TIME_OUT = CHECK_TIME_OUT;
    }

    RunScope getRunScope() {
        return runScope;
    }

    public boolean isSerialFixUp() {
        return serialFixUp;
    }

    byte getWeight() {
        return this.weight;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public ExecutionMode getMutexMode() {
        return this.mode;
    }

}
