/*
 * Turns a checks log into the fixups to run per container. parse picks a failed-fixups file from
 * logPath and the stage. If that file exists, it is read as recovery input and then deleted;
 * otherwise the checks log is scanned for check blocks whose stage matches and whose fixup is both
 * available and requested. Both paths pass each check name through addToFixUpList, which can skip
 * flagged names, and the result maps container names to check names. The same list objects are
 * also kept in postTargets, which persists across parse calls on one parser.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class FixupParser {

    private final Language lang = Language.getInstance();
    private UpgLogger logger;
    /**
     * Names skipped when ignoreFlaggedFixups is set; matching is exact and case-sensitive.
     */
    private List<String> executeInPreUpOnly = Arrays.asList("DEPEND_USR_TABLES", "EM_PRESENT", "EXF_RUL_EXISTS",
            "OLS_SYS_MOVE", "REPCAT_SETUP");

    /**
     * These checks are scheduled to run also during PREFIXUPS for example.
     **/
    private List<String> executeInPostUpOnly = Arrays.asList("amd_exists", "invalid_objects_exist");

    /**
     * Holds references to the same lists placed in targets, so later edits to those lists, such as
     * the time zone removal in parse, show here too.
     */
    private Map<String, List<String>> postTargets = new HashMap<>();

    public FixupParser(UpgLogger logger) {
        this.logger = logger;
    }

    public Map<String, List<String>> parse(Stage stage, String logFile, String logPath, boolean ignoreFlaggedFixups,
                                           boolean runTimeZoneUpg) throws IOException {
        Map<String, List<String>> targets = new HashMap<>();
        File log = new File(logFile);
        String failedChecksLog = "";
        String container = null;
        String checkname = null;

        // Fails at once if the checks log is unreadable, even when the recovery file would be used
        // instead.
        if (!log.canRead()) {
            throw new IOException(lang.entxt("FILE_NOT_READABLE", logFile));
        }

        // Example: logPath /logs/job with PREFIXUPS gives /logs/job_failedfixups_preupgrade.log.
        // For any other stage the name stays empty, a File for it does not exist, and the checks
        // log is scanned.
        if (stage.equals(Stage.PREFIXUPS)) {
            failedChecksLog = logPath + "_failedfixups_preupgrade.log";
        } else if (stage.equals(Stage.POSTFIXUPS)) {
            failedChecksLog = logPath + "_failedfixups_postupgrade.log";
        }

        try {

            File failedChecks = new File(failedChecksLog);
            if (failedChecks.exists()) {
                recoverFailedFixups(failedChecksLog, container, ignoreFlaggedFixups, checkname, targets);
                // Deleting the recovery file means the next parse for this stage scans the checks
                // log again; the result of delete is not checked.
                failedChecks.delete();
            } else {
                firstExecutionFixUps(logFile, ignoreFlaggedFixups, targets, stage);
            }

        } catch (IOException e) {
            // An IOException from either path is rethrown with a message that names the
            // failed-fixups path, and the original cause is dropped.
            throw new IOException(lang.entxt("FILE_ERRORS", failedChecksLog));
        } catch (Exception ex) {
            throw ex;
        }

        // Without a time zone upgrade, OLD_TIME_ZONES_EXIST is removed from each container's list.
        // Putting a value back for an existing key is not a structural change, so it does not
        // disturb the iterator.
        if (!runTimeZoneUpg) {
            Iterator<Map.Entry<String, List<String>>> elements = targets.entrySet().iterator();
            while (elements.hasNext()) {
                Map.Entry<String, List<String>> entry = elements.next();
                String conName = entry.getKey();
                List<String> fixups = entry.getValue();
                String checkName = "OLD_TIME_ZONES_EXIST";
                if (fixups.contains(checkName)) {
                    // Removes the first occurrence only. The list may end up empty, and its
                    // container stays in the map.
                    fixups.remove(checkName);
                    logger.warn(lang.entxt("EXCLUDE_TIMEZONE_UPG", checkName, conName),
                            lang.txt("EXCLUDE_TIMEZONE_UPG", checkName, conName));
                }
                targets.put(conName, fixups);
            }
        }

        return targets;

    }

    /**
     * Each line must hold at least a container and a check name separated by a comma; extra fields
     * are ignored. The container and checkname arguments only seed the loop variables.
     */
    private void recoverFailedFixups(String failedChecks, String container, boolean ignoreFlaggedFixups, String checkname,
                                     Map<String, List<String>> targets) throws IOException {
        // If the failed fixups file exists, this is recover mode.
        FileReader fileReader = new FileReader(failedChecks);

        BufferedReader bufReader = new BufferedReader(fileReader);
        try {
        String sCurrentLine;
        while ((sCurrentLine = bufReader.readLine()) != null) {
            String[] matches = sCurrentLine.split(",");

            // When the next line starts, a previous container with an empty list is dropped, even
            // if that same container is named again. The last container read is never checked.
            if ((container != null) && targets.get(container).size() == 0) {
                targets.remove(container);
            }

            container = matches[0];
            checkname = matches[1];

            if (!targets.containsKey(container)) {
                targets.put(container, new ArrayList<String>());
            }

            // tmpList and tmpPostList refer to the same list, so a name added by addToFixUpList
            // lands in targets as well as in postTargets.
            List<String> tmpList = targets.get(container);
            List<String> tmpPostList = targets.get(container);
            tmpPostList = addToFixUpList(ignoreFlaggedFixups, tmpPostList, checkname);
            if (!tmpPostList.isEmpty()) {
                postTargets.put(container, tmpPostList);
            }
            targets.put(container, tmpList);

        }
        } finally {
            bufReader.close();
            fileReader.close();
        }
    }

    private void firstExecutionFixUps(String logFile, boolean ignoreFlaggedFixups, Map<String, List<String>> targets,
                                      Stage stage) throws IOException {
        // Recognized lines look like [container] [PDB1], [checkname] SOME_CHECK, [stage]
        // PRECHECKS, [fixup_available] YES and [runfix] YES, with the tags in any case.
        Pattern containerPattern = Pattern.compile("(?i)\\[\\s*container\\s*]\\s+\\[([\\w_$]+)]\\s*");
        Pattern checknamePattern = Pattern.compile("(?i)\\[\\s*checkname\\s*]\\s+([\\w_]+)\\s*");
        Pattern stagePattern = Pattern.compile("(?i)\\[\\s*stage\\s*]\\s+([\\w]+)\\s*");
        Pattern fixupAvailablePattern = Pattern.compile("(?i)\\[\\s*fixup_available\\s*]\\s+(\\w+)");
        Pattern runfixPattern = Pattern.compile("(?i)\\[\\s*runfix\\s*]\\s+([\\w/]+)");
        String container = null;
        String checkname = null;
        Stage stg = null;
        boolean runfix = false;
        boolean fixupAvailable = false;
        FileReader fileReader = new FileReader(logFile);

        BufferedReader bufReader = new BufferedReader(fileReader);
        try {
        String sCurrentLine;
        Matcher matcher;
        while ((sCurrentLine = bufReader.readLine()) != null) {
            matcher = containerPattern.matcher(sCurrentLine);
            if (matcher.find()) {
                // First check if there are checks to be executed for the previous container
                if (container != null) {
                    // A container whose list is still empty when the next header appears is
                    // removed; the final container in the file is kept regardless.
                    if (targets.get(container).size() == 0) {
                        targets.remove(container);
                    }
                }

                container = matcher.group(1);
                targets.put(container, new ArrayList<String>());
                continue;
            }

            matcher = checknamePattern.matcher(sCurrentLine);
            if (matcher.find()) {
                checkname = matcher.group(1);
                continue;
            }

            matcher = stagePattern.matcher(sCurrentLine);
            if (matcher.find()) {
                // Stage.valueOf is case-sensitive and throws IllegalArgumentException for an
                // unknown stage name, which aborts the whole parse.
                stg = Stage.valueOf(matcher.group(1));
                continue;
            }

            matcher = fixupAvailablePattern.matcher(sCurrentLine);
            if (matcher.find()) {
                fixupAvailable = matcher.group(1).equalsIgnoreCase("YES");
                continue;
            }

            matcher = runfixPattern.matcher(sCurrentLine);
            if (matcher.find()) {
                // Any runfix value other than YES, such as N/A, disables the fix.
                runfix = matcher.group(1).equalsIgnoreCase("YES");
                continue;
            }

            // A check has been analyzed and can be consider for fix up. Check if should run
            boolean preFixes = (stg != null) && stg.equals(Stage.PRECHECKS) && stage.equals(Stage.PREFIXUPS);
            boolean postFixes = (stg != null) && stg.equals(Stage.POSTCHECKS) && stage.equals(Stage.POSTFIXUPS);
            if (fixupAvailable && runfix && (preFixes || postFixes)) {

                // A check has been analyzed and can be consider for fix up.

                List<String> tmpList = targets.get(container);
                List<String> tmpPostList = targets.get(container);
                tmpPostList = addToFixUpList(ignoreFlaggedFixups, tmpPostList, checkname);
                if (!tmpPostList.isEmpty()) {
                    postTargets.put(container, tmpPostList);
                }
                targets.put(container, tmpList);

                // Let's reset for the new entry
                fixupAvailable = false;
                runfix = false;
                stg = null;
            }
        }
        } finally {
            bufReader.close();
            fileReader.close();
        }
    }

    /**
     * Returns the same list it was given. With ignoreFlaggedFixups, names in executeInPreUpOnly
     * are logged and left out. Every other name, including those in executeInPostUpOnly, is
     * appended, so a name read twice appears twice.
     */
    private List<String> addToFixUpList(boolean ignoreFlaggedFixups, List<String> tmpPostList, String checkname) {
        if (ignoreFlaggedFixups && executeInPreUpOnly.contains(checkname)) {
            logger.info(lang.entxt("FIXUP_NOT_RUN", checkname));
        } else if (executeInPostUpOnly.contains(checkname)) {
            tmpPostList.add(checkname);
        } else {
            tmpPostList.add(checkname);
        }
        return tmpPostList;
    }

    public Map<String, List<String>> getPostTargets() {
        return postTargets;
    }
}
