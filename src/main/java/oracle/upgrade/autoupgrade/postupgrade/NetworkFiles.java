/*
 * Carries the listener.ora, tnsnames.ora and sqlnet.ora network configuration from the source
 * admin directory to the target admin directory as a post-upgrade step. executeStep runs
 * copyNetworkFiles, which tries the three files independently and records each one's status and
 * IOException in fields that getDetails and getENDetails later report. listener.ora and sqlnet.ora
 * go straight through copyFile. tnsnames.ora is first rewritten by processIFile into a .tmp file
 * in the target directory, following its IFILE includes. That temporary file is then copied into
 * place, or, when the target already has a tnsnames.ora, merged into it through generateTnsHash
 * and mergeTnsFiles.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class NetworkFiles implements PostUpgradeStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    /**
     * Both directories are resolved once in the constructor, and every network file name below is
     * resolved against them.
     */
    private final Path sourceTnsDir;
    private final Path targetTnsDir;

    // Each network file keeps its own status and failure cause.
    private PostActions.PostStatus listenerStatus = PostActions.PostStatus.PENDING;
    /**
     * Each exception field is set only together with a FAILURE status, which is what lets
     * getDetails call toString on it without a null check.
     */
    private IOException listenerException = null;
    private PostActions.PostStatus tnsnamesStatus = PostActions.PostStatus.PENDING;
    private IOException tnsnamesException = null;
    private PostActions.PostStatus sqlnetStatus = PostActions.PostStatus.PENDING;
    private IOException sqlnetrException = null;

    public NetworkFiles(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        
        // The literal "N/A" means no TNS admin directory is configured; the directory then
        // defaults to <home>/network/admin, so a source home /u01/db19 gives
        // /u01/db19/network/admin.
        if (!upgcfg.getSourceTnsAdminDir().equals("N/A")) {
        	this.sourceTnsDir = Paths.get(upgcfg.getSourceTnsAdminDir());
        } else {
        	this.sourceTnsDir = Paths.get(upgcfg.getSourceHome(), "network", "admin");
        }
        
        if (!upgcfg.getTargetTnsAdminDir().equals("N/A")) {
        	this.targetTnsDir = Paths.get(upgcfg.getTargetTnsAdminDir());
        } else {
        	this.targetTnsDir = Paths.get(upgcfg.getTargetHome(), "network", "admin");
        }
    }

    /**
     * This method is to copy network files & treats tnsnames.ora differently.
     * @throws oracle.upgrade.autoupgrade.utils.errors.AutoUpgException
     */
    private void copyNetworkFiles() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("NETWORKFILES_COPY"));
        String networkFileName;
        
        // Each of the three files has its own try, so a failure on one does not stop the others
        // from being attempted.
        try {
            copyFile(sourceTnsDir, targetTnsDir, "listener.ora");
            listenerStatus = PostActions.PostStatus.SUCCESS;
        } catch (IOException e) {
            listenerStatus = PostActions.PostStatus.FAILURE;
            listenerException = e;
        }
        
        networkFileName = "tnsnames.ora";
        // The temporary copy lives beside the real one, as <target>/tnsnames.ora.tmp, and is not
        // removed after the copy or merge.
        Path tempFile = targetTnsDir.resolve(networkFileName + ".tmp");
        
        try {
            // A .tmp left from an earlier run must go first, because processIFile creates the file
            // with createNewFile and throws IOException when it already exists.
            Files.deleteIfExists(tempFile);
            processIFile(sourceTnsDir.resolve(networkFileName), tempFile, 0);
            // When targetTnsDir is absolute, tempFile's string is absolute and resolve returns it
            // unchanged, so this copies the .tmp onto tnsnames.ora, or merges it when tnsnames.ora
            // exists. If the source tnsnames.ora was absent, no .tmp was made and copyFile only
            // logs the missing file, so the status still becomes SUCCESS.
            copyFile(targetTnsDir , targetTnsDir, tempFile.toString(), networkFileName);
            tnsnamesStatus = PostActions.PostStatus.SUCCESS;
        } catch (IOException e) {
            tnsnamesStatus = PostActions.PostStatus.FAILURE;
            tnsnamesException = e;
        }
                
        try {
            copyFile(sourceTnsDir, targetTnsDir, "sqlnet.ora");
            sqlnetStatus = PostActions.PostStatus.SUCCESS;
        } catch (IOException e) {
            sqlnetStatus = PostActions.PostStatus.FAILURE;
            sqlnetrException = e;
        }
    
        // The first failure in the order listener, tnsnames, sqlnet picks the error code, and the
        // other failures stay visible through the status fields. The END and STOP messages are
        // logged only when no file failed.
        if (listenerStatus == PostActions.PostStatus.FAILURE) {
            throw new AutoUpgException(Constants.ERROR1505);
        }
        if (tnsnamesStatus == PostActions.PostStatus.FAILURE) {
            throw new AutoUpgException(Constants.ERROR1506);
        }
        if (sqlnetStatus == PostActions.PostStatus.FAILURE) {
            throw new AutoUpgException(Constants.ERROR1507);
        }

        logger.info(lang.entxt("END") + lang.entxt("NETWORKFILES_COPY"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * This method is to process IFile Tree recursively.
     * New processed file directly in the target directory
     * @param sourceFile
     * @param targetFile
     * @param level
     * @throws IOException
     */
    private void processIFile(Path sourceFile, Path targetFile, int level) throws IOException {
        // Absolute includes under sourceDir are written straight into targetDir by file name,
        // while relative ones keep their relative position below it.
        Path sourceDir = sourceFile.getParent();
        Path targetDir = targetFile.getParent();


        // The top file is called with 0 and runs at level 1, its includes at 2 and theirs at 3;
        // anything deeper returns before its target file is created, which also bounds include
        // cycles.
        if (++level > 3) {
            return;
        } 
        // A missing file is logged and skipped rather than failing the step.
        if (!Files.exists(sourceFile)) {
            logger.info(lang.entxt("NETWORKFILES_IFILE_NOT_FOUND", sourceFile), lang.txt("NETWORKFILES_IFILE_NOT_FOUND", sourceFile));
            return;
        }

        Files.createDirectories(targetDir);
        // createNewFile returns false when the target already exists; for this reason
        // copyNetworkFiles deletes the .tmp beforehand and the recursive calls check existence
        // first.
        if (!targetFile.toFile().createNewFile()) {
            logger.info(lang.entxt("NETWORKFILES_IFILE_FAILED_TMP_FILE", targetFile.toString()), lang.txt("NETWORKFILES_IFILE_FAILED_TMP_FILE", targetFile.toString()));
            throw new IOException(lang.txt("CREATE_FILE_ERROR", targetFile.toString()));
        }

        logger.info(lang.entxt("NETWORKFILES_IFILE_CREATING_TMP_FILE", targetFile.toString()), lang.txt("NETWORKFILES_IFILE_CREATING_TMP_FILE", targetFile.toString()));
        
        try (BufferedReader reader = Files.newBufferedReader(sourceFile, Charset.forName("UTF-8"));
             BufferedWriter writer = Files.newBufferedWriter(targetFile, Charset.forName("UTF-8"))) {
            String currentLine;
            String ifilename;
                 
            // Every input line produces exactly one output line, because newLine runs after each
            // branch. An IFILE line whose file cannot be found writes nothing before it and so
            // becomes an empty line.
            while ((currentLine = reader.readLine()) != null) {
                // Only lines starting with uppercase IFILE in column 0 are includes. The name is
                // everything after the first "=", or the whole line when there is none;
                // "IFILE=/u01/db19/network/admin/extra.ora" gives
                // "/u01/db19/network/admin/extra.ora".
                if (currentLine.startsWith("IFILE")) {
                    ifilename = currentLine.substring(currentLine.indexOf("=") + 1);
                    logger.info(lang.entxt("NETWORKFILES_PROCESS_IFILE", ifilename), lang.txt("NETWORKFILES_PROCESS_IFILE", ifilename));
 
                    // On Windows an absolute name must begin with letters, a colon and a
                    // backslash; elsewhere it must be one or more "/"-led segments with no spaces.
                    Pattern absPath = Constants.IS_WINDOWS ?
                          Pattern.compile("^[a-zA-Z]{1,11}:\\\\(((?![<>:\"/\\\\|?*]).)++((?<![ .])\\\\)?)*$") :
                          Pattern.compile("^(/[^/ ]*)+/?$");
                    Matcher matcher = absPath.matcher(ifilename);
                     
                     if (matcher.matches()) {
                          Path sourceIFile = Paths.get(ifilename);
                          if (Files.exists(sourceIFile)) {
                              // Only includes inside the source admin directory are carried over.
                              // With sourceDir /u01/db19/network/admin, the example above becomes
                              // <targetDir>/extra.ora and the line is rewritten as "IFILE=" plus
                              // that path; an include elsewhere keeps its original line and
                              // location.
                              if (sourceIFile.startsWith(sourceDir)) {
                                  Path targetIFile = targetDir.resolve(sourceIFile.getFileName().toString());
                                  // An existing target copy is reused as is, which also stops the
                                  // same include from being processed twice.
                                  if (!Files.exists(targetIFile)) {
                                      processIFile(sourceIFile, targetIFile, level);
                                  }
                                  writer.write("IFILE=" + targetIFile.toString());
                              } else {
                                  writer.write(currentLine);
                              }
                          } else {
                              logger.info(lang.entxt("NETWORKFILES_IFILE_NOT_FOUND", ifilename), lang.txt("NETWORKFILES_IFILE_NOT_FOUND", ifilename));
                          }
                     } else {
                         // On Unix any name not starting with "/" counts as relative. It is
                         // resolved against both directories, so the unchanged line still points
                         // to the processed copy from the target directory.
                         Pattern relativePath = Constants.IS_WINDOWS ?
                           Pattern.compile("^((?![<>:\"/\\|?*]).)+((?<![ .])\\)?)*$") :
                           Pattern.compile("^[^/].*");
                          matcher = relativePath.matcher(ifilename);
                          if (matcher.matches()) {
                              Path sourceIFile = sourceDir.resolve(ifilename);
                              Path targetIFile = targetDir.resolve(ifilename);
                              if (!Files.exists(targetIFile)) {
                                  processIFile(sourceIFile, targetIFile, level);
                              }
                              writer.write(currentLine);
                          } else {
                              logger.info(lang.entxt("NETWORKFILES_IFILE_NOT_FOUND", ifilename), lang.txt("NETWORKFILES_IFILE_NOT_FOUND", ifilename));
                          }
                     }
                } else {
                      writer.write(currentLine);
                }
                writer.newLine();
            }
        } catch (IOException e) {
            // The partly written target file stays in place, and the rethrow lets copyNetworkFiles
            // mark tnsnames as failed; nested calls log the failure once per level.
            logger.info(lang.entxt("NETWORKFILES_IFILE_FAIL"), lang.txt("NETWORKFILES_IFILE_FAIL"));
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
            throw e;
        }
    }

    /**
     * TNSnames:
     *
     * Generate TNS hash from TNSnames.ora so that our merge function can operate using it.
     */
    private Map<String, String> generateTnsHash(Path file) {
        // Keys are the text before the first "=" of each line starting in column 0, trailing
        // spaces included, so "ORCL = (DESCRIPTION=" gives key "ORCL ". Lines starting with a
        // space or "(" are continuation lines appended to the current entry.
        Map<String, String> hash = new HashMap<>();
        String tnsName = "";
        StringBuilder tnsValue = new StringBuilder();
        
        try {
            List<String> lines = Utilities.readFileToAry(file.toString());
            for(String line: lines) {
                if (line.length() == 0 || line.startsWith("#") || line.startsWith("IFILE")) {
                    continue;
                }
        
                if (line.startsWith(" ") || line.startsWith("(")) {
                    tnsValue.append(line).append(Constants.NEW_LINE);
                } else {
                    // On each new header the text collected so far is stored under the previous
                    // name, so the first header stores an entry under the empty name. The buffer
                    // then restarts as two newlines, the header line and a newline, so each stored
                    // value begins with blank lines.
                    tnsValue.append(Constants.NEW_LINE);
                    if (tnsValue.length() != 0) {
                        hash.put(tnsName, tnsValue.toString());
                    }
                    if (line.contains("=")) {
                        tnsName = line.substring(0, line.indexOf("="));
                        tnsValue.append(Constants.NEW_LINE);
                    } else {
                        tnsValue.append(Constants.NEW_LINE);
                        tnsName = line;
                    }
                  
                    tnsValue.setLength(0);
                    tnsValue.append(Constants.NEW_LINE);
                    tnsValue.append(Constants.NEW_LINE).append(line).append(Constants.NEW_LINE);
                }
            }
            // The last entry has no following header, so it is stored after the loop.
            if (tnsValue.length() != 0) {
                hash.put(tnsName, tnsValue.toString());
            }
        }catch (IllegalArgumentException e){ }
        return hash;
    }
  
    /**
     * Backs up the target tnsnames.ora and appends the source entries it does not contain yet.
     */
    public void mergeTnsFiles(Path sourceFile, Path targetFile) throws IOException {
        // Aliases are matched by exact key, so a name already in the target keeps the target's
        // definition and the source version is dropped. Only new aliases are appended, in the
        // HashMap's unspecified order.
        Path targetDir = targetFile.getParent();
        Map<String, String > sourceTnsHash = generateTnsHash(sourceFile);
        Map<String, String > targetTnsHash = generateTnsHash(targetFile);

        // The backup is tnsnames-<yyMMddHHmmss>.bak beside the target, with twelve digits from
        // two-digit year to seconds. REPLACE_EXISTING means two merges within the same second keep
        // only the later backup.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        Path backupFile = targetDir.resolve("tnsnames-" + dateFormat.format(new Date()) + ".bak");

        Files.copy(targetFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
        // APPEND keeps the existing target content and writes the new entries after it; each
        // appended value already starts with its own newlines.
        try (BufferedWriter writer = Files.newBufferedWriter(targetFile, Charset.forName("UTF-8"), StandardOpenOption.APPEND)) {
            logger.info(lang.entxt("NETWORKFILES_MERGE", sourceFile, targetFile, targetFile), lang.txt("NETWORKFILES_MERGE", sourceFile, targetFile, targetFile));
        
            for (Map.Entry<String, String> entry : sourceTnsHash.entrySet()) {
                if (targetTnsHash.get(entry.getKey()) == null) {
                    writer.write(entry.getValue());
                }
            }
        }
    }

    /**
     * Wrapper method that copies a file keeping its name.
     * @param sourceDir     Source Directory of file.
     * @param targetDir     Target Directory of file.
     * @param file          File to be copied.
     * @throws IOException
     */
    private void copyFile(Path sourceDir, Path targetDir, String file) throws IOException {
        // Used for listener.ora and sqlnet.ora, where source and target share the name.
        copyFile(sourceDir, targetDir, file, file);
    }


    /**
     * <p>
     * It will check whether the provided source file is accessible and if the
     * target directory is writable.
     * </p>
     * <p>
     * Once it copies the file, can be "listener.ora", or "tnsnames.ora", or "sqlnet.ora",
     * so it can be used in the target Oracle Home. An existing tnsnames.ora is merged instead.
     * </p>
     *
     * @param sourceDir
     * @param targetDir
     * @param sourceFileName
     * @param targetFileName
     * @throws IOException
     */
    private void copyFile(Path sourceDir, Path targetDir, String sourceFileName, String targetFileName) throws IOException {
        // A missing source is only logged and returns normally. An existing target listener.ora or
        // sqlnet.ora is left untouched, and an existing tnsnames.ora is merged. Otherwise the file
        // is copied with its attributes.
        Path sourceFile = sourceDir.resolve(sourceFileName); 
        Path targetFile = targetDir.resolve(targetFileName);
        
        try {
            // Firstly, we make sure the source file exists and it is readable.
            if (Files.exists(sourceFile)) {
                if (!Files.isReadable(sourceFile)) {
                    logger.warn(lang.entxt("FILE_NOT_READABLE", sourceFile), lang.txt("FILE_NOT_READABLE", sourceFile));
                    throw new IOException(lang.txt("FILE_NOT_READABLE", sourceFile));
                }
                //If it does not exist, then we can create the admin folder
                if (!Files.exists(targetDir)) {
                    logger.info(lang.entxt("MKDIR", targetDir));
                    Files.createDirectories(targetDir);
                }
                    
                //To proceed anyway, we need to guarantee we have the write permissions for the flow
                if (!Files.exists(targetFile)) {
                    if (Files.isWritable(targetDir)) {
                        logger.info(lang.entxt("NETWORKFILE_COPY_DETAIL", sourceFileName, sourceTnsDir, targetTnsDir), lang.txt("NETWORKFILE_COPY_DETAIL", sourceFileName, sourceTnsDir, targetTnsDir));
                        Files.copy(sourceFile, targetFile, StandardCopyOption.COPY_ATTRIBUTES);
                        logger.info(lang.entxt("NETWORKFILES_COPY_SUCCEED", sourceFileName), lang.txt("NETWORKFILES_COPY_SUCCEED", sourceFileName));
                    } else {
                        logger.warn(lang.entxt("DIR_NOT_WRITABLE", targetDir), lang.txt("DIR_NOT_WRITABLE", targetDir));
                        throw new IOException(lang.txt("DIR_NOT_WRITABLE", targetDir));
                    }
                } else if (targetFile.toFile().getName().equals("tnsnames.ora")) {
                    mergeTnsFiles(sourceFile, targetFile);
                }
            } else {
            	logger.info(lang.entxt("FILE_DOES_NOT_EXIST", sourceFile));
            }
        } catch (IOException e) {
            // Every IOException, including those thrown above, is logged here and rethrown so the
            // caller records the failure; the finally message is logged on every path.
            logger.error(lang.entxt("NETWORKFILES_COPY_FAIL", sourceFileName), lang.txt("NETWORKFILES_COPY_FAIL", sourceFileName));
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
            throw e;
        } finally {
            logger.info(lang.entxt("NETWORKFILES_COPY_END", sourceFileName), lang.txt("NETWORKFILES_COPY_END", sourceFileName));
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // Failures surface as an AutoUpgException only after all three files have been attempted.
        copyNetworkFiles();
    }

    @Override
    public String getMessage() {
        return lang.txt("NETWORKFILES_MSG");
    }

    @Override
    public String getDetails() {
        // The exception fields are read only under FAILURE, where copyNetworkFiles always set
        // them; a PENDING or SUCCESS status reports the localized NONE text.
        String tnsnamesExceptionDetails = tnsnamesStatus == PostActions.PostStatus.FAILURE ? tnsnamesException.toString() : lang.txt("NONE");
        String listenerExceptionDetails = listenerStatus == PostActions.PostStatus.FAILURE ? listenerException.toString() : lang.txt("NONE");
        String sqlnetExceptionDetails = sqlnetStatus == PostActions.PostStatus.FAILURE ? sqlnetrException.toString() : lang.txt("NONE");
        return lang.txt("NETWORKFILES_DETAILS",
                upgcfg.getDbName(),
                targetTnsDir.resolve("tnsnames.ora").toString(),
                lang.txt(tnsnamesStatus.name()),
                tnsnamesExceptionDetails,
                targetTnsDir.resolve("listener.ora").toString(),
                lang.txt(listenerStatus.name()),
                listenerExceptionDetails,
                targetTnsDir.resolve("sqlnet.ora").toString(),
                lang.txt(sqlnetStatus.name()),
                sqlnetExceptionDetails
        );
    }

    @Override
    public String getENDetails() {
        // Same layout as getDetails, but built from the entxt texts.
        String tnsnamesExceptionDetails = tnsnamesStatus == PostActions.PostStatus.FAILURE ? tnsnamesException.toString() : lang.entxt("NONE");
        String listenerExceptionDetails = listenerStatus == PostActions.PostStatus.FAILURE ? listenerException.toString() : lang.entxt("NONE");
        String sqlnetExceptionDetails = sqlnetStatus == PostActions.PostStatus.FAILURE ? sqlnetrException.toString() : lang.entxt("NONE");
        return lang.entxt("NETWORKFILES_DETAILS",
                upgcfg.getDbName(),
                targetTnsDir.resolve("tnsnames.ora").toString(),
                lang.entxt(tnsnamesStatus.name()),
                tnsnamesExceptionDetails,
                targetTnsDir.resolve("listener.ora").toString(),
                lang.entxt(listenerStatus.name()),
                listenerExceptionDetails,
                targetTnsDir.resolve("sqlnet.ora").toString(),
                lang.entxt(sqlnetStatus.name()),
                sqlnetExceptionDetails
        );
    }
}
