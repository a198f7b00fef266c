/*
 * Launches external programs in an environment built from ExecutionEnv, writes lines to their
 * input and gathers their merged output. In doCmds, Windows commands are wrapped in the shell with
 * /C, startProcess checks that the executable exists and sets PATH and the library path,
 * executeCmds writes each command, closes stdin and collects output through ReadInputStream, and
 * doCmds reads the exit code and destroys the process. The volatile doCmdsprocess field holds the
 * latest doCmds process so destroyDoCmdsProcess can end it, also from another thread.
 * startSqlPlusProcess instead returns a live process, optionally switched to a named container.
 */
package oracle.upgrade.commons.processes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * class to help executing commands on running processes.
 */
public class ExecuteProcess {
    private static final Language lang =  Language.getInstance();
    /**
     * Non-static inner class, so each result belongs to an ExecuteProcess instance; doCmds builds
     * it with a null outputStr and errorCode -1 when no process could be started, and with -1 when
     * the exit value could not be read.
     */
    public class ProcessResult {
        public String outputStr;
        public int errorCode;
        ProcessResult(String outputStr, int errorCode) {
            this.outputStr = outputStr;
            this.errorCode = errorCode;
        }
    }

    /**
     * Lowercased once so the contains checks in setLibsForSqlplus match "linux", "sunos" and "aix"
     * whatever the case the JVM reports.
     */
    private final String OS_NAME = System.getProperty("os.name").toLowerCase();
    /**
     * Appended to every command before println, so each command sent to stdin is followed by two
     * line separators.
     */
    private final String NEW_LINE = System.getProperty("line.separator");
    private final ExecutionEnv env;
    private final UpgLogger logger;
    /**
     * Written by doCmds and cleared by destroyDoCmdsProcess; volatile so a thread calling
     * destroyDoCmdsProcess sees the process another thread just started.
     */
    private volatile Process doCmdsprocess   = null;

    private static final String EXECUTING_CMDS_MSG     = lang.entxt("EXECUTING_CMDS") +
            " " + lang.entxt("COMMANDS");

    private static final String SQL_COMMAND_MSG        = lang.entxt("SQL_COMMAND") +
            " " + lang.entxt("COMMAND");

    private static final String VALIDATE_CMD_MSG       = lang.entxt("VALIDATING") +
            " " + lang.entxt("COMMAND");

    private static final String CALLING_REDIRECT_MSG   = lang.entxt("PROCESSBUILDER") +
            lang.entxt("REDIRECTERRSTREAM");

    private static final String SETTING_ENVIRONMENT_MSG = lang.entxt("SETTING") +
            " " + lang.entxt("ORACLE_ENV");

    private static final String SQL_SENDING_MSG        = lang.entxt("SENDING") +
            " " + SQL_COMMAND_MSG + ":" + " ";

    private static final String SENDING_COMMAND_MSG = lang.entxt("SENDING") + " "
            + lang.entxt("COMMANDS");

    public ExecuteProcess(ExecutionEnv env,UpgLogger logger) {
        this.logger = logger;
        this.env = env;
    }

    /**
     * Starts a process running the given command.
     * Returns the started process, or null if it could not be started.
     * @param runCommand - the command to be executed
     * @return process - the process currently being executed
     */
    public Process startProcess(List<String> runCommand) {
        Process process;
        String oracleHome = env.getOracleHome();
        String oracleBin = oracleHome + File.separator + "bin";
        String currPath = System.getenv("PATH");
        // Prepends the home's bin directory, e.g. home /u01/db on Linux gives "/u01/db/bin:"
        // followed by the JVM's own PATH.
        String newPath = oracleBin + File.pathSeparator + currPath;
        // The first element is the executable; an empty list throws IndexOutOfBoundsException
        // before anything is logged.
        String command = runCommand.get(0);

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + command);

        logger.info(lang.entxt("BEGIN") + VALIDATE_CMD_MSG);
        File file = new File(command);
        // On Windows a missing name is retried with .exe, then .cmd, then .bat, and the first that
        // exists is used; a relative name is resolved against the JVM's working directory, not
        // workDir.
        if ((!file.exists()) && (Constants.IS_WINDOWS)) {
            file = new File(command + ".exe");
            if (!file.exists()) {
                file = new File(command + ".cmd");
            }
            if (!file.exists()) {
                file = new File(command + ".bat");
            }
        }

        // A missing executable yields null rather than an exception; doCmds turns that null into
        // an errorCode of -1.
        if (!file.exists() ) {
            String msgeng  = lang.entxt("INVALID_COMMAND", command);
            String msgloc = lang.txt("INVALID_COMMAND", command);
            logger.info(msgeng, msgloc);
            return null;
        }
        logger.info(lang.entxt("END") + VALIDATE_CMD_MSG);

        File workDir = new File(env.getWorkDir());

        logger.info(lang.entxt("BEGIN") + lang.entxt("PROCESSBUILDER"));
        ProcessBuilder processBuilder = new ProcessBuilder(runCommand).directory(workDir);
        logger.info(lang.entxt("END") + lang.entxt("PROCESSBUILDER"));

        logger.info(lang.entxt("BEGIN") + CALLING_REDIRECT_MSG);
        // Merging stderr into stdout lets a single reader capture everything and keeps the child
        // from stalling on an unread error pipe.
        processBuilder.redirectErrorStream(true);
        logger.info(lang.entxt("END") + CALLING_REDIRECT_MSG);

        logger.info(lang.entxt("BEGIN") + SETTING_ENVIRONMENT_MSG);
        Map<String, String> processEnv = processBuilder.environment();
        // Order matters: ExecutionEnv entries go in first (empty ones remove the variable), then
        // PATH is overwritten, so a PATH supplied through the custom environment never survives,
        // and the library path is set last.
        env.addEnvToProcess(processEnv,logger);
        processEnv.put("PATH",newPath);
        setLibsForSqlplus(processEnv,oracleHome);
        logger.info(lang.entxt("END") + SETTING_ENVIRONMENT_MSG);

        logger.info(lang.entxt("BEGIN") + lang.entxt("CREATE_PROCESS"));
        try {

            // On IOException the process stays null and the finally block still logs the end
            // markers before null is returned.
            process = processBuilder.start();

        } catch (IOException e) {
            process  = null;
            String msgeng  = lang.entxt("IOEXCEPTION_ERROR") +
                       lang.entxt("PROCESS_CREATION_FAILED_MSG") + e.getMessage();

            String msgloc = lang.txt("IOEXCEPTION_ERROR") + lang.txt("PROCESS_CREATION_FAILED_MSG");
            logger.error(msgeng, e, msgloc);
        } finally {
            logger.info(lang.entxt("END") + lang.entxt("CREATE_PROCESS"));
            logger.info(lang.entxt("END") + command);
            logger.info(lang.entxt("STOP"));
        }

        return process;
    }

    /**
     * Unlike startProcess, no existence check is made and IOException propagates; the caller owns
     * the returned process and must read its output and end it.
     */
    public Process startSqlPlusProcess(UpgradeConfig uc, String conName, List<String> runCommand) throws IOException{
        String oracleBin = env.getOracleHome() + File.separator + "bin";
        String currPath = System.getenv("PATH");
        String newPath = oracleBin + File.pathSeparator + currPath;

        logger.info(lang.entxt("BEGIN") + runCommand);

        File workDir = new File(env.getWorkDir());
        ProcessBuilder processBuilder = new ProcessBuilder(runCommand).directory(workDir);

        processBuilder.redirectErrorStream(true);

        logger.info(lang.entxt("BEGIN") + SETTING_ENVIRONMENT_MSG);
        Map<String, String> processEnv = processBuilder.environment();
        env.addEnvToProcess(processEnv,logger);
        processEnv.put("PATH",newPath);
        logger.debug("PATH="+newPath);
        setLibsForSqlplus(processEnv,env.getOracleHome());
        logger.info(lang.entxt("END") + SETTING_ENVIRONMENT_MSG);

        logger.info(lang.entxt("BEGIN") + lang.entxt("CREATE_PROCESS"));
        Process process = processBuilder.start();
        logger.info(lang.entxt("END") + lang.entxt("CREATE_PROCESS"));

        // Only for a CDB with a non-empty container name: five lines are written that switch the
        // session to conName, with feedback off around them so the switch prints no confirmation,
        // and stdin is flushed but left open for the caller.
        if (uc.isCdb() && conName != null && !conName.equals("")) {
            OutputStream stdin = process.getOutputStream();
            String cmd = "set feedback off;\n";
            // getBytes uses the platform default charset.
            stdin.write(cmd.getBytes());
            cmd = "alter session set \"_oracle_script\"=true;\n";
            stdin.write(cmd.getBytes());
            cmd = "alter session set container=" + conName + ";\n";
            stdin.write(cmd.getBytes());
            cmd = "alter session set \"_oracle_script\"=false;\n";
            stdin.write(cmd.getBytes());
            cmd = "set feedback on;\n";
            stdin.write(cmd.getBytes());

            stdin.flush();
       }

       return process;
    }

    /**
     * Prepends the home's lib directory to the platform's library variable, taking the existing
     * value from the JVM's own environment rather than from processEnv, so a value for that
     * variable set by addEnvToProcess is replaced. Example: home /u01/db and
     * LD_LIBRARY_PATH=/opt/x on Linux give "/u01/db/lib:/opt/x".
     */
    private void setLibsForSqlplus(Map<String, String> env, String oracleHome) {
        String libpath = "Not Set";
        logger.info(lang.entxt("START"));

        if (OS_NAME.contains("linux")) {
            // case 1: Linux
            if (System.getenv("LD_LIBRARY_PATH") != null) {
                libpath = oracleHome + File.separator + "lib" + File.pathSeparator
                        + System.getenv("LD_LIBRARY_PATH");
                env.put("LD_LIBRARY_PATH",libpath);
            } else {
                libpath = oracleHome + File.separator + "lib";
                env.put("LD_LIBRARY_PATH",libpath);
            }
        } else if (OS_NAME.contains("sunos")) {
            // case 2: Solaris
            if (System.getenv("LD_LIBRARY_PATH_64") != null){
                libpath = oracleHome + File.separator + "lib" + File.pathSeparator
                        + System.getenv("LD_LIBRARY_PATH_64");
                env.put("LD_LIBRARY_PATH_64",libpath);
            }
            if (System.getenv("LD_LIBRARY_PATH") != null) {
                libpath = oracleHome + File.separator + "lib" + File.pathSeparator
                        + System.getenv("LD_LIBRARY_PATH");
                env.put("LD_LIBRARY_PATH",libpath);
            } else {
                libpath = oracleHome + File.separator + "lib";
                env.put("LD_LIBRARY_PATH",libpath);
            }
        } else if (OS_NAME.contains("aix")) {
            // case 3: AIX
            if (System.getenv("LIBPATH") != null) {
                libpath = oracleHome + File.separator + "lib" + File.pathSeparator
                        + System.getenv("LIBPATH");
                env.put("LIBPATH",libpath);
            } else {
                libpath = oracleHome + File.separator + "lib";
                env.put("LIBPATH",libpath);
            }
        } else {
            // other cases
            String libPth32 = oracleHome + File.separator + "lib32";
            File file = new File(libPth32);

            if (file.exists()) {
                if (System.getenv("LD_LIBRARY_PATH") != null) {
                    libpath = libPth32 + File.pathSeparator
                            + System.getenv("LD_LIBRARY_PATH");
                } else {
                    libpath = libPth32;
                }
                env.put("LD_LIBRARY_PATH",libpath);
            } else {
                libpath = oracleHome + File.separator + "lib";
                env.put("LD_LIBRARY_PATH",libpath);
            }
        }

        logger.debug("LIBRARY_PATH=" + libpath);
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Sends a list of commands to the given process through its input stream.
     * Returns a buffer containing the stdout from executing the commands
     * @param process - the process currently being executed that needs cmds to be executed
     * @param commands - list of commands that need to be executed
     * @return retResult - String contents retrieved from stdout of the process
     */
    private String executeCmds(Process process, List<String> commands, String fileName) {
        StringBuffer retResult = new StringBuffer();
        // Only used for logging; a non-null but empty list throws IndexOutOfBoundsException here.
        String cmd = (commands != null ? commands.get(0) : "None");
        String processMsg  = process != null ? process.toString() : "0";
        String startMsg = lang.entxt("PROCESS_EQ") + processMsg + " " + lang.entxt("COMMAND")
                + " " + cmd;
        String msgeng =null;
        String msgloc = null;

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + startMsg);

        // With no process the file name is returned in place of output text.
        if (process == null ) {
            msgeng = lang.entxt("INVALID_PROCID");
            msgloc = lang.txt("INVALID_PROCID");
            logger.info(msgeng,msgloc);
            logger.info(lang.entxt("END") + startMsg);
            logger.info(lang.entxt("STOP"));
            return fileName;
        }

        try {
            logger.info(lang.entxt("BEGIN") + SENDING_COMMAND_MSG);
            OutputStream outputStream   = process.getOutputStream();
            // PrintWriter never throws IOException, so write failures are not reported here, and
            // println adds a separator after NEW_LINE.
            PrintWriter sqlplusPrintWriter = new PrintWriter(outputStream);

            if (commands != null) {
                for (int i = 0; i < commands.size(); i++) {
                    logger.info(lang.entxt("BEGIN") + SQL_SENDING_MSG + commands.get(i));
                    cmd = commands.get(i)+NEW_LINE;
                    sqlplusPrintWriter.println(cmd);  // sends a command to the process
                    logger.info(lang.entxt("END") + SQL_SENDING_MSG + commands.get(i));
                }
            }

            // Closing stdin gives the child end of input; a program that reads until end of input
            // would not finish otherwise and waitFor could block.
            sqlplusPrintWriter.close();
            logger.info(lang.entxt("END") + SENDING_COMMAND_MSG);

            // Get the result output stream from the process
            logger.info(lang.entxt("BEGIN") + lang.entxt("RETRIEVING_RESULTS"));

            // Read std output from sqlplus asynchronously
            StringBuffer stdout        = new StringBuffer();
            // The returned reader thread is joined before waitFor, so all merged output is
            // consumed before the exit is awaited and the child cannot stall on a full output
            // pipe.
            Thread       stdoutThread = ReadInputStream.asynchronousRead (process.getInputStream (),stdout,fileName, logger);

            stdoutThread.join();
            process.waitFor();
            logger.info(lang.entxt("END") + lang.entxt("RETRIEVING_RESULTS"));

            logger.info(lang.entxt("END") + startMsg);

            // Output is appended only after both waits succeed, so an interrupt returns an empty
            // string.
            retResult.append(stdout);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            msgeng  = lang.entxt("IOEXCEPTION_ERROR")
                                     + e.getMessage();
            msgloc = lang.txt("IOEXCEPTION_ERROR");
            logger.error(msgeng, e, msgloc);
        } finally {
            logger.info(lang.entxt("STOP"));
        }

        return retResult.toString();
    }

    /**
     * Executes the command created from argument list will execute the command, by creating a new process
     * and then executing the Command in the process. Also, saves the resultant String (any error output) from
     * Executing the command.
     * @param runCommand - the command to execute
     * @param commands - list of commands to send to runCommand
     * @param fileName - file name
     * @return pResult - new instance of the ProcessResult object
     */
    public ProcessResult doCmds(List<String> runCommand, List<String> commands, String fileName) {
        return doCmds(runCommand,commands,fileName,false);
    }
    
    /**
     * Executes the command created from argument list will execute the command, by creating a new process
     * and then executing the Command in the process. Also, saves the resultant String (any error output) from
     * Executing the command.
     * @param runCommand - the command to execute
     * @param commands - list of commands to send to runCommand
     * @param fileName - file name
     * @param suppressWarningOnError - true to suppress warnings 
     * @return pResult - new instance of the ProcessResult object
     */
    public ProcessResult doCmds(List<String> runCommand, List<String> commands, String fileName, boolean suppressWarningOnError) {
        ProcessResult pResult;
        String fileNam = (fileName != null ? fileName : "None");
        // Only for logging; a non-null empty list throws IndexOutOfBoundsException.
        String cmd = (commands != null ? commands.get(0) : "None");
        String runCmd = runCommand.toString();

        List<String> runOsCommand = runCommand;

        String retBuffer = null;
        String processMsg = "0";
        String msgeng  = null;
        String msgloc = null;
        String EQUAL_MSG = "=";
        String startMsg = lang.entxt("ORACLE_HOME") +  EQUAL_MSG + env.getOracleHome() + " " +
                lang.entxt("ORACLE_SID") + EQUAL_MSG + env.getOracleSid() + " " +
                lang.entxt("RUN_COMMAND") + " " + EQUAL_MSG +
                runCmd + " " + lang.entxt("COMMAND") + EQUAL_MSG + cmd + " " +
                lang.entxt("FILENAME") + EQUAL_MSG + fileNam;

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + startMsg);

        // Example: ["sqlplus","-S","/nolog"] becomes
        // [WINDOWS_CMD_PTH,"/C","sqlplus","-S","/nolog"], so startProcess validates the shell path
        // rather than sqlplus.
        if (Constants.IS_WINDOWS) {
            runOsCommand = new ArrayList<>();
            runOsCommand.add(Constants.WINDOWS_CMD_PTH);
            runOsCommand.add("/C");
            for (String temp : runCommand)
                runOsCommand.add(temp);
        }

        logger.info(lang.entxt("BEGIN") + lang.entxt("START_PROCESS"));
        Process process = startProcess(runOsCommand);
        // Stored before commands are sent so destroyDoCmdsProcess can end the process while
        // executeCmds is still waiting on it.
        doCmdsprocess = process;

        if (process != null) {
            processMsg = process.toString();
            logger.info(lang.entxt("END") + lang.entxt("START_PROCESS") + " " + processMsg);
        } else {
            msgeng = lang.entxt("INVALID_PROCID");
            msgloc = lang.txt("INVALID_PROCID");
            logger.info(msgeng,msgloc);
            // A start failure is always logged as a warning, whatever suppressWarningOnError says.
            pResult = new ProcessResult(null, -1);
            logger.warn(lang.entxt("PROCESS_RESULT",pResult.errorCode,pResult.outputStr));
            return pResult;
        }

        logger.info(lang.entxt("BEGIN") + EXECUTING_CMDS_MSG);
        retBuffer = executeCmds(process,commands,fileName);
        logger.info(lang.entxt("END") + EXECUTING_CMDS_MSG);
        logger.info(lang.entxt("END") + startMsg);

        int exitCode;
        try {
            // exitValue throws IllegalThreadStateException if the process has not ended, which can
            // happen when executeCmds returned early on interrupt; -1 then covers both that case
            // and a real exit code of -1.
            exitCode = process.exitValue();
        } catch (IllegalThreadStateException e) {
            exitCode = -1;
        }
        pResult = new ProcessResult(retBuffer, exitCode);
        
        // If suppressWarningOnError is true, a non-zero result is logged
        // as info instead of as a warning.
        if ((pResult.errorCode != 0) && ((suppressWarningOnError == false)))
            logger.warn(lang.entxt("PROCESS_RESULT",pResult.errorCode,pResult.outputStr));
        else 
            logger.info(lang.entxt("PROCESS_RESULT",pResult.errorCode,pResult.outputStr));
        
        // destroy this doCmds process before returning.
        destroyDoCmdsProcess();

        logger.info(lang.entxt("STOP"));

        return pResult;
    }

    /**
     * Destroys the process that runs commands
     */
    public synchronized void destroyDoCmdsProcess() {
        logger.info(lang.entxt("START"));
        if (doCmdsprocess != null) {
            logger.info(lang.entxt("BEGIN") + lang.entxt("EXIT_PROC"));
            doCmdsprocess.destroy();
            logger.info(lang.entxt("END") + lang.entxt("EXIT_PROC"));
            doCmdsprocess = null;
        }
        logger.info(lang.entxt("STOP"));
        return ;
    }
}
