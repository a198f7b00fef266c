package oracle.upgrade.commons.reports;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.Result;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Base of the reports written from the results of a checks stage: the results by container, the
 * facts of the database and its configuration.
 */
public abstract class Reporter {

  /**
   * Results of the checks that did not pass, by container name (the database name for a non-CDB)
   */
  protected final Map<String, List<CheckResult>> checksList;
  protected final SteadyData steadyData;
  protected final UpgLogger logger;
  protected final UpgradeConfig uc;
  protected ReportFactory.Format format;

  Reporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger,
      Stage stage) {
    this.checksList = checksList;
    this.steadyData = steadyData;
    this.logger = logger;
    this.uc = steadyData.getUpgradeConfig();
  }

  /**
   * @return the report
   */
  public abstract String generateReport();

  /**
   * Writes the report to the file, replacing it.
   *
   * @param target the file
   * @throws IOException if the file cannot be written
   */
  public void generateReport(String target) throws IOException {
    try (BufferedWriter bw = new BufferedWriter(new FileWriter(target))) {
      bw.write(generateReport());
    }
  }

  /**
   * @return CDB$ROOT, then the PDBs of the job in alphabetical order
   */
  public List<String> getSortedContainerNames() {
    List<String> names = new ArrayList<>(uc.getPdbNamesList());
    Collections.sort(names);
    names.add(0, Constants.CDBROOT);
    return names;
  }

  /**
   * The text of the message followed by its table, one "&lt;br&gt;" line per row with the cells
   * separated by " | ".
   *
   * @param result message
   * @return the message as HTML text
   */
  public static String processResult(Result result) {
    StringBuilder sb = new StringBuilder(result.getText());
    for (List<String> row : result.getTable()) {
      sb.append("<br>").append(String.join(" | ", row));
    }
    return sb.toString();
  }
}
