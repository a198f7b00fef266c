package oracle.upgrade.commons.sql;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.ReadInputStream;

/**
 * Handles requests for executing SQL's.
 */
public class ExecuteSql {

    private final UpgLogger logger;
    private final UpgradeConfig upgCfg;
    private final ExecutionEnv env;
    private final String userNamePwd;
    /**
     * Synchronized because quickSQL may run on several threads while stopAllSql walks the same
     * list from another thread.
     */
    private final List<SQLClient> sqlClients = Collections.synchronizedList(new ArrayList<SQLClient>());

    // This is used to test
    private static final File AUTOUPGRADE_TEST_FILE = new File("autoupgrade_test.dat");

    private static final Language lang = Language.getInstance();
    private static final String SQL_SET_CONTAINER = "alter session set container=";
    private static final String NEW_LINE = Constants.NEW_LINE;
    private static final String SQL_SETTINGS_ECHO_ON = "set echo on time on timing on";
    private static final String SQL_SETTINGS_ECHO_OFF = "set echo off heading off pagesize 0 linesize 5000";
    private static final String SQL_SETTINGS_FEEDBACK_OFF = " feedback off";
    private static final String SQL_SETTINGS_FEEDBACK_ON = " feedback on";

    private static final String SERVEROUTPUT_ON = " serveroutput on";

    /**
     * Default Style for DB queries
     */
    private static final String DEFAULT_STYLE
            = "set echo off heading off pagesize 0 linesize 5000 feedback off verify off long 5000";
    private static final String SPACE = " ";
    private static final String EQUAL_MSG = "=";
    private static final String EXIT_SQLPLUS = "exit\n";
    /**
     * Any value of zero or below makes quickSQL wait with no limit.
     */
    private static final long DEFAULT_TIMEOUT = -1;

    /**
     * Error from SQLPlus or SQLCl
     */
    private static final Pattern COMMON_ERRORS = Pattern.compile("^(ORA-|PLS-|Warning|SP2-)");

    private static final String SQL_COMMAND_MSG = lang.entxt("SQL_COMMAND") + SPACE + lang.entxt("COMMAND");
    private static final String SQL_COMMANDS_MSG = lang.entxt("SQL_COMMAND") + SPACE + lang.entxt("COMMANDS");
    private static final String SQL_SENDING_CMDS_MSG = lang.entxt("SENDING") + SPACE + lang.entxt("COMMANDS");
    private static final String SQL_SENDING_CMD_MSG = lang.entxt("SENDING") + SPACE + lang.entxt("COMMAND") + ": ";
    private static final String SQL_START_SQLPLUS_MSG = lang.entxt("START") + SPACE + lang.entxt("SQL_COMMAND");
    private static final String SQL_PROCESS_FAILEDEN = lang.entxt("CREATE_PROCESS") + SPACE
            + lang.entxt("SQL_COMMAND") + SPACE + lang.entxt("FAILED");
    private static final String SQL_PROCESS_FAILEDLOC = lang.txt("CREATE_PROCESS") + SPACE
            + lang.txt("SQL_COMMAND") + SPACE + lang.txt("FAILED");

    private static final String SQL_EXECUTE_MSG = lang.entxt("EXECUTING_CMDS") + SPACE + SQL_COMMANDS_MSG;
    private static final String CONTAINER_MSG = lang.entxt("CONTAINER_NAME") + SPACE + EQUAL_MSG + SPACE;
    private static final String PROCESS_MSG = lang.entxt("PROCESS") + SPACE + EQUAL_MSG + SPACE;

    /**
     * Constructor
     *
     * @param env     the executer environment
     * @param logger  logger
     * @param upgCfg  upgConfig
     */
    private ExecuteSql(ExecutionEnv env, UpgLogger logger, UpgradeConfig upgCfg) {
        this.logger = logger;
        this.upgCfg = upgCfg;
        this.env = env;

        // The credentials can be overridden with the last line of autoupgrade_test.dat

        List<String> testAry = null;
        // The file is looked up relative to the working directory. Only its last line is used, as
        // the logon string. When the file is missing, empty or unreadable, "/" is kept and sqlplus
        // logs on with OS authentication as sysdba.
        if(AUTOUPGRADE_TEST_FILE.exists()) {
            try {
                testAry = Utilities.readFileToAry(AUTOUPGRADE_TEST_FILE.getName());
            } catch (IllegalArgumentException e) {
                // It failed as it was not found, so we use the default "/" if that is the case.
            }
        }
        if(testAry != null && testAry.size() > 0) {
            // There is a rule here. I will take the last element
            userNamePwd = testAry.get(testAry.size() - 1);
        } else {
            userNamePwd="/";
        }
    }

    /**
     * Get a SQL from the source environment
     * @param logger logger
     * @param upgCfg config
     * @return ExecuteSQL that will be executed over the source environment
     */
    public static ExecuteSql execFromSource(UpgLogger logger, UpgradeConfig upgCfg) {
        return new ExecuteSql(ExecutionEnv.getSourceEnv(upgCfg), logger, upgCfg);
    }

    /**
     * Get a SQL from the target environment
     * @param logger logger
     * @param upgCfg config
     * @return ExecuteSQL that will be executed over the target environment
     */
    public static ExecuteSql execFromTarget(UpgLogger logger, UpgradeConfig upgCfg) {
        return new ExecuteSql(ExecutionEnv.getTargetEnv(upgCfg), logger, upgCfg);
    }

    /**
     * Get a SQL from another environment
     * @param logger logger
     * @param upgCfg config
     * @param selectDB which db to execute
     * @return ExecuteSQL that will be executed over the selected environment
     */
    public static ExecuteSql execFromWhich(UpgLogger logger, UpgradeConfig upgCfg, ExecutionEnv.SelectDB selectDB) {
        return new ExecuteSql(ExecutionEnv.getEnv(upgCfg, selectDB), logger, upgCfg);
    }

    /**
     * Get a SQL executer without UpgradeConfig, using a default configuration
     * @param oracleHome oracle_home
     * @param oracleSid oracle_sid
     * @param tnsAdmin tns_admin
     * @param logger logger
     * @return basicExecution ExecuteSql
     */
    public static ExecuteSql execNoConfig(String oracleHome, String oracleSid, String tnsAdmin, UpgLogger logger) {
        // The SID serves as both the first and second builder argument, and the other values are
        // placeholders. Analyze mode is used.
        UpgradeConfig defaultCfg = new UpgradeConfigBuilder(oracleSid, oracleSid, "UNKNOWN", "UNKNOWN",
                DeployMode.ANALYZE).build();

        return new ExecuteSql(ExecutionEnv.getBasicEnv(oracleHome, oracleSid, tnsAdmin), logger, defaultCfg);
    }

    /**
     * Function to execute sql commands in a given process and return results to
     * the caller
     *
     * @param conName container name, or null for none
     * @param process the process object
     * @param sqlCommands the sqlCommands to execute
     * @param fileName the file to store the output
     * @param isEchoOff to print input sql statements
     * @param isFeedbackOff feedback on or off
     * @return the output of the commands
     */
    private String executeSql(String conName, Process process, List<String> sqlCommands, String fileName,
            Boolean isEchoOff, Boolean isFeedbackOff) {
        StringBuffer retResult = new StringBuffer();
        String containerName = conName != null ? conName : lang.entxt("NONE");
        String processMsg = process != null ? process.toString() : "0";
        String startMsg = CONTAINER_MSG + containerName + SPACE + PROCESS_MSG + processMsg;
        String msg = "";
        String msgeng = null;
        String msgloc = null;
        String settings = (isEchoOff ? SQL_SETTINGS_ECHO_OFF : SQL_SETTINGS_ECHO_ON)
                + (isFeedbackOff ? SQL_SETTINGS_FEEDBACK_OFF : SQL_SETTINGS_FEEDBACK_ON) + ";" + NEW_LINE;

        String sqlStatement = "";

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + startMsg);
        if (process == null) {
            msgeng = lang.entxt("INVALID_PROCID");
            msgloc = lang.txt("INVALID_PROCID");
            logger.info(msgeng, msgloc);
            logger.info(lang.entxt("END") + startMsg);
            logger.info(lang.entxt("STOP"));
            return fileName;
        }

        try {
            List<String> additionalSQL = new ArrayList<String>();
            additionalSQL.add(settings);
            if (conName != null) {
                additionalSQL.add("alter session set \"_oracle_script\"=true;\n");
                additionalSQL.add(SQL_SET_CONTAINER + conName + ";");
                additionalSQL.add("alter session set \"_oracle_script\"=false;\n");
                additionalSQL.add(settings);
            }
            // The setup lines are inserted at the front of the caller's list, so the list must be
            // mutable and is changed for the caller. After this call it starts with the settings
            // line. When a container is given, the container switch, wrapped in "_oracle_script"
            // true and false, follows, and then the settings line again.
            sqlCommands.addAll(0, additionalSQL);
            logger.info(lang.entxt("BEGIN") + SQL_SENDING_CMDS_MSG);

            OutputStream outputStream = process.getOutputStream();
            PrintWriter sqlplusPrintWriter = new PrintWriter(outputStream);

            for (String sql : sqlCommands) {
                msg = SQL_SENDING_CMD_MSG + sql;
                logger.info(lang.entxt("BEGIN") + msg);
                sqlStatement = sql + NEW_LINE;
                // With echo on, each statement is first printed with PROMPT, so the output shows
                // what was sent before its result.
                if (!isEchoOff) {
                    sqlplusPrintWriter.println("PROMPT " + sqlStatement);
                }
                sqlplusPrintWriter.println(sqlStatement);
                logger.info(lang.entxt("END") + msg);
            }

            // Closing the writer closes sqlplus stdin. Sqlplus then reaches end of input and exits
            // on its own, so no exit command is sent and the waitFor below can return.
            sqlplusPrintWriter.close();
            logger.info(lang.entxt("END") + SQL_SENDING_CMDS_MSG);

            // Process the SQL command response
            logger.info(lang.entxt("BEGIN") + lang.entxt("RETRIEVING_RESULTS"));
            StringBuffer stdout = new StringBuffer();
            Thread stdoutThread = ReadInputStream.asynchronousRead(process.getInputStream(), stdout, fileName, logger);
            
            // The reader thread is joined before waitFor so that all output has been collected
            // into stdout, and into fileName when one is given, before the result is built.
            stdoutThread.join();
            process.waitFor();
            logger.info(lang.entxt("END") + lang.entxt("RETRIEVING_RESULTS"));
            logger.info(lang.entxt("END") + startMsg);
            retResult.append(stdout);
            
        } catch (InterruptedException e) {
            msgeng = lang.entxt("INTERRUPTED_ERROR") + e.getMessage();
            msgloc = lang.txt("INTERRUPTED_ERROR");
            logger.error(msgeng, e, msgloc);
        }

        logger.info(lang.entxt("STOP"));
        return retResult.toString();

    }

    /**
     * Sends a SQL script to an already running SQLPlus process.
     * @param process the process
     * @param conName container name
     * @param sqlScript script to be executed
     * @param uc Upgrade config
     * @param forceReadWrite if true will open the sqlplus as read write
     * @param keepProcessOpen called leave the session open
     * @throws IOException on error
     * @throws InterruptedException  on error
     */
    public void executeSqlScript(Process process, String conName, String sqlScript, UpgradeConfig uc, boolean forceReadWrite, boolean keepProcessOpen)
            throws IOException, InterruptedException {

        // Only a bare path gets "@" and a newline. A script that already starts with "@" is sent
        // as given, so it must carry its own newline to run.
        if(!sqlScript.startsWith("@")) {
            sqlScript = "@" + sqlScript + "\n";
        }
        OutputStream stdin = process.getOutputStream();
        sendSqlCmdToSqlPlus(stdin, conName, sqlScript, uc, forceReadWrite);

        // With keepProcessOpen no exit is written. The caller must end the session and wait for
        // the process.
        if(!keepProcessOpen) {
            stdin.write(EXIT_SQLPLUS.getBytes());
            stdin.flush();
            process.waitFor();
        }
    }

    /**
     * This method returns the first line of the result of the query
     * @param conName container
     * @param query statement to return
     * @param logError if the log should be error or info
     * @return the return of the value or null
     * @throws SQLException on error
     */
    public String simpleQuery(String conName, String query, boolean logError) throws SQLException {
        List<String> queryList = quickSQL(conName, query, DEFAULT_TIMEOUT, false, logError);
        // The value is the first non-blank output line, or null when there was none. Serveroutput
        // stays off so that no DBMS_OUTPUT lines come before the value.
        return queryList != null && queryList.size() > 0 ? queryList.get(0) : null;
    }

    public String simpleQuery(String conName, String query) throws SQLException {
        return simpleQuery(conName, query, true);
    }

    public String simpleQuery(String query) throws SQLException {
        return simpleQuery(null, query);
    }

    public String simpleQueryNoError(String conName, String query) {
        return simpleQueryNoError(conName, query, true);
    }

    public String simpleQueryNoError(String conName, String query, boolean logError) {
        try {
            return simpleQuery(conName, query, logError);
        } catch (SQLException e) {
            // Any SQL error or timeout is returned as null, so null covers both "no rows" and
            // "failed".
            return null;
        }
    }

    public String simpleQueryNoError(String query) {
        return simpleQueryNoError(null, query);
    }

    public List<String> quickSQL(String conName, String query) throws SQLException {
        return quickSQL(conName, query, DEFAULT_TIMEOUT, true, true);
    }

    public List<String> quickSQL(String conName, String query, boolean serveroutput) throws SQLException {
        return quickSQL(conName, query, DEFAULT_TIMEOUT, serveroutput, true);
    }

    public List<String> quickSQL(String conName, String query, long TIMEOUT) throws SQLException {
        return quickSQL(conName, query, TIMEOUT, true, true);
    }

    /**
     * This method will simply handle a sqlStatement to the given env.
     * the call will be blocking.
     * The user can configure a TIMEOUT
     * @param conName container name
     * @param query the query to handle
     * @param TIMEOUT timeout -1 means don't care
     * @param serveroutput if you want serveroutput
     * @param logError if the log should be error or info
     * @return the result of the query
     */
    public List<String> quickSQL(String conName, String query, long TIMEOUT, boolean serveroutput, boolean logError) throws SQLException {
        // A null query returns an empty list without starting sqlplus. Callers get an empty list,
        // not an exception.
        if(query == null) {
            return new ArrayList<>();
        }
        SQLClient sqlClient = new SQLClient(env, conName, upgCfg, query, serveroutput, logError);
        Thread qSQL = new Thread(sqlClient, "quickSQL");
        sqlClients.add(sqlClient);

        try {
            qSQL.start();

            // A timeout above zero is in milliseconds. Zero or -1 waits with no limit.
            if(TIMEOUT > 0) {
                qSQL.join(TIMEOUT);
            } else {
                qSQL.join();
            }
            // The thread is still alive only when the timed join ran out. In that case run has not
            // set cleanExecution, which stays false. The finally block then destroys the process,
            // so this call ends with a SQLException.
            if(qSQL.isAlive()) {
                if(logError) {
                    logger.warn(lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED", TIMEOUT, query, conName));
                } else {
                    if (TIMEOUT == -1) {
                        logger.warn(lang.entxt("SC_QUICK_INTERRUPTED", query, conName));
                    } else {
                        logger.info(lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED_INFO", TIMEOUT, query, conName));
                    }
                }
            }

        } catch (InterruptedException e) { // This is thrown if INTERRUPTED
            logger.warn(lang.entxt("SQLCLIENT.QUICKSQL.JOIN_INTERRUPTED", query, conName));
            // The interrupt flag is set again so code further up can still see the interrupt.
            Thread.currentThread().interrupt();
        } finally {
            // This runs on every path, including timeout and interrupt, so no sqlplus process is
            // left running. The client is also removed from sqlClients so that stopAllSql no
            // longer reaches it.
            sqlClient.stopProcess();
            sqlClients.remove(sqlClient);
        }

        if(!sqlClient.wasExecutionFine()) {
            throw new SQLException(sqlClient.getError());
        }
        return sqlClient.getResult();
    }

    private void sendSqlCmdToSqlPlus(OutputStream stdin, String conName, String cmd, UpgradeConfig uc, boolean forceReadWrite) throws IOException {
        if (forceReadWrite) {
            // The seed is switched to read write only for the command, inside "_oracle_script". It
            // is then closed and opened read only again. conName must not be null when
            // forceReadWrite is set on a CDB.
            if (uc.isCdb() && conName.equals("PDB$SEED")) {
                logger.info(lang.entxt("ES_ORACLE_SCRIPT_ON"));
                stdin.write("alter session set \"_oracle_script\"=true;\n".getBytes());
                stdin.flush();

                logger.info(lang.entxt("ES_CLOSING", uc.getDbName(), conName));
                stdin.write("alter pluggable database close immediate force instances=all;\n".getBytes());
                stdin.flush();

                logger.info(lang.entxt("ES_OPENING_RW", uc.getDbName(), conName));
                stdin.write("alter pluggable database open read write;\n".getBytes());
                stdin.flush();

                logger.info(lang.entxt("ES_EXECUTING_SQL", cmd, uc.getDbName(), conName));
                stdin.write(cmd.getBytes());
                stdin.flush();

                logger.info(lang.entxt("ES_CLOSING", uc.getDbName(), conName));
                stdin.write("alter pluggable database close immediate force instances=all;\n".getBytes());
                stdin.flush();

                logger.info(lang.entxt("ES_OPENING_RO", uc.getDbName(), conName));
                stdin.write("alter pluggable database open read only;\n".getBytes());
                stdin.flush();

            } else if (uc.isCdb() && uc.getPdbNamesList().contains(conName)) {
                logger.info(lang.entxt("ES_CLOSING",uc.getDbName(), conName));
                stdin.write("alter pluggable database close immediate force instances=all;\n".getBytes());
                stdin.flush();

                logger.info(lang.entxt("ES_OPENING_RW",uc.getDbName(), conName));
                stdin.write("alter pluggable database open read write;\n".getBytes());
                stdin.flush();

                logger.info(lang.entxt("ES_EXECUTING_SQL", cmd, uc.getDbName(), conName));
                stdin.write(cmd.getBytes());
                stdin.flush();
            } else {
                logger.info(lang.entxt("ES_EXECUTING_SQL", cmd, uc.getDbName(), conName));
                stdin.write(cmd.getBytes());
                stdin.flush();
            }
        } else {
            logger.info(lang.entxt("ES_EXECUTING_SQL", cmd, uc.getDbName(), conName));
            stdin.write(cmd.getBytes());
            stdin.flush();
        }
    }

    /**
     * Executes the SQL commands in a SQL plus, with feedback following the echo setting
     *
     * @param sqlCommands the commands to execute
     * @param conName container name
     * @param fileName the file to store the output
     * @param isEchoOff to print input sql statements
     * @return The response from SQLPlus
     */
    public String doSqlCmds(List<String> sqlCommands, String conName, String fileName, Boolean isEchoOff) {
        return doSqlCmds(sqlCommands, conName, fileName, isEchoOff, isEchoOff);
    }

    /**
     * Executes the SQL commands in a SQL plus
     *
     * @param sqlCommands the commands to execute
     * @param conName container name
     * @param fileName the file to store the output
     * @param isEchoOff to print input sql statements
     * @param isFeedbackOff feedback on or off
     * @return The response from SQLPlus
     */
    public String doSqlCmds(List<String> sqlCommands, String conName, String fileName, Boolean isEchoOff, Boolean isFeedbackOff) {

        String oracleHome = env.getOracleHome();
        String oracleSid = env.getOracleSid();
        ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
        Process process = null;
        String containerName = conName != null ? conName : lang.entxt("NONE");
        String fileNam = fileName != null ? fileName : lang.entxt("NONE");
        String processMsg = "0";
        String startMsg = lang.entxt("ORACLE_HOME")
                + EQUAL_MSG + oracleHome + SPACE
                + lang.entxt("ORACLE_SID") + EQUAL_MSG + oracleSid + SPACE
                + SQL_COMMAND_MSG + EQUAL_MSG + (sqlCommands.size() > 0 ? sqlCommands.get(0) : lang.entxt("NONE")) + SPACE
                + CONTAINER_MSG + containerName + SPACE
                + lang.entxt("FILENAME") + EQUAL_MSG + fileNam + SPACE
                + lang.entxt("ECHO") + EQUAL_MSG + isEchoOff.toString();

        String sqlRetBuffer = null;
        List<String> runCommand = new ArrayList<String>();
        String oracleBin = oracleHome + File.separator + "bin";
        String sqlPlus = oracleBin + File.separator + "sqlplus";

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + startMsg);

        // On Windows sqlplus is started through the command shell with /C.
        if (Constants.IS_WINDOWS) {
            runCommand.add(Constants.WINDOWS_CMD_PTH);
            runCommand.add("/C");
        }
        runCommand.add(sqlPlus);
        // -l tries the logon only once, so a failed logon ends sqlplus instead of prompting for
        // credentials on stdin. -s is added only with echo off, to drop the banner.
        runCommand.add("-l");
        if (isEchoOff) {
            runCommand.add("-s");
        }
        // Logon string and "as sysdba" go in as one argument.
        runCommand.add(userNamePwd + " as sysdba");

        logger.info(lang.entxt("BEGIN") + SQL_START_SQLPLUS_MSG);

        process = executeProcess.startProcess(runCommand);
        if (process != null) {
            processMsg = process.toString();
            logger.info(lang.entxt("END") + SQL_START_SQLPLUS_MSG + SPACE + processMsg);
            logger.info(lang.entxt("BEGIN") + SQL_EXECUTE_MSG);
            sqlRetBuffer = executeSql(conName, process, sqlCommands, fileName, isEchoOff, isFeedbackOff);
            logger.info(lang.entxt("END") + SQL_EXECUTE_MSG);

            if (process != null) {
                logger.info(lang.entxt("BEGIN") + lang.entxt("EXIT_SQLPROC"));
                // The process normally has ended already because its stdin was closed in
                // executeSql. destroy only makes sure it is gone.
                process.destroy();
                logger.info(lang.entxt("END") + lang.entxt("EXIT_SQLPROC"));
            }

            logger.info(lang.entxt("END") + startMsg);
            logger.info(lang.entxt("STOP"));
            return sqlRetBuffer;
        } else {
            logger.error(SQL_PROCESS_FAILEDEN, SQL_PROCESS_FAILEDLOC);
            return null;
        }
    }

    /**
     * Returns the execution environment
     * @return  real execution env
     */
    public ExecutionEnv getEnv() {
        return env;
    }

    public void stopAllSql() {
        // Stops every sqlplus process started by quickSQL calls that are still running. Each
        // waiting call then fails with the aborting error.
        sqlClients.forEach(e -> e.stopProcess());
    }

    private class SQLClient implements Runnable {

        private final String conName;
        private final UpgradeConfig uc;
        private final ExecutionEnv env;
        private final String query;
        private Process process = null;
        private boolean stopped = false;
        private Thread stdoutWinThread = null;
        private boolean cleanExecution = false;

        // The results
        private final List<String> result = new ArrayList<>();
        private String error = null;
        private final String conNameLog;

        private final boolean serveroutput;
        private final boolean logError;

        SQLClient(ExecutionEnv env, String conName, UpgradeConfig uc, String query, boolean serveroutput, boolean logError) {
            this.env = env;
            this.uc = uc;
            this.query = query;
            this.conName = conName;
            this.serveroutput = serveroutput;
            this.logError = logError;
            // For a non-CDB addressed by its root container, the database name is used in log
            // messages.
            if(! uc.isCdb() && uc.isContainerRoot(conName)) {
                this.conNameLog = uc.getDbName();
            } else {
                this.conNameLog = conName;
            }
        }

        @Override
        public void run() {
            ExecuteProcess sql = new ExecuteProcess(env, logger);
            String oracleBin = env.getOracleHome() + File.separator + "bin";
            String sqlPlus = oracleBin + File.separator + "sqlplus";
            // "-silent" suppresses the banner and prompts, so that only query output is read back
            // as result lines.
            List<String> sqlplusCmd = Arrays.asList(sqlPlus, "-silent", userNamePwd, "as", "sysdba");
            String style = DEFAULT_STYLE + (serveroutput ? SERVEROUTPUT_ON : "") + ";";

            try {

                Process started = sql.startSqlPlusProcess(uc, conName, sqlplusCmd);
                synchronized (this) {
                    process = started;
                    if (stopped) {
                        return;
                    }
                }
                PrintWriter pwStdin = new PrintWriter(process.getOutputStream());
                pwStdin.println(style);
                logger.info(lang.entxt("ES_EXECUTING_SQL", query, uc.getDbName(), conName));
                pwStdin.println(query);
                pwStdin.close();

                BufferedReader br;
                // On Windows the whole stdout is first read on its own thread and then parsed from
                // memory. The thread is kept in a field so that stopProcess can interrupt it.
                if (Constants.IS_WINDOWS) {
                    StringBuffer stdoutBuffer = new StringBuffer();
                    stdoutWinThread = ReadInputStream.asynchronousRead(process.getInputStream(),
                            stdoutBuffer, null, logger);
                    stdoutWinThread.join();
                    br = new BufferedReader(new StringReader(stdoutBuffer.toString()));
                } else {
                    InputStream stdout = process.getInputStream();
                    br = new BufferedReader(new InputStreamReader(stdout));
                }

                logger.debug("ES_READING_STDOUT");
                String line;
                while((line = br.readLine()) != null) {
                    line = line.trim();
                    // Blank lines are dropped, so result holds only non-empty trimmed lines.
                    if(!line.equals("")) {
                        result.add(line);
                    }
                }
                logger.debug("ES_WAITING");
                process.waitFor();
                br.close();
            } catch (IOException e) {
                error = lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
                if(logError) {
                    String msgeng = lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
                    String msgloc = lang.txt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
                    logger.error(msgeng, e, msgloc);
                } else {
                    logger.info(lang.entxt("SQLCLIENT.IOEXCEPTION_INFO", conNameLog, query));
                }
            } catch (InterruptedException e) {
                if(logError) {
                    String msgeng = lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
                    String msgloc = lang.txt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
                    logger.warn(msgeng, e, msgloc);
                } else {
                    logger.info(lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION_INFO", conNameLog, query));
                }
                // The interrupt flag is set again so the interrupt is not lost for the caller.
                Thread.currentThread().interrupt();
            } finally {
                stopProcess();
            }

            // I need to know if there are any commands that are "really" bad
            for(String l: result) {
                Matcher matcher = COMMON_ERRORS.matcher(l);
                if(matcher.find()) {
                    if(this.logError) {
                        error = lang.entxt("SQLCLIENT.SQLEXCEPTION", query, Utilities.list2text(result), conNameLog);
                    } else {
                        error = lang.entxt("SQLCLIENT.SQLEXCEPTION_NO_ORA", query, conNameLog, sanitizeError(l));
                    }
                    logger.info(error);
                    break;
                }
            }

            // A run that was interrupted still counts as fine when no output line carries an error
            // prefix. A run that hit an IOException does not.
            this.cleanExecution = error == null;
        }

        synchronized void stopProcess() {
            stopped = true;
            if(process == null && error == null) {
                error = lang.entxt("SQLCLIENT.QUICKSQL.ABORTING");
            }
            if(process != null) {
                if(process.isAlive()) {
                    // The error is set only when the process is still running, which is the case
                    // for an abort from a timeout or from stopAllSql. When run calls this after
                    // waitFor, the process has ended and the error is left alone.
                    error = lang.entxt("SQLCLIENT.QUICKSQL.ABORTING");
                }
                process.destroy();
            }

            if(stdoutWinThread != null)  {
                if(stdoutWinThread.isAlive()) {
                    stdoutWinThread.interrupt();
                }
            }
        }

        List<String> getResult() {
            return result;
        }

        boolean wasExecutionFine() {
            return cleanExecution;
        }

        public String getError() {
            return error;
        }

        private String sanitizeError(String lineWithError) {
            // Keeps the error number in brackets followed by the message
            Pattern sanitizePattern = Pattern.compile(COMMON_ERRORS.toString() + "(\\d{5})?:(.*)$");
            Matcher m = sanitizePattern.matcher(lineWithError);
            if(m.matches()) {
                return "[" + m.group(2) + "]" + m.group(3);
            }
            return lineWithError;
        }
    }

}
