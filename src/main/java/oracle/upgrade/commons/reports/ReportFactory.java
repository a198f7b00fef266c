package oracle.upgrade.commons.reports;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Writes the reports of a checks stage, one format at a time, into the report directory as
 * &lt;report name&gt;.&lt;format&gt;. The report name defaults to &lt;dbname&gt;_&lt;stage&gt;,
 * e.g. orcl_prechecks.cfg; the CFG report also writes the .xml and .json files of the same name.
 */
public class ReportFactory {

  public enum Format {
    CFG, LOG, HTML, XML
  }

  private final Map<String, List<CheckResult>> checksList;
  private final SteadyData steadyData;
  private final UpgLogger logger;
  private final Stage stage;
  private String reportBase;
  private String reportName;
  private Format format;
  private String reportLocation = "";

  public ReportFactory(Map<String, List<CheckResult>> checksList, SteadyData steadyData,
      UpgLogger logger, Stage stage) {
    this.checksList = checksList;
    this.steadyData = steadyData;
    this.logger = logger;
    this.stage = stage;
    this.reportName = steadyData.getUpgradeConfig().getDbName().toLowerCase() + "_"
        + stage.name().toLowerCase();
  }

  /**
   * Writes the report of the current format.
   *
   * @throws IOException if the report cannot be written
   */
  public void generateReport() throws IOException {
    reportLocation = reportBase + File.separator + reportName + "." + format.name().toLowerCase();
    switch (format) {
      case CFG:
        new CfgReporter(checksList, steadyData, logger, stage).generateReport(reportLocation);
        break;
      case HTML:
        new HtmlReporter(checksList, steadyData, logger, stage).generateReport(reportLocation);
        break;
      case XML:
        new XmlReporter(checksList, steadyData, logger, stage).generateReport(reportLocation);
        break;
      case LOG:
        // Plain text: each check under its container, then its message and the action to take
        StringBuilder log = new StringBuilder();
        for (Map.Entry<String, List<CheckResult>> container : new TreeMap<>(checksList).entrySet()) {
          for (CheckResult cr : container.getValue()) {
            log.append("[").append(container.getKey()).append("] ").append(cr.getCheckName())
                .append(" ").append(cr.getStage()).append(" ").append(cr.getSeverity())
                .append(cr.isFixable() ? " fixup available" : "").append(Constants.NEW_LINE)
                .append(Reporter.processResult(cr.getBrokenRule())).append(Constants.NEW_LINE)
                .append(Reporter.processResult(cr.getAction())).append(Constants.NEW_LINE)
                .append(Constants.NEW_LINE);
          }
        }
        Files.write(new File(reportLocation).toPath(),
            log.toString().replace("<br>", Constants.NEW_LINE).getBytes());
        break;
    }
  }

  /**
   * @return the file the last report was written to, "" before the first one
   */
  public String getReportLocation() {
    return reportLocation;
  }

  public void setReportBase(String reportBase) {
    this.reportBase = reportBase;
  }

  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  public void setFormat(Format format) {
    this.format = format;
  }
}
