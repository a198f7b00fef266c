/*
 * Renders check results as HTML by filling "{{name}}" placeholders in the layout, container and
 * check templates loaded from common/report/. generateReport first builds the per-container detail
 * sections. That step sorts each container's results into eight buckets by stage and severity and
 * records the bucket sizes in entryCount. It then builds the navigation list, whose per-container
 * sub-links read those counts, so navigation reflects only containers already rendered. Both
 * pieces are merged into the layout, together with the database name, date, compatibility, source
 * version and OS name.
 */
package oracle.upgrade.commons.reports;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This class generates HTML reports. Extends {@link Reporter}. 
 *
 */
public class HtmlReporter extends Reporter {

  private final Language lang = Language.getInstance();
  /**
   * Resource folder prefix; each template path is this prefix plus a file name such as
   * layout.html.
   */
  private final String base = "common/report/";

  /**
   * Bucket sizes keyed by container name plus a stage and severity suffix, for example
   * "PDB1_pre_error". createChecksEntryForDb writes them and getSubList reads them. Entries
   * persist across calls and are overwritten when a container is rendered again.
   */
  private Map<String, Integer> entryCount = new HashMap<>();

  HtmlReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData,
      UpgLogger logger, Stage stage) {
    super(checksList, steadyData, logger, stage);
    format = ReportFactory.Format.HTML;
  }

  /** generateReport() - generates the Html report
   * 
   * @return the report as an HTML string
   */
  @Override
  public String generateReport() {
    logger.info(lang.entxt("START"));
    String layout = new ResourceFinder(base + "layout.html").getResourceAsText();

    HashMap<String, String> map = new HashMap<>();
    map.put("dbName", uc.getDbName());
    map.put("date", new Date().toString());
    map.put("compatible", uc.getCompatible());
    map.put("dbVersion", uc.getSourceVersion());
    map.put("OS", System.getProperty("os.name"));
    // containersInfo must be computed before containerMap. getContainersInfo fills entryCount,
    // which genContainersMap reads through getSubList; on a fresh reporter, reversing the order
    // would leave every sub-list empty.
    map.put("containersInfo", getContainersInfo());
    map.put("containerMap", genContainersMap());
    map.put("entity", (uc.isCdb() ? "Containers" : "Database"));

    String result = mergeTags(layout, map);
    logger.info(lang.entxt("END"));
    return result;
  }

  /** genContainersMap() - generates the HTML list of links to the containers
   * 
   * @return HTML code
   */
  private String genContainersMap() {
    StringBuilder sb = new StringBuilder();
    // "conName" is replaced in both the anchor and the label, so "PDB1" yields <li><a
    // href="#PDB1">PDB1</a>.
    String item = "<li><a href=\"#conName\">conName</a>";

    if (uc.isCdb()) {
      // In a CDB, CDB$ROOT is listed first, then each name from getPdbNamesList in list order.
      // Each item is closed only after its sub-list, so the sub-list nests inside the item.
      sb.append(item.replace("conName", "CDB$ROOT"))
          .append(Constants.NEW_LINE);
      sb.append(getSubList("CDB$ROOT"));
      sb.append("</li>").append(Constants.NEW_LINE);

      for (String conName : uc.getPdbNamesList()) {
        sb.append(item.replace("conName", conName)).append(
            Constants.NEW_LINE);
        sb.append(getSubList(conName));
        sb.append("</li>").append(Constants.NEW_LINE);
      }
    } else {
      sb.append(item.replace("conName", uc.getDbName())).append(
          Constants.NEW_LINE);
      sb.append(getSubList(uc.getDbName()));
      sb.append("</li>").append(Constants.NEW_LINE);
    }
    return sb.toString();
  }

  /** getSubList() - Adds the pre and post checks subList links to each container result list
   * 
   * @param conName - Container name
   * @return HTML sub list, or an empty string if there are no entries
   */
  private String getSubList(String conName) {
    // Checks the eight buckets in a fixed order (pre error, warning, recommend, info, then the
    // same four for post) and adds a link for each non-zero count. Each link targets the bucket's
    // first entry, whose checkID ends in _0. For PDB1 with two pre-check errors this gives <li><a
    // href="#PDB1_pre_error_0">PreChecks Error(2)</a></li>.
    StringBuilder subList = new StringBuilder();
    boolean hasSubList = false;

    subList.append("<ul>").append(Constants.NEW_LINE);

    // A missing key, meaning a container with no checksList entry or one not yet rendered, is
    // treated like a zero count.
    if (entryCount.get(conName + "_pre_error") != null
        && entryCount.get(conName + "_pre_error").intValue() != 0) {
      subList.append(
          "<li><a href=\"#" + conName + "_pre_error_0\">PreChecks Error("
              + entryCount.get(conName + "_pre_error") + ")</a></li>").append(
          Constants.NEW_LINE);
      hasSubList = true;
    }

    if (entryCount.get(conName + "_pre_warning") != null
        && entryCount.get(conName + "_pre_warning").intValue() != 0) {
      subList
          .append(
              "<li><a href=\"#" + conName + "_pre_warning_0\">PreChecks Warning("
                  + entryCount.get(conName + "_pre_warning") + ")</a></li>")
          .append(Constants.NEW_LINE);
      hasSubList = true;
    }

    if (entryCount.get(conName + "_pre_recommend") != null
        && entryCount.get(conName + "_pre_recommend").intValue() != 0) {
      subList
          .append(
              "<li><a href=\"#" + conName + "_pre_recommend_0\">PreChecks Recommend("
                  + entryCount.get(conName + "_pre_recommend") + ")</a></li>")
          .append(Constants.NEW_LINE);
      hasSubList = true;
    }

    if (entryCount.get(conName + "_pre_info") != null
        && entryCount.get(conName + "_pre_info").intValue() != 0) {
      subList.append(
          "<li><a href=\"#" + conName + "_pre_info_0\">PreChecks Info("
              + entryCount.get(conName + "_pre_info") + ")</a></li>").append(
          Constants.NEW_LINE);
      hasSubList = true;
    }

    if (entryCount.get(conName + "_post_error") != null
        && entryCount.get(conName + "_post_error").intValue() != 0) {
      subList.append(
          "<li><a href=\"#" + conName + "_post_error_0\">PostChecks Error("
              + entryCount.get(conName + "_post_error") + ")</a></li>").append(
          Constants.NEW_LINE);
      hasSubList = true;
    }

    if (entryCount.get(conName + "_post_warning") != null
        && entryCount.get(conName + "_post_warning").intValue() != 0) {
      subList.append(
          "<li><a href=\"#" + conName + "_post_warning_0\">PostChecks Warning("
              + entryCount.get(conName + "_post_warning") + ")</a></li>")
          .append(Constants.NEW_LINE);
      hasSubList = true;
    }

    if (entryCount.get(conName + "_post_recommend") != null
        && entryCount.get(conName + "_post_recommend").intValue() != 0) {
      subList.append(
          "<li><a href=\"#" + conName + "_post_recommend_0\">PostChecks Recommend("
              + entryCount.get(conName + "_post_recommend") + ")</a></li>")
          .append(Constants.NEW_LINE);
      hasSubList = true;
    }

    if (entryCount.get(conName + "_post_info") != null
        && entryCount.get(conName + "_post_info").intValue() != 0) {
      subList.append(
          "<li><a href=\"#" + conName + "_post_info_0\">PostChecks Info("
              + entryCount.get(conName + "_post_info") + ")</a></li>").append(
          Constants.NEW_LINE);
      hasSubList = true;
    }

    subList.append("</ul>").append(Constants.NEW_LINE);

    // When no bucket has entries, the <ul></ul> built so far is discarded, so the container item
    // gets no empty nested list.
    if (!hasSubList) {
      return "";
    }
    return subList.toString();
  }

  /** getContainersInfo() - Generates the HTML report's container list
  * 
  * @return container details info in HTML string
  */
  private String getContainersInfo() {
    // Sections appear in this order: CDB$ROOT first, then PDB$SEED if the PDB list contains it,
    // then the remaining PDBs in list order. The loop skips both fixed names so neither is
    // rendered twice.
    if (!uc.isCdb()) {
      return createChecksEntryForDb(uc.getDbName());
    }
    StringBuilder sb = new StringBuilder();
    sb.append(createChecksEntryForDb("CDB$ROOT"));
    if(uc.getPdbNamesList().contains("PDB$SEED"))
      sb.append(createChecksEntryForDb("PDB$SEED"));
    for (String conName : uc.getPdbNamesList()) {
      if (!conName.equals("CDB$ROOT")
          && !conName.equals("PDB$SEED")) {
        sb.append(createChecksEntryForDb(conName));
      }
    }

    return sb.toString();
  }

  /** createChecksEntryForDb() - Adds details of the check entry to the container detail section of the HTML report
   * 
   * @param conName
   * @return container details info in HTML string
   */
  private String createChecksEntryForDb(String conName) {
    // Both templates are loaded again on every call, so once per container.
    String container = new ResourceFinder(base + "container.html").getResourceAsText();
    String check = new ResourceFinder(base + "check.html").getResourceAsText();
    final StringBuilder fResult = new StringBuilder();

    final HashMap<String, String> map = new HashMap<>();
    StringBuilder checksBuffer = new StringBuilder();

    // A container missing from checksList renders the container template with "None" in both check
    // placeholders and records no counts in entryCount.
    if (checksList.get(conName) == null) {
      map.clear();
      map.put("checks", "None");
      map.put("containerName", conName);
      map.put("checkEntries", "None");
      fResult.append(mergeTags(container, map));
    } else {
      final StringBuilder errorPreBuffer = new StringBuilder();
      final StringBuilder warningPreBuffer = new StringBuilder();
      final StringBuilder recommendPreBuffer = new StringBuilder();
      final StringBuilder infoPreBuffer = new StringBuilder();

      final StringBuilder errorPostBuffer = new StringBuilder();
      final StringBuilder warningPostBuffer = new StringBuilder();
      final StringBuilder recommendPostBuffer = new StringBuilder();
      final StringBuilder infoPostBuffer = new StringBuilder();

      int errorPreCount = 0;
      int warningPreCount = 0;
      int recommendPreCount = 0;
      int infoPreCount = 0;

      int errorPostCount = 0;
      int warningPostCount = 0;
      int recommendPostCount = 0;
      int infoPostCount = 0;

      // Each result is rendered with the check template into one of eight buffers, chosen by stage
      // and severity. A result that matches none of these pairs is neither rendered nor counted.
      for (CheckResult cr : checksList.get(conName)) {
        // The map is cleared for each result so that values from the previous result cannot fill
        // this one's template.
        map.clear();
        map.put("checkName", cr.getCheckName());
        map.put("fixAvailable", cr.isFixable() ? "YES" : "NO");
        map.put("action", processResult(cr.getAction()));
        map.put("brokenRule", processResult(cr.getBrokenRule()));
        map.put("rule", processResult(cr.getRule()));
        map.put("severity", cr.getSeverity().toString());
        map.put("stage", cr.getStage().toString());

        // The color defaults to "warning", which covers WARNING and any severity not tested below.
        String color = "warning";
        if (cr.getSeverity() == Check.Severity.ERROR) {
          color = "error";
        } else if (cr.getSeverity() == Check.Severity.INFO) {
          color = "info";
        } else if (cr.getSeverity() == Check.Severity.RECOMMEND) {
          color = "recommend";
        }
        map.put("severityColor", color);

        if (cr.getStage() == Stage.PRECHECKS) {
          if (cr.getSeverity() == Check.Severity.ERROR) {
            // IDs are numbered from 0 within each bucket of each container, so the third pre-check
            // warning in PDB1 gets PDB1_pre_warning_2. getSubList's links depend on the _0 id
            // existing whenever the count is non-zero.
            map.put("checkID", conName + "_pre_error_" + errorPreCount);
            errorPreCount++;
            errorPreBuffer.append(mergeTags(check, map)).append(
                Constants.NEW_LINE);
          } else if (cr.getSeverity() == Check.Severity.WARNING) {
            map.put("checkID", conName + "_pre_warning_" + warningPreCount);
            warningPreCount++;
            warningPreBuffer.append(mergeTags(check, map)).append(
                Constants.NEW_LINE);
          } else if (cr.getSeverity() == Check.Severity.RECOMMEND) {
            map.put("checkID", conName + "_pre_recommend_" + recommendPreCount);
            recommendPreCount++;
            recommendPreBuffer.append(mergeTags(check, map)).append(
                Constants.NEW_LINE);
          } else if (cr.getSeverity() == Check.Severity.INFO) {
            map.put("checkID", conName + "_pre_info_" + infoPreCount);
            infoPreCount++;
            infoPreBuffer.append(mergeTags(check, map)).append(
                Constants.NEW_LINE);
          }
        } else if (cr.getStage() == Stage.POSTCHECKS) {
          if (cr.getSeverity() == Check.Severity.ERROR) {
            map.put("checkID", conName + "_post_error_" + errorPostCount);
            errorPostCount++;
            errorPostBuffer.append(mergeTags(check, map)).append(
                Constants.NEW_LINE);
          } else if (cr.getSeverity() == Check.Severity.WARNING) {
            map.put("checkID", conName + "_post_warning_" + warningPostCount);
            warningPostCount++;
            warningPostBuffer.append(mergeTags(check, map)).append(
                Constants.NEW_LINE);
          } else if (cr.getSeverity() == Check.Severity.RECOMMEND) {
            map.put("checkID", conName + "_post_recommend_" + recommendPostCount);
            recommendPostCount++;
            recommendPostBuffer.append(mergeTags(check, map)).append(
                Constants.NEW_LINE);
          } else if (cr.getSeverity() == Check.Severity.INFO) {
            map.put("checkID", conName + "_post_info_" + infoPostCount);
            infoPostCount++;
            infoPostBuffer.append(mergeTags(check, map)).append(
                Constants.NEW_LINE);
          }
        }
      }

      // Each stored count equals the number of entries in the matching buffer; getSubList uses
      // these counts to label and show its links.
      entryCount.put(conName + "_pre_error", errorPreCount);
      entryCount.put(conName + "_pre_warning", warningPreCount);
      entryCount.put(conName + "_pre_recommend", recommendPreCount);
      entryCount.put(conName + "_pre_info", infoPreCount);

      entryCount.put(conName + "_post_error", errorPostCount);
      entryCount.put(conName + "_post_warning", warningPostCount);
      entryCount.put(conName + "_post_recommend", recommendPostCount);
      entryCount.put(conName + "_post_info", infoPostCount);

      // Buffers are joined in a fixed order, pre-checks before post-checks and error, warning,
      // recommend, info within each, whatever order the results arrived in.
      checksBuffer.append(errorPreBuffer);
      checksBuffer.append(warningPreBuffer);
      checksBuffer.append(recommendPreBuffer);
      checksBuffer.append(infoPreBuffer);

      checksBuffer.append(errorPostBuffer);
      checksBuffer.append(warningPostBuffer);
      checksBuffer.append(recommendPostBuffer);
      checksBuffer.append(infoPostBuffer).append(Constants.NEW_LINE);

      // Cleared so that the container template merge sees only its three keys and none of the last
      // check's values. Both check placeholders receive the same rendered text.
      map.clear();
      map.put("checks", checksBuffer.toString());
      map.put("containerName", conName);
      map.put("checkEntries", checksBuffer.toString());

      fResult.append(mergeTags(container, map));
    }
    return fResult.toString();
  }

  /** mergeTags() - merges the variables to the HTML file
   * 
   * @param source - source HTML file as string
   * @param map - information regarding the TAGs and their values
   * @return merges and returns the resulting HTML file as string
   */
  private String mergeTags(String source, HashMap<String, String> map) {
    // For each map key with a non-null value, every occurrence of "{{key}}" is replaced;
    // placeholders whose key is absent or whose value is null are left as they are. For example,
    // "{{dbName}} on {{OS}}" with dbName=ORCL and no OS key gives "ORCL on {{OS}}".
    String tagValue = "";
    for (String tag : map.keySet()) {
      tagValue = map.get(tag);
      if (tagValue != null) {
        source = source.replace("{{" + tag + "}}", tagValue);
      }
    }
    return source;
  }
}
