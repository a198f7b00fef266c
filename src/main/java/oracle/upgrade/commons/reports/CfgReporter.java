/*
 * Writes check results as three sibling files: a text report with bracketed labels at the given
 * .cfg path, plus XML and JSON files with the same base name. Each format has a top-level builder
 * that writes a database header and then, for a CDB, one section per name from
 * getSortedContainerNames, or for a non-CDB a single section keyed by the database name. A
 * per-container helper looks that name up in the inherited checksList and emits one entry per
 * CheckResult. The XML and JSON entries also carry the action, broken rule and rule text, with
 * "<br>" markers turned into spaces.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.Json;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Class for generating cfg reports. Extends {@link Reporter} class
 *
 */
public class CfgReporter extends Reporter {

  /**
   * Used only to look up the START and END log messages that each builder writes around its work.
   */
  private final Language lang = Language.getInstance();

  /**
   * Passes the inputs to Reporter and tags this reporter with the CFG format.
   */
  CfgReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger,
      Stage stage) {
    super(checksList, steadyData, logger, stage);
    format = ReportFactory.Format.CFG;
  }

  /**
  * Writes the report to the file specified by path
  * 
  * @param target - the resulting file Path.
  * @throws IOException - if an I/O error occurs creating the file
  */
  @Override
  public void generateReport(String target) throws IOException {
    // The base name is everything before the first ".cfg", so "out/upg.cfg" gives "out/upg" and
    // the sibling files "out/upg.xml" and "out/upg.json". A target without ".cfg" makes indexOf
    // return -1, and substring then throws before any file is created.
    String fileName = target.substring(0, target.indexOf(".cfg"));
    BufferedWriter bw = null;
    BufferedWriter bwXML = null;
    BufferedWriter bwJson = null;
    // Files are opened and written one after another. If opening or writing one of them fails, the
    // later files are not written, and the finally block still closes whichever writers were
    // already created.
    try {
      bw = new BufferedWriter(new FileWriter(new File(target)));
      bw.write(generateReport());

      bwXML = new BufferedWriter(new FileWriter(new File(fileName + ".xml")));
      bwXML.write(generateXMLCFGReport());

      bwJson = new BufferedWriter(new FileWriter(new File(fileName + ".json")));
      bwJson.write(generateJSONCFGReport());
    } finally {
      // Closing flushes the buffered text; a writer left unclosed may leave its file empty or cut
      // short.
      if (bw != null) {
        bw.close();
      }
      if (bwXML != null) {
        bwXML.close();
      }
      if (bwJson != null) {
        bwJson.close();
      }
    }
  }

/**
  * generateReport - generates the CFG report
  * 
  * @return the report as a string
  */
  @Override
  public String generateReport() {
    StringBuilder content = new StringBuilder();
    
    logger.info(lang.entxt("START"));
    
    content.append("[dbname]          [").append(uc.getDbName()).append("]")
    .append(Constants.NEW_LINE);
    
    // For a non-CDB the database name itself is the checksList key, so results must be stored
    // under uc.getDbName() to appear in the report.
    if (uc.isCdb()) {
      for (String containerName : getSortedContainerNames()) {
        content.append(writeCheckToCfg(containerName));
      }
    } else {
      content.append(writeCheckToCfg(uc.getDbName()));
    }
    
    logger.info(lang.entxt("END"));
    return content.toString();
  }
  
  
  /**
   * Builds one container block: a header framed by separator lines, then for each check its name,
   * stage, fixup flag, runfix value and severity, followed by a dashed line and a blank line. A
   * container absent from checksList gets the header and no entries.
   */
  private StringBuilder writeCheckToCfg(String containerName) 
  {
    StringBuilder content = new StringBuilder();
    content.append("==========================================")
    .append(Constants.NEW_LINE);
    content.append("[container]          [").append(containerName).append("]").
    append(Constants.NEW_LINE);
    content.append("==========================================")
    .append(Constants.NEW_LINE);
    
    List<CheckResult> checkResults =  (checksList.get(containerName) != null) ? 
        checksList.get(containerName) : new ArrayList<CheckResult>();
  
    for(CheckResult cr: checkResults) {
      content.append("[checkname]          ").append(cr.getCheckName())
          .append(Constants.NEW_LINE);
      content.append("[stage]              ").append(cr.getStage())
      .append(Constants.NEW_LINE);
      // A fixable check reports runfix YES; any other check reports fixup NO and runfix N/A.
      if(cr.isFixable()) {
        content.append("[fixup_available]    YES");
        content.append(Constants.NEW_LINE);
        content.append("[runfix]             YES");
        content.append(Constants.NEW_LINE);
      }
      else {
        content.append("[fixup_available]    NO");
        content.append(Constants.NEW_LINE);
        content.append("[runfix]             N/A");
        content.append(Constants.NEW_LINE);
      }
      content.append("[severity]           ").append(cr.getSeverity())
      .append(Constants.NEW_LINE);
      content.append("----------------------------------------------------")
      .append(Constants.NEW_LINE).append(Constants.NEW_LINE);
    }
    return content;
  }
  
  private String generateXMLCFGReport() {
    StringBuilder content = new StringBuilder();

    logger.info(lang.entxt("START"));

    // The db element opened here is closed only after every container section has been appended,
    // so all containers nest inside it.
    content.append("<db name=\"").append(uc.getDbName()).append("\">")
        .append(Constants.NEW_LINE);

    if (uc.isCdb()) {
      for (String containerName : getSortedContainerNames()) {
        content.append(writeCheckToXMLCfg(containerName));
      }
    } else {
      content.append(writeCheckToXMLCfg(uc.getDbName()));
    }

    content.append("</db>").append(Constants.NEW_LINE);

    logger.info(lang.entxt("END"));
    return content.toString();
  }
  
  
  /**
   * Emits a container element holding a checks element with one check element per result.
   * Indentation grows by two spaces per nesting level: 2 for container, 4 for checks, 6 for check
   * and 8 for each field of a check.
   */
  private StringBuilder writeCheckToXMLCfg(String containerName) {
    StringBuilder content = new StringBuilder();
    String indent2 = "  ";
    String indent4 = "    ";
    String indent6 = "      ";
    String indent8 = "        ";
    
    content.append(indent2).append("<container name=\"")
        .append(containerName).append("\">").append(Constants.NEW_LINE);
    content.append(indent4).append("<checks>").append(Constants.NEW_LINE);

    List<CheckResult> checkResults =  (checksList.get(containerName) != null) ? 
        checksList.get(containerName) : new ArrayList<CheckResult>();
    
    for (CheckResult cr : checkResults) {
      // "<br>" markers are replaced with spaces before escapeXml runs; if they were escaped first
      // they would appear as literal &lt;br&gt; text.
      String rule = cr.getRule().getText().replaceAll("<br>", " ");
      String brokenRule = processResult(cr.getBrokenRule()).replaceAll("<br>",
          " ");
      String action = cr.getAction().getText().replaceAll("<br>", " ");
      content.append(indent6).append("<check name=\"").append(cr.getCheckName())
          .append("\">").append(Constants.NEW_LINE);
      content.append(indent8).append("<stage>").append(cr.getStage())
      .append("</stage>").append(Constants.NEW_LINE);
      if (cr.isFixable()) {
        content.append(indent8).append("<fixup_available>").append("YES")
            .append("</fixup_available>").append(Constants.NEW_LINE);
        content.append(indent8).append("<runfix>").append("YES").append("</runfix>")
            .append(Constants.NEW_LINE);
      } else {
        content.append(indent8).append("<fixup_available>").append("NO")
            .append("</fixup_available>").append(Constants.NEW_LINE);
        content.append(indent8).append("<runfix>").append("N/A")
            .append("</runfix>").append(Constants.NEW_LINE);
      }

      content.append(indent8).append("<severity>").append(cr.getSeverity())
          .append("</severity>").append(Constants.NEW_LINE);
      // The free-text fields pass through escapeXml so that &, < or > characters inside them do
      // not break the element structure.
      content.append(indent8).append("<action>").append(escapeXml(action)).append("</action>")
          .append(Constants.NEW_LINE);
      content.append(indent8).append("<broken_rule>").append(escapeXml(brokenRule))
          .append("</broken_rule>").append(Constants.NEW_LINE);
      content.append(indent8).append("<rule>").append(escapeXml(rule)).append("</rule>")
          .append(Constants.NEW_LINE);
      content.append(indent6).append("</check>").append(Constants.NEW_LINE);
    }
    content.append(indent4).append("</checks>").append(Constants.NEW_LINE);
    content.append(indent2).append("</container>").append(Constants.NEW_LINE);
    return content;
  }
  
  /**
   * Assembles the JSON document by hand: a dbname field, then a containers array whose elements
   * are the container objects returned by writeCheckToJSONCfg.
   */
  private String generateJSONCFGReport() {
    StringBuilder content = new StringBuilder();
    int count = 0;
    String indent2 = "  ";
    String indent4 = "    ";
    String indent6 = "      ";
    String indent8 = "        ";

    logger.info(lang.entxt("START"));

    content.append("{").append(Constants.NEW_LINE);
    content.append(indent2).append("\"dbname\" : \"").append(uc.getDbName())
        .append("\",").append(Constants.NEW_LINE);
    content.append(indent2).append("\"containers\" : [ ");

    if (uc.isCdb()) {
      for (String containerName : getSortedContainerNames()) {
        content.append(writeCheckToJSONCfg(containerName));
        count++;
        // A comma and newline follow every container object except the last. With three
        // containers, count reaches 1 and 2 and a comma is added each time, then 3, which equals
        // the size, so nothing follows the last object.
        if (count != getSortedContainerNames().size()) {
          content.append(",").append(Constants.NEW_LINE);
        }
      }
    } else {
      content.append(writeCheckToJSONCfg(uc.getDbName()));
    }

    content.append("]").append(Constants.NEW_LINE);
    content.append("}").append(Constants.NEW_LINE);

    logger.info(lang.entxt("END"));
    return content.toString();
  }
  
  /**
   * Returns one container object that starts at "{" and ends with an indented "}" and no trailing
   * newline, so the caller can place a comma or the closing bracket right after it.
   */
  private StringBuilder writeCheckToJSONCfg(String containerName) {
    StringBuilder content = new StringBuilder();
    int count = 0;
    String indent2 = "  ";
    String indent4 = "    ";
    String indent6 = "      ";
    String indent8 = "        ";

    content.append("{").append(Constants.NEW_LINE);
    content.append(indent4).append("\"containername\" : \"").append(containerName)
        .append("\",").append(Constants.NEW_LINE);
    // The checks array is opened together with the first object's brace. The first check therefore
    // reuses this "{", and only later checks open their own (count != 0 below).
    content.append(indent4).append("\"checks\" : [ {").append(Constants.NEW_LINE);

    List<CheckResult> checkResults = (checksList.get(containerName) != null) ? checksList
        .get(containerName) : new ArrayList<CheckResult>();
    for (CheckResult cr : checkResults) {
      String rule = cr.getRule().getText().replaceAll("<br>", " ");
      String brokenRule = processResult(cr.getBrokenRule()).replaceAll("<br>",
          " ");
      String action = cr.getAction().getText().replaceAll("<br>", " ");
      if (count != 0) {
        content.append(indent4).append("{").append(Constants.NEW_LINE);
      }
      content.append(indent6).append("\"checkname\" : \"").append(cr.getCheckName()).append("\",").append(Constants.NEW_LINE);
      content.append(indent6).append("\"stage\" : \"").append(cr.getStage()).append("\",").append(Constants.NEW_LINE);
      if (cr.isFixable()) {
        content.append(indent6).append("\"fixup_available\" : \"YES\",").append(Constants.NEW_LINE);
        content.append(indent6).append("\"runfix\" : \"YES\",").append(Constants.NEW_LINE);
      } else {
        content.append(indent6).append("\"fixup_available\" : \"NO\",").append(Constants.NEW_LINE);
        content.append(indent6).append("\"runfix\" : \"N/A\",").append(Constants.NEW_LINE);
      }
      content.append(indent6).append("\"severity\" : \"").append(cr.getSeverity()).append("\",").append(Constants.NEW_LINE);
      // Json.createValue wraps the text as a JSON string value whose text form is quoted and
      // escaped, so quotes or backslashes in the free text keep the output valid.
      content.append(indent6).append("\"action\" : ").append(Json.createValue(action)).append(",").append(Constants.NEW_LINE);
      content.append(indent6).append("\"broken rule\" : ").append(Json.createValue(brokenRule)).append(",").append(Constants.NEW_LINE);
      content.append(indent6).append("\"rule\" : ").append(Json.createValue(rule))
          .append(Constants.NEW_LINE);
      count++;
      // The last check closes both its object and the array with "}]"; every other check ends with
      // "},". With two checks, the first is written inside the opening "[ {" and closed with "},".
      // The second opens "{", count becomes 2, which equals the size, and it is closed with "}]".
      if(count == checkResults.size())
        content.append(indent4).append("}]").append(Constants.NEW_LINE);
      else
        content.append(indent4).append("},").append(Constants.NEW_LINE);
    }
    // With no checks, the brace opened with the array is closed here, so the array holds one empty
    // object.
    if (checkResults.isEmpty()) {
      content.append(indent4).append("}]").append(Constants.NEW_LINE);
    }
    content.append(indent2).append("}");

    return content;
  }

  /**
   * Replaces each &, < and > with its entity and copies every other character unchanged. For
   * example, "a<b & c" becomes "a&lt;b &amp; c".
   */
  private static String escapeXml(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
