package oracle.upgrade.commons.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.ReleaseConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Various utilities
 */

public final class Utilities {
    private final static Language lang = Language.getInstance();

    /**
     * The class holds only static helpers and is not meant to be instantiated.
     */
    private Utilities(){}

    /**
     * Create loggers used to save data dictionary values
     * @return Map of loggers used
     */

    public static Map<String,UpgLogger> createTmpLoggers(String name,UpgradeConfig uc,String logsBase,UpgLogger logger){
        Map<String, UpgLogger> tmpLogs = new HashMap<>();
        if(uc.isCdb()){
            // The file name replaces "$" with "_" and is lowercased, but the map is keyed by the
            // original container name. For example, name "x" gives x_cdb_root.log under key
            // "CDB$ROOT".
            String lName = name+"_"+"CDB$ROOT".replace("$","_")+".log";
            // Each temporary logger shares the parent's local and incident loggers and its debug
            // setting. Callers must release them with cleanUpTempLoggers.
            UpgLogger tmp = new UpgLoggerBuilder(logsBase)
                    .newAppender(lName.toLowerCase())
                    .shareLocalLoggers(logger)
                    .shareIncidentLoggers(logger)
                    .debug(logger.isDebug())
                    .create();

           tmp.info(lang.entxt("DBUI_STARTING_LOG","CDB$ROOT"));
           tmpLogs.put("CDB$ROOT", tmp);
            for(String conName:uc.getPdbNamesList()){
                lName = name+"_"+ conName.replace("$","_")+".log";
                tmp = new UpgLoggerBuilder(logsBase)
                        .newAppender(lName.toLowerCase())
                        .shareLocalLoggers(logger)
                        .shareIncidentLoggers(logger)
                        .debug(logger.isDebug())
                        .create();

                tmp.info(lang.entxt("DBUI_STARTING_LOG",conName));
                // A repeated PDB name replaces the earlier map entry.
                tmpLogs.put(conName, tmp);
            }
        } else {
            // A non-CDB gets a single logger keyed by the database name.
            String lName = name+"_"+uc.getDbName()+".log";
            UpgLogger tmp = new UpgLoggerBuilder(logsBase)
                    .newAppender(lName.toLowerCase())
                    .shareLocalLoggers(logger)
                    .shareIncidentLoggers(logger)
                    .debug(logger.isDebug())
                    .create();

            tmp.info(lang.entxt("DBUI_STARTING_LOG",uc.getDbName()));
            tmpLogs.put(uc.getDbName(), tmp);
        }
        return tmpLogs;
    }

    /**
     * This will stop any temporary logger
     * @param tmpLogs map of loggers used to collect data dictionary data
     */

    public static void cleanUpTempLoggers(Map<String,UpgLogger> tmpLogs){
        for(String key:tmpLogs.keySet()){
            UpgLogger tmp = tmpLogs.get(key);
            // Loggers are stopped but stay in the map.
            tmp.stopStageLogger();
        }
    }
    
    /**
     * Utility used get a list of string and convert to a single string adding carriage return
     * @param lines lines to be joined
     * @return lines with new line in between
     */
    public static String list2text(List<String> lines){
        final StringBuilder result  = new StringBuilder();

        for(String t:lines){
            // The platform separator follows every line, including the last. An empty list gives
            // an empty string.
            result.append(t).append(System.getProperty("line.separator"));
        }

        return result.toString();
    }

    /**
     * Utility used to extract the stack trace from a java exception
     * @param stackTraceElements stack trace element
     * @return stack trace from java throwable
     */
    public static String stackTrace2text(StackTraceElement[] stackTraceElements){
        final StringBuilder sb = new StringBuilder();

        for (StackTraceElement element : stackTraceElements) {
            sb.append(element).append(Constants.NEW_LINE);
        }
        return sb.toString();

    }

    /**
     * @param t throwable
     * @return display only the error stack
     */
    public static String formatTrace(Throwable t){
        final StringBuilder sb = new StringBuilder("Exception: " + t.getClass().getSimpleName()+Constants.NEW_LINE);

        // The message line is added only when the throwable has a message. Causes are not
        // included.
        if(t.getMessage() != null)
            sb.append("Err message: ").append(t.getMessage()).append(Constants.NEW_LINE);

        sb.append(stackTrace2text(t.getStackTrace()));

        return sb.toString();
    }
    /**
     * Normalize a version to max_dots + 1 components, padding with zeros or cutting off the rest
     * @param version version to convert, null is handled as 0
     * @param max_dots number of dots for version
     * @return converted version
     */

    public static String convert_version_to_n_dots(String version, int max_dots)
    {
        String version_with_dot = version;

        if (version_with_dot == null)
        {
            // A null version is treated as "0." and padded like any other value, so null with
            // max_dots 2 gives "0.0.0".
            version_with_dot = "0.";
        }
        if (!version_with_dot.endsWith("."))
        {
            version_with_dot += ".";
        }

        // split drops trailing empty strings, so the dot appended above never produces an extra
        // component.
        String[] parts = version_with_dot.split("\\.");

        StringBuilder result = new StringBuilder();

        int idx;

        // This copies at most max_dots + 1 components and cuts off the rest. For example,
        // "12.2.0.1.0" with max_dots 2 gives "12.2.0".
        for (idx = 0; idx <= max_dots && idx < parts.length; idx++)
        {
            result.append(parts[idx]).append(".");
        }

        for (; idx <= max_dots; idx++)
        {
            result.append("0.");
        }

        // The regex "." matches any character, but the built string always ends with ".", so only
        // that final dot is removed.
        return result.toString().replaceFirst(".$", "");
    }

    /**
     * @param versionA string version a
     * @param versionB string version b
     * @return -1 a< b
     *  0 a=b
     *  1 a>b
     */
    public static int cmpVersions(String versionA, String versionB) {

        if (versionA == null || versionB == null) {
            throw new IllegalArgumentException("Versions can not be null");
        }

        List<String> a = new ArrayList<>(Arrays.asList(versionA.split("\\.")));
        List<String> b = new ArrayList<>(Arrays.asList(versionB.split("\\.")));

        if (a.size() > b.size()) {
            int dif = a.size() - b.size();
            do {
                b.add("0");
            } while (--dif > 0);
        } else if (b.size() > a.size()) {
            int dif = b.size() - a.size();
            do {
                a.add("0");
            } while (--dif > 0);
        }

        for (int i = 0; i < a.size(); i++) {
            // Components are compared as integers, so "10" is greater than "9". A non-numeric
            // component such as "19c" throws NumberFormatException.
            int a1 = Integer.parseInt(a.get(i));
            int b1 = Integer.parseInt(b.get(i));

            if (a1 > b1) {
                return 1;
            } else if (a1 < b1) {
                return -1;
            }
        }

        return 0;
    }

    public static int cmpVersions(String versionA, String versionB, int number_of_dots)
    {
        // Both versions are first normalized to number_of_dots + 1 components, so differences
        // beyond that position are ignored. For example, ("19.3.0.0.5", "19.3", 3) returns 0.
        return  cmpVersions(
                convert_version_to_n_dots(versionA, number_of_dots),
                convert_version_to_n_dots(versionB, number_of_dots)
        );
    }

    /**
     * @param s string to be checked
     * @param c char defined
     * @return number of occurrences
     */
    public static int occurs(String s, char c) {
        int count = 0;

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Generate a file from a a list of string with carriage return at the end
     * @param list lines to be written
     * @param fileName name of the file to be created
     * @throws UpgException if any error happens
     */

    public static void writeAryToFile(Iterable<String> list, String fileName) throws UpgException{

        File file = new File(fileName);
        FileWriter writer;
        PrintWriter output = null;

        try{
            writer = new FileWriter(file);
            output = new PrintWriter(writer);

            for(String line:list){
                output.println(line);
            }

            if (output.checkError()) {
                throw new IOException(fileName);
            }

        }catch (IOException e) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE",fileName,e.getMessage());
            String msgloc = lang.txt("ERROR_WRITING_FILE",fileName," ");
            throw new UpgException(msgloc + msgeng);
        } finally {

            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * This method parses contents of preupgrade_messages.properties file and returns an HTML table with the
     * implementation details of the checks
     */
    public static String generateCheckList(){
        ResourceBundle checks_text = ResourceBundle.getBundle("resources.preupgrade.config.preupgrade_messages");
        Enumeration<String> keys = checks_text.getKeys();
        List<String> checks = new ArrayList<>();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement().trim();

            if (key.endsWith(".RULE")) {
                int index1 = key.indexOf(".");
                int index2 = key.lastIndexOf(".");

                if (index1 > -1 && index2 > -1) {
                    // The check name is the text between the first and last dot of the key. For
                    // example, "CHECK.SOME_CHECK.RULE" gives "SOME_CHECK".
                    key = key.substring(index1 + 1, index2);
                    checks.add(key);
                }
            }
        }

        Collections.sort(checks);
        String output = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "table {\n" +
                "    font-family: arial, sans-serif;\n" +
                "    border-collapse: collapse;\n" +
                "    width: 100%;\n" +
                "}\n" +
                "\n" +
                "td, th {\n" +
                "    border: 1px solid #dddddd;\n" +
                "    text-align: left;\n" +
                "    padding: 8px;\n" +
                "}\n" +
                "\n" +
                "tr:nth-child(even) {\n" +
                "    background-color: #dddddd;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "\n" +
                "<h2>Oracle Upgrade Checks List</h2>\n" +
                "\n" +
                "<table>\n" +
                "  <tr>\n" +
                "    <th>Name of Check</th>\n" +
                "    <th>Description</th>\n" +
                "    <th>Fixup Action</th>\n" +
                "    <th>Severity</th>\n" +
                "    <th>Fixup Stage</th>\n" +
                "    <th>Min Version(inclusive) Check applies</th>\n" +
                "    <th>Max Version(exclusive) Check applies</th>\n" +
                "    <th>Manual fix up or automatic</th>\n" +
                "  </tr>\n";

        // Every listed check must define all seven CHECK.<name>.* keys, otherwise getString throws
        // MissingResourceException.
        for (String checkName : checks){
            output = output + "  <tr>\n" +
                    "    <td>" + checkName + "</td>\n" +
                    "    <td>" + checks_text.getString("CHECK." + checkName + ".RULE").trim() + "</td>\n" +
                    "    <td>" + checks_text.getString("CHECK." + checkName + ".ACTION").trim() + "</td>\n" +
                    "    <td>" + checks_text.getString("CHECK." + checkName + ".SEVERITY").trim() + "</td>\n" +
                    "    <td>" + checks_text.getString("CHECK." + checkName + ".FIXUP_STAGE").trim() + "</td>\n" +
                    "    <td>" + checks_text.getString("CHECK." + checkName + ".MIN_VERSION_INCLUSIVE").trim() + "</td>\n" +
                    "    <td>" + checks_text.getString("CHECK." + checkName + ".MAX_VERSION_EXCLUSIVE").trim() + "</td>\n" +
                    "    <td>" + (checks_text.getString("CHECK." + checkName + ".AUTO_FIXUP_AVAILABLE").trim().equalsIgnoreCase("TRUE") ? "AUTO" : "MANUAL") + "</td>\n" +
                    "  </tr>\n";
        }
        output = output + "</table>\n" +
                "\n" +
                "</body>\n" +
                "</html>";

        return output;
    }

    /**
     * Read a file and returns the content of the file with carriage return removed
     * @param fileName name of the file to be read
     * @return list of line of the file
     */
    public static List<String> readFileToAry(String fileName){
        File targetFileToread = new File(fileName);
        String msgeng, msgloc;

        // Check if the file exists.
        if (!targetFileToread.exists()) {
            // Both a missing file and a read error are reported as IllegalArgumentException.
            // readLine strips the line terminators.
            throw new IllegalArgumentException(fileName+" does not exists");
        }

        try(FileReader fileReader = new FileReader(fileName);
            BufferedReader bufferedReader = new BufferedReader(fileReader);) {
            final List<String> retFileAry = new ArrayList<>();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                retFileAry.add(line);
            }

            return retFileAry;
        }catch (IOException e) {
            msgeng = lang.entxt("ERROR_READING_FILE",fileName,e.getMessage());
            msgloc = lang.txt("ERROR_READING_FILE",fileName," ");
            throw new IllegalArgumentException(msgloc + msgeng);
        }

    }

    /**
     * This method creates directory in the folder given
     * @param dir directory to be created if it doesn't exist
     * @throws UpgException creating directory fails
     */
    public static void createDir(String dir) throws UpgException {
        String msgeng = null;
        String msgloc = null;

        File folder = new File(dir);

        // An existing path is accepted without checking that it is a directory. mkdirs also
        // creates missing parents.
        if (!folder.exists() && (folder.mkdirs() == false)  ) {
            msgeng = lang.entxt("CREATE_DIR_FAILED",dir);
            msgloc = lang.txt("CREATE_DIR_FAILED",dir);

            throw new UpgException(msgloc + " " + msgeng);
        }
    }

    /**
     * Prompt the user for confirmation until an affirmative or negative response is given
     * @param text text to be printed before input, default is a space
     * @param defaultVal response if enter is pressed
     * @param affirmative case ignored affirmative response
     * @param negative case ignored negative response
     * @return String provided by the user
     */
    public static String usrConfirmation( String text,String defaultVal,String affirmative,String negative){

        String response ;
        text =  text == null?" ": text+" ";

        do {
            System.out.print(text);
            Scanner scan = new Scanner(System.in);
            // If standard input is closed, Scanner.nextLine throws NoSuchElementException instead
            // of looping.
            response = scan.nextLine().trim();

            // An empty answer takes defaultVal. If defaultVal is neither the affirmative nor the
            // negative response, the prompt repeats.
            if(response.equals("")){
                response =  defaultVal;
            }
        } while (!response.equalsIgnoreCase(affirmative) && !response.equalsIgnoreCase(negative));

        return response;
    }

    /**
     * Thread factory naming its threads with a prefix and a counter
     * @param prefix prefix used to identify threads of this application
     * @return ThreadFactory
     */
    public static ThreadFactory threadPoolFactory(final String prefix){

        class CExecutor implements ThreadFactory {
            private int counter = 0;
            private final String prefix;

            @Override
            public synchronized Thread newThread(Runnable r) {

                // Threads are named prefix-0, prefix-1 and so on, with the counter kept per
                // factory instance.
                return new Thread(r, this.prefix + counter++);
            }

            CExecutor(String prefix) {
                this.prefix = prefix+"-";
            }

        }

        return  new CExecutor(prefix);
    }

    /**
     * The utility copies source file into target file
     * @param src full path of the src file including full path with file name that we plan to copy.
     *        ex. /Users/xxx/dev/autoupgrade/resources/preupgrade/test.xml
     * @param target full path of the target file including full path with file name that we plan to create.
     *        ex. /Users/xxx/dev/autoupgrade/resources/preupgrade/dir/test.xml
     * @throws UpgException if file copy fails
     */
    public static void copyFile(String src, String target) throws UpgException {
        String msgeng = null;
        String msgloc = null;
        boolean bIsValidSrc = true;
        boolean bIsValidTarget = true;

        String errSrc = src;
        String errTarget = target;

        // A null or empty source or target is rejected before any file is opened.
        if ((src == null) || (src.equals("" ))) {
            errSrc = "";
            bIsValidSrc = false;
        }

        if ((target == null) || (target.equals("" ))) {
            errTarget = "";
            bIsValidTarget = false;
        }

        if ( (bIsValidSrc == false) || (bIsValidTarget == false )   ) {
            msgeng = lang.entxt("COPY_FILE_FAILED",errSrc,errTarget);
            msgloc = lang.txt("COPY_FILE_FAILED",errSrc,errTarget);
            msgeng += lang.entxt("COPY_INVALID");
            msgloc += lang.txt("COPY_INVALID");

            throw new UpgException(msgloc + " " + msgeng);
        }

        File s = new File(src);
        File t = new File(target);
        InputStream inputSrc = null;
        OutputStream outputTgt = null;

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int length = 0;

        try {
            inputSrc = new FileInputStream(s);
            // The target is created or overwritten, never appended to.
            outputTgt = new FileOutputStream(t);
            while ((length = inputSrc.read(buffer, 0, bufferSize)) > 0){
                outputTgt.write(buffer,0,length);
            }
        } catch (IOException e){
            msgeng =   lang.entxt("COPY_FILE_FAILED",src,target) + e.getMessage();
            msgloc = lang.txt("COPY_FILE_FAILED",src,target);
            throw new UpgException(msgloc + " " + msgeng);
        } finally {
            // Each stream is closed in its own try, so a failure closing the source still lets the
            // target be closed.
            try { if (inputSrc != null) inputSrc.close();}catch (IOException ignored) {};
            try { if (outputTgt != null) outputTgt.close();}catch (IOException ignored) {};
        }
    }

    /**
     * Read a file and return String content
     * @param path to the file
     * @return String
     */
    public static String readFile(String path) throws UpgException{
        StringBuilder content = new StringBuilder();

        try (FileReader fileReader = new FileReader(path);
             BufferedReader bufReader = new BufferedReader(fileReader)) {

            String sCurrentLine;

            while ((sCurrentLine = bufReader.readLine()) != null) {
                    // Every line, including the last, ends with Constants.NEW_LINE, whatever the
                    // file's own line endings were.
                    content.append(sCurrentLine).append(Constants.NEW_LINE);
            }

            bufReader.close();
            fileReader.close();

            return content.toString();

        } catch (IOException e) {
            content.append(e.getMessage());
            throw new UpgException(e.getMessage());

        }
    }

    /**
     * @param path folder or ASM location to be check space
     * @return available file system or ASM available space in Bytes
     * @throws IOException if path is not available
     */
    public static long getUsableSpace(String path,ExecuteSql sql,UpgLogger logger) throws IOException {
        Runtime runtime = Runtime.getRuntime();
        String stdOutput="";
        String errorOutput="";
        String line;
        String[] command;
        String[] values;
        int valueIndex;
        int kb=1;
        final int mb=1048576;
        File file=null;
        String msgeng = null;

        // A null or blank path is rejected before any query or command runs.
        if(path==null || path.trim().isEmpty()){
            msgeng = lang.entxt("INVDIR","");
            logger.error(lang.entxt("USABLE_SPACE_UNAVAILABLE",""));
            throw new IOException(msgeng);
        }

        path=path.trim();
        if(path.indexOf("+")==0){
            // A path starting with "+" is treated as an ASM disk group. substr(...,2) strips the
            // "+", and single quotes are doubled so the name stays inside the SQL literal.
            String query ="select USABLE_FILE_MB from v$asm_diskgroup where name=substr('" + path.replace("'", "''") + "',2);";

            try {
                List <String> queryResult = sql.quickSQL("CDB$ROOT", query);
                String storage = queryResult.get(0).trim();
                // The cast binds before the multiplication, so the fraction of USABLE_FILE_MB is
                // dropped before it is scaled to bytes. For example, "1024.7" gives 1024 * 1048576
                // = 1073741824.
                return (long) Double.parseDouble(storage)*mb;
            }catch(Exception e){
                logger.error(lang.entxt("USABLE_SPACE_UNAVAILABLE",path));
                throw new IOException(lang.entxt("USABLE_SPACE_UNAVAILABLE",path));
            }
        }

        file=new File(path);

        if(!file.isDirectory()){
            logger.error(lang.entxt("USABLE_SPACE_UNAVAILABLE",path));
            throw new IOException(lang.entxt("USABLE_SPACE_UNAVAILABLE",path));
        }

        if (Constants.IS_WINDOWS) {
            command = new String[] {"fsutil", "volume", "diskfree", path};
            valueIndex = 18;
        } else {
            command = new String[] {"df", "-P", path};
            // Index 9 depends on the line concatenation at 638 and on a device name without
            // spaces. df -P reports 1024-byte blocks, so kb turns the Available column into bytes.
            valueIndex = 9;
            kb = 1024;
        }

        Process process = runtime.exec(command);

        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));

        try {
            while ((line = stdInput.readLine()) != null) {
                stdOutput += line;
            }

            while ((line = stdError.readLine()) != null) {
                errorOutput += line;
            }

            // Any text on stderr counts as failure, even if stdout also holds a usable value.
            if(!errorOutput.equals("")){
                logger.error(lang.entxt("USABLE_SPACE_UNAVAILABLE",path));
                throw new IOException(lang.entxt("USABLE_SPACE_UNAVAILABLE",path));
            }

            if(!stdOutput.equals("")) {
                // With df -P, the output lines are joined without a separator, so the header's last
                // word "on" fuses with the device name of the data line. The tokens are then
                // Filesystem(0) 1024-blocks(1) Used(2) Available(3) Capacity(4) Mounted(5)
                // on+device(6) blocks(7) used(8) available(9), which is why the POSIX index is 9.
                values = stdOutput.split("\\s+");

                if (Constants.IS_WINDOWS){
                    // On Windows the initial index 18 is replaced by the last token. If that token
                    // contains "GB", the number just before it is used instead. kb stays 1, so the
                    // value is taken as bytes.
                    valueIndex = values.length-1;
                    if (values[valueIndex].contains("GB")){
                        valueIndex-=1;
                    }
                }

                return Long.parseLong(values[valueIndex].trim())*kb;
            }

            // Empty stdout with empty stderr yields 0 bytes rather than an error.
            return 0;
        } finally {
            process.destroy();
            try { stdInput.close(); } catch (IOException ignored) {}
            try { stdError.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * @return current local date with string format yyyyMMdd
     */
    public static String getLocalCurrentDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        return sdf.format(new Date());
    }

    /**
     * Provide the current date and time
     * @return date formatted as yyyy-MM-dd HH:mm:ss in the default time zone
     */
    public static String getUtcDate()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date());
    }

    /**
     * Count the number of times a string appears inside another
     * @param findStr string to search
     * @param searchStr search me
     * @return count
     */
    public static int countMatches(String findStr, String searchStr)
    {
        int lastIndex = 0;
        int retCount = 0;

        // An empty findStr returns 0 because indexOf of an empty string always matches and the
        // loop would never end.
        if(findStr == null || searchStr == null || findStr.isEmpty())
        {
            return retCount;
        }

        int findStrLen = findStr.length();

        while(true)
        {
            lastIndex = searchStr.indexOf(findStr, lastIndex);
            if(lastIndex != -1){
                retCount ++;
                // Searching resumes after the whole match, so matches never overlap. For example,
                // "aa" in "aaaa" counts 2, not 3.
                lastIndex += findStrLen;
            }else{
                break;
            }
        }

        return retCount;
    }


    /**
     * Use full to run ORABASE and orabasehome command
     * @param env execution environment
     * @param executeProcess ExecuteProcess class to run processes
     * @param utilityName name of the oracle utility to run
     * @param additionalCmd additional arguments used to running orabase and orabasehome
     * @return orabase or orabasehome utility execution result
     * @throws UpgException if any error happen running the utility
     */
    private static ExecuteProcess.ProcessResult runOracleUtility(ExecutionEnv env, ExecuteProcess executeProcess, String utilityName, String additionalCmd) throws UpgException {
        String targetBin =  env.getOracleHome() + Constants.FILE_SEP + "bin";
        String imageName = targetBin + Constants.FILE_SEP + utilityName;
        List<String> runCommand = new ArrayList<>();
        File file = null;

        if(Constants.IS_WINDOWS){
            imageName = imageName + ".exe";
        }

        // Check if Oracle Home bin folder has the orabase and/or oraversion utility
        file = new File(imageName);

        // The utility's existence is checked first, so a missing binary gives FILE_DOES_NOT_EXIST
        // instead of a process error.
        if (!file.exists()){
            String msgeng = lang.entxt("FILE_DOES_NOT_EXIST", imageName);
            String msgloc = lang.txt("FILE_DOES_NOT_EXIST", imageName);
            throw new UpgException(msgeng + " " + msgloc);
        }

        runCommand.add(imageName);

        // The extra arguments are passed as one argument, not split on spaces. A blank value adds
        // nothing.
        if ((additionalCmd != null) && (!additionalCmd.trim().equals("") )){
            runCommand.add(additionalCmd);
        }

        ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, null);

        // Remove new lines and surrounding blanks from the utility output
        if ( (pResult.errorCode==0) && (pResult.outputStr !=null) && (pResult.outputStr.length() > 0 )){
            // Newlines are stripped only from successful, non-empty output, so the getters return
            // a single trimmed line.
            pResult.outputStr = pResult.outputStr.replaceAll(Constants.NEW_LINE,"").trim();
        }

        return pResult;
    }
    
    /**
     * Run the utility $ORACLE_HOME/bin/orabase
     * @param env execution environment
     * @param executeProcess ExecuteProcess class to run processes
     * @return ORACLE_BASE if available
     * @throws UpgException if any error happen running the utility
     */
    
    public static String getOracleBase(ExecutionEnv env, ExecuteProcess executeProcess) throws UpgException{
        String imageName="orabase";

        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, imageName,null);

        // Success needs exit code 0 and non-null output. An empty output string is still returned
        // as is.
        if ((pResult.errorCode==0) && (pResult.outputStr != null)){
            return pResult.outputStr;
        } else {
            String msgeng = lang.entxt("ORABASE_UNKNOWN");
            String msgloc = lang.txt("ORABASE_UNKNOWN");

            throw new UpgException(msgeng + " " + msgloc);
        }
    }

    /**
     * Run the utility $ORACLE_HOME/bin/orabasehome
     * @param env execution environment
     * @param executeProcess ExecuteProcess class to run processes
     * @return Oracle base home if available
     * @throws UpgException if any error happen running the utility
     */

    public static String getOracleBaseHome(ExecutionEnv env, ExecuteProcess executeProcess) throws UpgException{
        String imageName="orabasehome";

        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, imageName,null);

        if ((pResult.errorCode==0) && (pResult.outputStr != null)){
            return pResult.outputStr;
        } else {
            String msgeng = lang.entxt("ORABASEHOME_UNKNOWN");
            String msgloc = lang.txt("ORABASEHOME_UNKNOWN");

            throw new UpgException(msgeng + " " + msgloc);
        }
    }

    /**
     * Run the utility $ORACLE_HOME/bin/orabaseconfig
     * @param env execution environment
     * @param executeProcess ExecuteProcess class to run processes
     * @param logger messages logger
     * @param dbName database name used in the messages
     * @return Oracle base config if available
     * @throws UpgException if any error happen running the utility
     */

    public static String getOracleConfigBase(ExecutionEnv env, ExecuteProcess executeProcess,UpgLogger logger,String dbName) throws UpgException{
        String imageName="orabaseconfig";
        String msgeng = "";
        String msgloc = "";

        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, imageName,null);

        if ((pResult.errorCode==0) && (pResult.outputStr != null)){
            msgeng = lang.entxt("ORABASECFG_VALUE",dbName,pResult.outputStr);
            logger.info(msgeng);
            return pResult.outputStr;
        } else {
            msgeng = lang.entxt("ORABASECFG_UNKNOWN");
            msgloc = lang.txt("ORABASECFG_UNKNOWN");
            logger.error(msgeng,msgloc);

            // When output exists, the messages are replaced by the value text, so the exception
            // carries what the utility printed.
            if (pResult.outputStr != null ){
                msgeng = lang.entxt("ORABASECFG_VALUE",dbName,pResult.outputStr);
                msgloc = lang.txt("ORABASECFG_VALUE",dbName,pResult.outputStr);
                logger.error(msgeng,msgloc);
            }

            throw new UpgException(msgeng + " " + msgloc);
        }
    }


    /**
     * Run the utility $ORACLE_HOME/bin/oraversion
     * @param env execution environment
     * @param oraVersionOption oraversion utility options
     * @param executeProcess ExecuteProcess class to run processes
     * @return Oracle Version if available
     * @throws UpgException if any error happen running the utility
     */

    public static String getOracleVersion(ExecutionEnv env, String oraVersionOption, ExecuteProcess executeProcess) throws UpgException{
        String imageName="oraversion";

        ExecuteProcess.ProcessResult pResult = runOracleUtility(env, executeProcess, imageName,oraVersionOption);

        if ((pResult.errorCode==0) && (pResult.outputStr != null)){
            return pResult.outputStr;
        } else {
            String msgeng = lang.entxt("ORAVERSION_UNKNOWN");
            String msgloc = lang.txt("ORAVERSION_UNKNOWN");

            throw new UpgException(msgeng + " " + msgloc);
        }
    }

    /**
     * @param uc object to read upg.cfg setup
     * @param logger messages logger
     * @return container id
     * @throws UpgException throw on error
     */
    public static String getConID(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String conName) throws UpgException {
        if (!uc.isCdb()) {
            // A non-CDB always reports container id "0" without running a query.
            return "0";
        }

        String con_id = "";
        // Single quotes in the container name are doubled to keep it inside the SQL literal.
        final String query = "select CON_ID from v$containers where NAME='" + (conName == null ? null : conName.replace("'", "''")) + "';";

        try {
            List<String> queryResult = sql.quickSQL("CDB$ROOT", query);
            // Only the first row is used. An empty result throws inside the try and is rethrown as
            // UpgException.
            con_id = queryResult.get(0);

            return con_id;
        } catch (Exception e) {
            logger.error(lang.entxt("CON_ID_QUERY_ERR"), e, lang.txt("CON_ID_QUERY_ERR"));

            throw new UpgException(e.getMessage());
        }
    }
      /**
     * @param uc object to read upg.cfg setup
     * @param logger messages logger
     * @param sql ExecuteSql object to run query
     * @return DB TimeZone
     */

    public static String getTimeZone(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String conName) throws UpgException{

        String db_tz_version = null;
        final String query = "SELECT version from v$timezone_file;";

        try {
            // This query runs in the given container, while getConID and getDBLogMode always run
            // in CDB$ROOT.
            List<String> queryResult = sql.quickSQL(conName, query);
            db_tz_version = queryResult.get(0);

            return db_tz_version;
        } catch (Exception e) {
            logger.error(lang.entxt("TZ_VERSION_QUERY_ERR"), e, lang.txt("TZ_VERSION_QUERY_ERR"));

            throw new UpgException(e.getMessage());
        }
    }

    /**
     * @param uc object to read upg.cfg setup
     * @param logger messages logger
     * @param sql ExecuteSql object to run query
     * @return DB log mode
     */

    public static String getDBLogMode(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql) throws UpgException{

        String db_log_mode = null;
        final String query = "SELECT LOG_MODE from v$database;";

        try {
            List<String> queryResult = sql.quickSQL("CDB$ROOT", query);
            db_log_mode = queryResult.get(0);

            return db_log_mode;
        } catch (Exception e) {
            logger.error(lang.entxt("LOG_MODE_QUERY_ERR"), e, lang.txt("LOG_MODE_QUERY_ERR"));

            throw new UpgException(e.getMessage());
        }
    }

    /**
     * Detect a read-only database
     *
     * @param uc     object to read upg.cfg setup
     * @param logger messages logger
     * @param sql    ExecuteSql object to run query
     * @return TRUE if the DB is open read only, otherwise FALSE
     */
    public static String getDB_is_readonly(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String conName) throws UpgException {

        String db_is_readonly = null;
        final String query = "SELECT open_mode FROM sys.v$database;";

        try {
            List<String> queryResult = sql.quickSQL(conName, query);
            db_is_readonly = queryResult.get(0);

            // Every open mode beginning with READ ONLY, including longer variants, maps to the
            // string "TRUE". All other modes map to "FALSE".
            if (db_is_readonly.trim().startsWith("READ ONLY")) {
                db_is_readonly = "TRUE";
            } else {
                db_is_readonly = "FALSE";
            }

            return db_is_readonly;
        } catch (Exception e) {
            logger.error(lang.entxt("OPEN_MODE_QUERY_ERR"), e, lang.txt("OPEN_MODE_QUERY_ERR"));

            throw new UpgException(e.getMessage());
        }
    }

    /**
     * Get DB Edition
     * @param uc     object to read upg.cfg setup
     * @param logger messages logger
     * @param sql    ExecuteSql object to run query
     * @return Edition of the current DB
     */
    public static String getDB_edition(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql) throws UpgException {
        String query = "DECLARE\n" +
                "db_edition  VARCHAR2(500);\n" +
                "BEGIN\n" +
                "  BEGIN\n" +
                "  EXECUTE IMMEDIATE \n" +
                "      'select substr(regexp_substr(banner, ''[^ ]+'', 1, 4),1,1) || \n" +
                "      substr(regexp_substr(banner, ''[^ ]+'', 1, 5),1,1)\n" +
                "        from v$version\n" +
                "        where regexp_like(banner, ''Oracle Database.*'', ''i'')' \n" +
                "       INTO db_edition;\n" +
                "  EXCEPTION\n" +
                "      WHEN OTHERS THEN\n" +
                "          db_edition := '';\n" +
                "  END;\n" +
                "  DBMS_OUTPUT.PUT_LINE(db_edition);\n" +
                "END;\n" +
                "/\n";

        try {
            List<String> queryResult = sql.quickSQL("CDB$ROOT", query);
            String db_edition = queryResult.get(0);
            return db_edition;
        } catch (Exception e) {
            logger.error(lang.entxt("EDITION_QUERY_ERR"), e, lang.txt("EDITION_QUERY_ERR"));
            throw new UpgException(e.getMessage());
        }
    }

    public static String getFlashbackSpaceInfo(UpgradeConfig uc, UpgLogger logger, ExecutionEnv.SelectDB selectDB) throws SQLException, UpgException {
        final String query = "SELECT SPACE_LIMIT||'#'||SPACE_USED FROM V$RECOVERY_FILE_DEST;";
        final long timeout = 60000L;

        try {
            ExecuteSql sql = ExecuteSql.execFromWhich(logger,uc,selectDB);
            // The result has the form limit#used. The query runs with a 60-second timeout and no
            // container name.
            List<String> queryResult = sql.quickSQL(null,query,timeout,false,false);

            if (queryResult != null && (queryResult.size() > 0)) {
                String flashback = queryResult.get(0);
                return flashback;
            } else {
                // This SQLException reaches the first catch and is rethrown unchanged. Only other
                // failures are wrapped in UpgException.
                throw new SQLException(lang.txt("FLASHBACK_INFO_QUERY_ERR"));
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new UpgException(e.getMessage());
        }
    }

    public static <T> String getClassName(Class<T> c){
        String classNameFull = c.getName();
        // The package is cut at the last dot only, so a nested class keeps its outer name. For
        // example, "a.b.Outer$Inner" gives "Outer$Inner", unlike getSimpleName.
        return classNameFull.substring(classNameFull.lastIndexOf(".")+1);
    }


    public static String getFileSuffix(String targetVersion) {
        String suffix;


        if (targetVersion.startsWith("12")) {
            suffix = targetVersion.substring(0, targetVersion.indexOf(".") + 2).replace(".","");
        } else if (targetVersion.contains(".")) {
            suffix = targetVersion.substring(0,targetVersion.indexOf("."));
        }else{
            suffix = targetVersion;
        }
        return suffix;
    }

    //Returns false if the file is given but does not exist or is not readable, else true
    public static boolean checkFile(String fileName, String configParmName, UpgLogger logger) {

        // A null name or "N/A" means the file was not configured and counts as valid.
        if (fileName != null && !fileName.equals("N/A")) {
            File file = new File(fileName);
            if (!file.exists() || !file.canRead()) {
                logger.error(lang.entxt("FILE_NOT_READABLE", configParmName + " " + fileName), lang.txt("FILE_NOT_READABLE", configParmName + " " + fileName));
                System.err.println(lang.txt("FILE_NOT_READABLE", configParmName + " " + fileName));

                return false;
            }
        }
        return true;
    }
    
    /**
    * Check that the path is an existing directory, logging an error otherwise
    */
    public static boolean validateDirectory(String filePath, String reference, UpgLogger logger) {
        return validateDirectory(filePath, reference, logger, true);
    }
    
    /**
    * @see #validateDirectory(String, String, UpgLogger)
    * @param logError whether to log in case of failure
    */
   public static boolean validateDirectory(String filePath, String reference, UpgLogger logger, boolean logError) {
        try {
            File file = new File(filePath);

            if (!file.exists() || !file.isDirectory()) {
                if (logError) {
                    logger.error(lang.entxt("INVALID_VALUE", reference, filePath), lang.txt("INVALID_VALUE", reference, filePath));
                    System.err.println(lang.txt("INVALID_VALUE", reference, filePath));
                }

                return false;
            }
            return true;
        } catch (NullPointerException e) {
            logger.error(lang.entxt("INVALID_VALUE", reference, filePath), lang.txt("INVALID_VALUE", reference, filePath));
            System.err.println(lang.txt("INVALID_VALUE", reference, filePath));

            return false;
        }
    }

    /**
     * @param filePath file to get checksum
     * @param logger logger to log any issue
     * @return sha256 of a file with checksum or N/A upon exception
     */
    public static String fileCheckSum(String filePath, UpgLogger logger){
        try{
            final int BUFFER_SIZE = 4096;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[BUFFER_SIZE];
            long chunks = 0;

            logger.info(lang.entxt("UTL_1",filePath));

            try (DigestInputStream dis = new DigestInputStream(new BufferedInputStream(new FileInputStream(filePath)), md)) {
                while (dis.read(buffer) != -1) {
                    chunks++;
                }
                // The size logged counts whole buffers, so it is only approximate. For example, a
                // 5000-byte file read in two chunks logs 8192.
                logger.info(lang.entxt("UTL_2",(chunks*BUFFER_SIZE),filePath));
                // The digest accumulates while the stream is read, so it must be taken only after
                // the loop reaches end of file.
                String sha256 = DatatypeConverter.printHexBinary(dis.getMessageDigest().digest());
                logger.info(lang.entxt("UTL_3",filePath,sha256));

                return sha256;
            }

        } catch (Exception e){
            // Any failure, including a missing file, is logged as a warning and returns "N/A"
            // instead of throwing.
            logger.warn(lang.entxt("UTL_4", filePath),e);

            return "N/A";
        }
    }

    /**
     * Checksum of the significant content of a config file, ignoring comments, blank lines and line order
     * @param filePath file to get checksum
     * @return sha256 of a file with checksum or IllegalArgumentException if file does not exists
     */
    public static String configFileChecksum(String filePath){
        List <String> fileContent=new ArrayList<>();

        try{
            List <String> lines= Files.readAllLines(Paths.get(filePath));

            for (String line:lines){
                line = line.trim();

                // Blank lines and full-line comments do not affect the checksum.
                if (line.length() == 0 || line.startsWith("#")){
                    continue;
                }
                if (line.contains("#")){
                    // Everything after the first "#" is treated as a comment, so a value
                    // containing "#" is also cut there.
                    String fString=line.substring(0, line.indexOf("#")).trim();
                    fileContent.add(fString);
                    continue;
                }
                fileContent.add(line);
            }
            //Sort List of parms alphabetically
            Collections.sort(fileContent);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The digest covers the List.toString() form "[a, b]" encoded with the platform
            // default charset. Spacing inside a line still matters, so "a = 1" and "a=1" differ.
            byte[] messageDigest = md.digest(fileContent.toString().getBytes());

            //Convert byte ary to hex string
            StringBuilder hexString = new StringBuilder();

            for (byte b: messageDigest){
                // Each byte becomes two lowercase hex digits, with a 0 padded for values below
                // 0x10 (0x0a gives "0a"). fileCheckSum instead returns uppercase hex.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException | IOException e){
            // A missing or unreadable file surfaces as IllegalArgumentException, not as
            // IOException.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Validate that the target version is supported and the source version can be upgraded to it
     * @param uc Config
     * @param logger logger used
     * @param deployMode deployment deployMode
     */

    public static void validateSupportedVersionForTheUpgradeScenario(UpgradeConfig uc, UpgLogger logger, DeployMode deployMode){
        String targetVersion = uc.getTargetVersion();
        String sourceVersion = uc.getSourceVersion();
        ReleaseConstants releaseConstants;

        //Log the target version
        logger.info(lang.entxt("UTL_7",targetVersion));
        //Skip the validation for upgrade deploy mode
        if (deployMode == DeployMode.UPGRADE){
            return;
        }

        //Target version check
        Matcher m = getTargetVersionPattern().matcher(targetVersion);
        // find() is used on the pattern built by getTargetVersionPattern. A target that matches no
        // alternative aborts with ERROR1607.
        if (!m.find()) {
                throw new IllegalArgumentException(Constants.ERROR1607 + "#" + lang.txt("UTL_8",targetVersion));
        }
        //Make sure source can be upgrade to target requested
        //Remove last period of the sourceVersion
        sourceVersion = sourceVersion.substring(0, uc.getSourceVersion().lastIndexOf("."));
        releaseConstants = new ReleaseConstants(uc.getTargetVersion());
        String upgradeVersions = (String) releaseConstants.getReleaseConstants().get("C_UPGRADABLE_VERSIONS");

        logger.info(lang.entxt("UTL_5",sourceVersion,upgradeVersions));

        //source and target version checks
        boolean invalidSource = true;

        for (String version : upgradeVersions.split(",")){
            if (Utilities.cmpVersions(sourceVersion,version) == 0){
                invalidSource = false;
            }
        }
        // A source that matches none of the upgradable versions aborts with ERROR1606.
        if (invalidSource) {
            throw new IllegalArgumentException(Constants.ERROR1606 + "#" + lang.txt("UTL_9",sourceVersion,targetVersion));
        }
        logger.info(lang.entxt("UTL_6",sourceVersion,targetVersion));
    }

    /**
     * Get a pattern for supported target versions
     */
    private static Pattern getTargetVersionPattern(){
        ResourceBundle buildInfo;
        buildInfo = ResourceBundle.getBundle("resources.common.autoupgrade");
        String targetVersionStr = buildInfo.getString("autoupgrade.supported_target_versions");
        StringBuilder patternStr = new StringBuilder("^(");
        int numberDots;

        for (String targetVersion : targetVersionStr.split(",")){
            numberDots = Utilities.occurs(targetVersion, '.');
            // A configured version with more than four dots would give a negative repeat count, so
            // it is rejected as an internal error.
            if (numberDots > 4){
                throw new IllegalStateException(lang.txt("INTERNAL_ERROR"));
            }
            // Each supported version becomes an alternative that accepts up to 4 - dots extra
            // numeric components, so a match never exceeds five components. For example, "19"
            // becomes (19(\.\d+){0,4}) and accepts 19, 19.3 and 19.3.0.0.0.
            patternStr.append("(").append(targetVersion.replace(".", "\\.")).append("(\\.\\d+){0,").append(4 - numberDots).append("})|");
        }

        // This drops the "|" left after the last alternative before the closing anchor is added.
        patternStr.deleteCharAt(patternStr.lastIndexOf("|")).append(")$");

        return Pattern.compile(patternStr.toString());
    }

}
