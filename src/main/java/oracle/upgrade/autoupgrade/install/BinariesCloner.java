/*
 * Builds a command that runs the Perl clone script inside the target Oracle home, saves the
 * script's combined output to a log file, and then judges success from that log. runCloner sets
 * the order: assembleCommand builds the arguments, then executeCommand writes a header line and
 * every output line to the log path fixed in the constructor. Last, reviewProcessOutput rereads
 * that same file. The review can see the complete log because executeCommand reads output to its
 * end and waits for the process before returning.
 */
package oracle.upgrade.autoupgrade.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class BinariesCloner {
    private final Language lang = Language.getInstance();
    private final String targetOracleHome;
    private final String oracleBase;
    private final String installLogs;
    private final UpgLogger logger;

    public BinariesCloner(String targetOracleHome, String oracleBase, String goldImage, UpgLogger logger) {
        this.logger = logger;
        String fName = new File(goldImage).getName();
        // Drops the last extension, so "db_home.zip" becomes "db_home"; a name with no dot makes
        // lastIndexOf return -1 and substring throw.
        fName = fName.substring(0, fName.lastIndexOf("."));
        this.targetOracleHome = targetOracleHome;
        this.oracleBase = oracleBase;
        // The log file name is "installsClone" plus the image's base name, for example
        // installsClonedb_home.log, under cfgtoollogs/upgrade/auto in the auto-upgrade log
        // directory.
        this.installLogs = AutoUpgMain.settings.getAutoUpgLogs() + File.separator + "cfgtoollogs" + File.separator + "upgrade"
                + File.separator + "auto" + File.separator + "installsClone" + fName + ".log";
    }

    public boolean runCloner() throws IOException, InterruptedException {
        logger.info(lang.entxt("START"));
        List<String> cmd = assembleCommand();
        System.out.println(lang.txt("BC_LOGS_LOCATION", installLogs));
        logger.info(lang.entxt("BC_LOGS_LOCATION", installLogs), lang.txt("BC_LOGS_LOCATION", installLogs));
        executeCommand(cmd, installLogs);
        logger.info(lang.entxt("END"));
        // Success is decided only from the log text; the process exit code is never checked.
        return reviewProcessOutput(installLogs);
    }

    private boolean reviewProcessOutput(String installLogs) throws IOException {
        logger.info(lang.entxt("START"));
        try (BufferedReader br = new BufferedReader(new FileReader(installLogs))) {
            // Matches lines that begin with dots, then whitespace, a percentage and "Done.";
            // "..... 100% Done." gives true, while "..... 50% Done." lets the scan continue.
            Pattern allDone = Pattern.compile("^\\.+\\s+(\\d+)%\\s+Done\\.", Pattern.CASE_INSENSITIVE);
            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                Matcher matcher = allDone.matcher(sCurrentLine);
                if (matcher.find()) {
                    if (matcher.group(1).equals("100")) {
                        // Returning here skips the END log entry below.
                        return true;
                    }
                }
            }
        }
        logger.info(lang.entxt("END"));
        return false;
    }

    private void executeCommand(List<String> cmd, String installLogs) throws IOException, InterruptedException {
        logger.info(lang.entxt("START"));
        // Strips the brackets and commas from List.toString, so "[a, b]" is logged as "a b".
        String tmp = cmd.toString().replaceAll("[\\[,\\]]", "");
        logger.info(lang.entxt("RUNNING_CMD", tmp));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Merges stderr into stdout so that both reach the log through the single reader below.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        InputStream stdout = process.getInputStream();
        LocalDateTime currentTime = LocalDateTime.now();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
             BufferedWriter writer = Files.newBufferedWriter(Paths.get(installLogs))) {
            writer.write("Clone: " + currentTime + " " + targetOracleHome + System.getProperty("line.separator"));
            String line;
            while ((line = br.readLine()) != null) {
                writer.write(line + System.getProperty("line.separator"));
            }
            // Waits only after the output has been read to end of stream.
            process.waitFor();
        } finally {
            // Runs even when reading or writing throws, so the child process is not left running.
            process.destroy();
        }
        logger.info(lang.entxt("END"));
    }

    private List<String> assembleCommand() {
        String perl = targetOracleHome + File.separator + "perl" + File.separator + "bin" + File.separator + "perl";
        String clone = targetOracleHome + File.separator + "clone" + File.separator + "bin" + File.separator + "clone.pl";
        String oracleBasePart = "ORACLE_BASE=" + oracleBase;
        String oracleHomePart = "ORACLE_HOME=" + targetOracleHome;
        String osdbaGrp = "OSDBA_GROUP=dba";
        String osOper = "OSOPER_GROUP=dba";
        String defaultOH = "-defaultHomeName";
        String nowait = "-nowait";
        // Arrays.asList returns a fixed-size list, so later code cannot add arguments to it.
        List<String> cmd = Arrays.asList(perl, clone, oracleBasePart, oracleHomePart, osdbaGrp, osOper, defaultOH);
        // On Windows the same arguments are run through the command interpreter with "/C", and
        // "-nowait" is appended.
        if (Constants.IS_WINDOWS) {
            cmd = Arrays.asList(Constants.WINDOWS_CMD_PTH, "/C", perl, clone, oracleBasePart, oracleHomePart, osdbaGrp, osOper, defaultOH, nowait);
        }
        return cmd;
    }

}
