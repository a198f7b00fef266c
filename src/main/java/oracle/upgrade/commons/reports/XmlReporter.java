/*
 * Builds an XML pre-upgrade report as one string from per-container check results and data held in
 * steadyData. generateReport opens an Upgrade element and writes one RDBMSUP block for the root
 * container, then one block for each PDB name. Each block holds Database, Components,
 * SystemResource, InitParams and PreUpgradeChecks sections, in that order. The section builders
 * read steadyData and the inherited uc, and generateDatabaseXML also runs queries against the
 * source database. Each check becomes a PreUpgradeCheck whose messages generateResultAndActionXML
 * expands from raw values, with processCheckresult filtering tablespaces_info rows. Any exception
 * is logged and rethrown as IllegalStateException.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.FlashbackInfo;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The report is built entirely in memory and returned from generateReport; nothing in this class
 * writes it out.
 */
public class XmlReporter extends Reporter {

  /**
   * Used here only to look up the start message that is logged.
   */
  private final Language lang = Language.getInstance();

  /**
   * Package-private, so only code in this package can create it; the format is set to XML after
   * the Reporter constructor has stored the shared inputs.
   */
  XmlReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger,
      Stage stage) {
    super(checksList, steadyData, logger, stage);
    this.format = ReportFactory.Format.XML;
  }

  @Override
  public String generateReport() {
    this.logger.info(lang.entxt("START"));
    // The platform separator is used, so the same report has CRLF line ends on Windows and LF
    // elsewhere.
    String lineSeparator = System.getProperty("line.separator");
    StringBuilder xml =
        new StringBuilder("<Upgrade " + "xmlns=\"" + "http://www.oracle.com/Upgrade\">")
            .append(lineSeparator);
    // Used when checksList has no entry for a container, so that container still gets every
    // section and an empty PreUpgradeChecks element.
    List<CheckResult> emptyList = new ArrayList<>();
    List<CheckResult> list;
    String containerName;
    StringBuilder compatibleXML;
    StringBuilder pgaXML;
    try {
      // The root key is CDB$ROOT for a container database and the database name otherwise; the
      // same key selects the checks, components, parameters and tablespaces.
      containerName = uc.isCdb() ? "CDB$ROOT" : uc.getDbName();
      // Root
      list = (checksList.get(containerName) != null) ? checksList.get(containerName) : emptyList;
      // generateRdbmsupXML returns only the opening RDBMSUP tag; the matching close is appended
      // after the checks below.
      xml.append(generateRdbmsupXML()).append(lineSeparator);
      xml.append(generateDatabaseXML(containerName)).append(lineSeparator);
      xml.append(generateComponentXML(containerName)).append(lineSeparator);
      xml.append(generateSystemResourceXML(containerName)).append(lineSeparator);
      compatibleXML = new StringBuilder();
      pgaXML = new StringBuilder();
      // Only the two check names tested here add extra Update entries; matching is
      // case-insensitive, and each matching result appends another element.
      for (CheckResult checkResult : list) {
        if (checkResult.getCheckName().equalsIgnoreCase("compatible_parameter")) {
          compatibleXML.append("  <Parameter name=\"compatible\" atleast=\"");
          // If the constants map lacks this key, StringBuilder.append writes the text "null" into
          // the attribute.
          compatibleXML.append(steadyData.getConstants().get("C_MINIMUM_COMPATIBLE"));
          compatibleXML.append("\" type=\"VERSION\"/>");
        }
        if (checkResult.getCheckName().equalsIgnoreCase("pga_aggregate_limit")) {
          pgaXML.append("  <Parameter name=\"pga_aggregate_limit\" atleast=\"1000\" "
              + "type=\"NUMBER\"/>").append(lineSeparator);
        }
      }
      // Both fragments are appended at the end of the Update section, after the parameters found
      // below their minimum; empty fragments add nothing.
      xml.append(generateInitParametersXML(containerName, compatibleXML.toString(),
          pgaXML.toString())).append(lineSeparator);
      xml.append("<PreUpgradeChecks>").append(lineSeparator);
      // Checks are written in list order, one PreUpgradeCheck element each.
      for (CheckResult checkResult : list) {
        xml.append(generateCheckResultXML(checkResult));
      }
      xml.append("</PreUpgradeChecks>").append(lineSeparator);
      xml.append("</RDBMSUP>").append(lineSeparator);
      // PDBs
      for (int i = 0; i < uc.getPdbNamesList().size(); i++) {
        containerName = uc.getPdbNamesList().get(i);
        list = (checksList.get(containerName) != null) ? checksList.get(containerName) : emptyList;
        xml.append(generateRdbmsupXML()).append(lineSeparator);
        xml.append(generateDatabaseXML(containerName)).append(lineSeparator);
        xml.append(generateComponentXML(containerName)).append(lineSeparator);
        xml.append(generateSystemResourceXML(containerName)).append(lineSeparator);
        compatibleXML = new StringBuilder();
        pgaXML = new StringBuilder();
        for (CheckResult checkResult : list) {
          if (checkResult.getCheckName().equalsIgnoreCase("compatible_parameter")) {
            compatibleXML.append("  <Parameter name=\"compatible\" atleast=\"");
            compatibleXML.append(steadyData.getConstants().get("C_MINIMUM_COMPATIBLE"));
            compatibleXML.append("\" type=\"VERSION\"/>");
          }
          if (checkResult.getCheckName().equalsIgnoreCase("pga_aggregate_limit")) {
            pgaXML.append("  <Parameter name=\"pga_aggregate_limit\" atleast=\"1000\" "
                + "type=\"NUMBER\"/>").append(lineSeparator);
          }
        }
        xml.append(generateInitParametersXML(containerName, compatibleXML.toString(),
            pgaXML.toString())).append(lineSeparator);
        xml.append("<PreUpgradeChecks>").append(lineSeparator);
        for (CheckResult checkResult : list) {
          xml.append(generateCheckResultXML(checkResult));
        }
        xml.append("</PreUpgradeChecks>").append(lineSeparator);
        xml.append("</RDBMSUP>").append(lineSeparator);
      }
      xml.append("</Upgrade>");
    } catch (Exception e) {
      this.logger.warn("XML Report generation exception at " + e.getMessage());
      throw new IllegalStateException("XML Report generation failed", e);
    }
    return xml.toString();
  }

  /**
   * Entries follow the iteration order of the container's component map. A container with no entry
   * in that map makes components.get return null, and the resulting exception reaches
   * generateReport.
   */
  private String generateComponentXML(String conName) {
    String lineSeparator = System.getProperty("line.separator");
    Map<String, Map<String, Component>> components = steadyData.getCompInfo().m_compHashMap;

    StringBuilder componentsXML = new StringBuilder("<Components>").append(lineSeparator);
    String cid;
    Component component;
    for (Map.Entry<String, Component> entry : components.get(conName).entrySet()) {
      cid = entry.getKey();
      component = entry.getValue();
      // Skip unprocessed components as well as CATPROC and MISC
      if (!(component.isProcessed()) || cid.equals("CATPROC") || cid.equals("MISC")) {
        continue;
      }
      // CATALOG is reported as the Oracle Server component
      if (cid.equals("CATALOG")) {
        // Get the CATPROC status
        String status = components.get(conName).get("CATPROC").getStatus();
        // Get the CATALOG status
        String status1 = component.getStatus();

        // The server is reported with CATALOG's status only when both CATALOG and CATPROC are
        // VALID or UPGRADED. For example, CATALOG VALID with CATPROC INVALID gives INVALID.
        if (!(status.equals("VALID") || status.equals("UPGRADED"))
            || !(status1.equals("VALID") || status1.equals("UPGRADED"))) {
          status1 = "INVALID";
        }
        StringBuilder componentXML =
            new StringBuilder("  <Component id=\"" + "Oracle Server\" type=\"SERVER" + "\" cid=\""
                + "RDBMS\" version=\"");
        // The server version comes from the upgrade configuration's source version, not from the
        // component's own version.
        componentXML.append(steadyData.getUpgradeConfig().getSourceVersion());
        componentXML.append("\" install=\"").append((component.isInstall()) ? "TRUE" : "FALSE");
        componentXML.append("\" status=\"").append(status1).append("\"/>").append(lineSeparator);

        componentsXML.append(componentXML);
      } else {
        // A null status is written as an empty attribute; other null fields are appended as the
        // text "null".
        String status = (component.getStatus() == null) ? "" : component.getStatus();

        StringBuilder componentXML = new StringBuilder("  <Component id=\"");
        componentXML.append(component.getCname());
        componentXML.append("\" cid=\"").append(component.getCid());
        componentXML.append("\" script=\"").append(component.getScript_file());
        componentXML.append("\" version=\"").append(component.getVersion());
        componentXML.append("\" install=\"").append((component.isInstall()) ? "TRUE" : "FALSE");
        componentXML.append("\" status=\"").append(status).append("\"/>").append(lineSeparator);

        componentsXML.append(componentXML);
      }
    }
    componentsXML.append("</Components>");
    return componentsXML.toString();
  }

  /**
   * Opens a source-database executor and runs several lookups through it for the given container.
   */
  private String generateDatabaseXML(String conName) throws Exception {
    ExecuteSql sql;
    sql = ExecuteSql.execFromSource(this.logger, uc);
    Map<String, String> constants = steadyData.getConstants();
    String query = "SELECT value FROM v$parameter WHERE name = 'db_block_size';";
    // get(0) needs the query to return at least one row; an empty result throws, and
    // generateReport then reports the failure.
    String db_block_size = sql.quickSQL(conName, query).get(0);

    StringBuilder databaseXML =
        new StringBuilder("<Database Name=\"").append(uc.getDbName()).append("\" ");
    databaseXML.append("ContainerName=\"").append(conName).append("\" ");
    databaseXML.append("ContainerId=\"").append(Utilities.getConID(uc, logger, sql, conName))
        .append("\" ");
    databaseXML.append("Version=\"").append(uc.getSourceVersion()).append("\" ");
    databaseXML.append("Compatibility=\"").append(uc.getCompatible()).append("\" ");
    databaseXML.append("Blocksize=\"").append(db_block_size).append("\" ");
    databaseXML.append("Platform=\"").append(constants.get("DB_PLATFORM")).append("\" ");
    databaseXML.append("Timezone=\"").append(Utilities.getTimeZone(uc, logger, sql, conName))
        .append("\" ");
    // Unlike the other lookups, log mode and edition take no container name, so every block shows
    // the same value.
    databaseXML.append("LogMode=\"").append(Utilities.getDBLogMode(uc, logger, sql)).append("\" ");
    databaseXML.append("Readonly=\"")
        .append(Utilities.getDB_is_readonly(uc, logger, sql, conName).toLowerCase()).append("\" ");
    databaseXML.append("Edition=\"").append(Utilities.getDB_edition(uc, logger, sql)).append("\" ");
    databaseXML.append("/>");
    return databaseXML.toString();
  }

  /**
   * Walks the container's parameter map three times to fill the Update, Rename and Remove lists,
   * with an always-empty NonHandled section between Update and Rename.
   */
  private String generateInitParametersXML(String conName, String compatibleXML, String pgaXML) {
    Map<String, Parameter> myParameters = steadyData.getMyParameters(conName);
    String lineSeparator = System.getProperty("line.separator");
    StringBuilder parametersXML = new StringBuilder("<InitParams>").append(lineSeparator);
    // Start processing the Parameters -- PARAMETERS ~ UPDATE
    StringBuilder updateXML = new StringBuilder(" <Update>").append(lineSeparator);

    String pName;
    Parameter para;
    for (Map.Entry<String, Parameter> entry : myParameters.entrySet()) {
      pName = entry.getKey();
      para = entry.getValue();
      long value;
      // Memory sizing parameters and non-default numeric parameters are checked
      // against their minimum value
      if ((pName.equalsIgnoreCase("db_cache_size")
          || pName.equalsIgnoreCase("shared_pool_size")
          || pName.equalsIgnoreCase("java_pool_size")
          || pName.equalsIgnoreCase("large_pool_size")
          || pName.equalsIgnoreCase("streams_pool_size")
          || pName.equalsIgnoreCase("pga_aggregate_target")
          || pName.equalsIgnoreCase("sga_target")
          || pName.equalsIgnoreCase("memory_target"))
          || (!para.isDefault())) {
        // Only parameters that are not renamed and whose type string is 3 or 6 are compared
        // numerically. Value 100 with minimum 200 yields atleast="200", and value 300 yields
        // nothing.
        if (para.getRenamedToName() == null
            && (para.getType().equals("3") || para.getType().equals("6"))) {
          // A non-numeric value throws NumberFormatException. Nothing here catches it, so
          // generateReport stops and reports the failure.
          value = Long.parseLong(para.getValue());
          if (value < para.getMinValue()) {
            StringBuilder parameterXML = new StringBuilder("  <Parameter name=\"");
            parameterXML.append(para.getName()).append("\" atleast=\"");
            parameterXML.append(Long.toString(para.getMinValue()));
            parameterXML.append("\" type=\"NUMBER\"/>").append(lineSeparator);

            updateXML.append(parameterXML);
          }
        }
      }
    }
    // generateReport always passes strings, possibly empty, so these checks only matter for other
    // callers.
    if (compatibleXML != null) {
      updateXML.append(compatibleXML);
    }
    if (pgaXML != null) {
      updateXML.append(pgaXML);
    }
    updateXML.append(" </Update>").append(lineSeparator);
    parametersXML.append(updateXML);

    // Parameters not handled -- always written as an empty section
    StringBuilder nonHandledXML = new StringBuilder(" <NonHandled>").
        append(lineSeparator).append(" </NonHandled>").append(lineSeparator);
    parametersXML.append(nonHandledXML);

    // Renamed parameters, optionally with their new values
    StringBuilder renameXML = new StringBuilder(" <Rename>").append(lineSeparator);
    for (Map.Entry<String, Parameter> entry : myParameters.entrySet()) {
      para = entry.getValue();
      // A parameter is listed only when it is non-default, has a rename target and is flagged
      // renamed.
      if ((!para.isDefault()) && (para.getRenamedToName() != null) && (para.isRenamed())) {
        StringBuilder parameterXML = new StringBuilder("  <Parameter name=\"");
        parameterXML.append(para.getName()).append("\" newName=\"");
        parameterXML.append(para.getRenamedToName()).append("\"");
        // newValue is a map whose values are joined in iteration order; values a and b give
        // newValue="a|b". A null or empty map yields a self-closing element without newValue.
        if (para.getNewValue() != null && !para.getNewValue().isEmpty()) {
          String newValue = "";
          for (String val : para.getNewValue().values()) {
            // Values are joined with '|'
            newValue = (newValue.length() == 0) ? newValue : newValue + "|";
            newValue += val;
          }
          parameterXML.append(" newValue=\"").append(newValue).append("\"/>").append(
              lineSeparator);
        } else {
          parameterXML.append(" />").append(lineSeparator);
        }
        renameXML.append(parameterXML);
      }
    }
    renameXML.append(" </Rename>").append(lineSeparator);
    parametersXML.append(renameXML);

    StringBuilder removeXML = new StringBuilder(" <Remove>").append(lineSeparator);
    for (Map.Entry<String, Parameter> entry : myParameters.entrySet()) {
      para = entry.getValue();
      // A parameter is skipped only when it is default and not specified; any non-default or
      // explicitly specified one is considered.
      if (!(para.isDefault() && !para.isSpecified())) {
        StringBuilder parameterXML = new StringBuilder("  <Parameter name=\"");
        parameterXML.append(para.getName()).append("\"");
        // Obsoleted is tested first, so a parameter both obsoleted and deprecated is written with
        // deprecated="FALSE". One that is neither adds nothing.
        if (para.isObsoleted()) {
          parameterXML.append("  deprecated=\"FALSE\"/>").append(lineSeparator);
          removeXML.append(parameterXML);
        } else if (para.isDeprecated()) {
          parameterXML.append("  deprecated=\"TRUE\"/>").append(lineSeparator);
          removeXML.append(parameterXML);
        }
      }
    }
    removeXML.append(" </Remove>").append(lineSeparator);
    parametersXML.append(removeXML);
    parametersXML.append("</InitParams>").append(lineSeparator);
    return parametersXML.toString();
  }

  /**
   * Tablespaces come from the given container, but the log mode, flashback data and rollback
   * segment list are not per container, so every block repeats them.
   */
  private String generateSystemResourceXML(String conName) {
    Map<String, Tablespace> tb_info = steadyData.getTBInfo(conName);
    String lineSeparator = System.getProperty("line.separator");
    FlashbackInfo flashback_info = steadyData.getFlashbackInfo();
    List<RSInfo> rsInfos = steadyData.getRSInfo();

    // Start collecting SystemResouce info for report -- SYSTEM RESOURCE
    StringBuilder tbsXML = new StringBuilder("<SystemResource>").append(lineSeparator);
    String cid;
    Tablespace tb;
    for (Map.Entry<String, Tablespace> entry : tb_info.entrySet()) {
      cid = entry.getKey();
      tb = entry.getValue();
      StringBuilder tbXML = new StringBuilder("  <Tablespace name=\"" + tb.getName());
      tbXML.append("\" additional_size=\"").append(
          Long.toString(tb.getAddAllocForUpgrade()));
      tbXML.append("\" min=\"").append(Long.toString(tb.getMinReqForUpgrade()));
      tbXML.append("\" alloc=\"").append(Long.toString(tb.getAllocatedToTbs()));
      tbXML.append("\" inc_by=\"").append(Long.toString(tb.getToIncrease()));
      tbXML.append("\" fauto=\"").append(Boolean.toString(tb.isaFileHasAutoExtendOn()))
          .append("\"/>")
          .append(lineSeparator);
      tbsXML.append(tbXML);
    }

    long resourcenum = 0;
    // Archive logs only count when the database runs in ARCHIVELOG mode
    if (steadyData.get_db_log_mode().equalsIgnoreCase("ARCHIVELOG")) {
      resourcenum = steadyData.get_pMinArchiveLogGen() / Constants.c_kb;
    }
    StringBuilder tbXML = new StringBuilder("  <ArchiveLogs name=\"" + "ArchiveLogs\"")
        .append(" additional_size=\"").append(Long.toString(resourcenum)).append("\" />")
        .append(lineSeparator);
    tbsXML.append(tbXML);

    resourcenum = 0;
    // Flashback log size is likewise zero unless flashback is on, and it is divided the same way.
    if (steadyData.isFlashBackOn()) {
      resourcenum = steadyData.get_pMinFlashbackLogGen() / Constants.c_kb;
    }
    tbXML = new StringBuilder("  <FlashbackLogs name=\"" + "FlasbackLogs\"")
        .append(" additional_size=\"").append(Long.toString(resourcenum)).append("\" />")
        .append(lineSeparator);
    tbsXML.append(tbXML);

    // Rollback Segment -- SYSTEM RESOURCE
    for (int i = 0; i < rsInfos.size(); i++) {
      tbXML = new StringBuilder("  <Rollback_segment name=\"" + rsInfos.get(i).get_seg_name());
      tbXML.append("\" tablespace=\"").append(rsInfos.get(i).get_tbs_name());
      tbXML.append("\" status=\"").append(rsInfos.get(i).get_status());
      tbXML.append("\" auto=\"").append(Long.toString(rsInfos.get(i).get_auto()));
      tbXML.append("\" inuse=\"").append(Long.toString(rsInfos.get(i).get_inuse() * Constants.c_kb));
      tbXML.append("\" next=\"").append(Long.toString(rsInfos.get(i).get_next() * Constants.c_kb));
      tbXML.append("\" max_ext=\"").append(Long.toString(rsInfos.get(i).get_max_ext()))
          .append("\" />")
          .append(lineSeparator);
      tbsXML.append(tbXML);
    }

    // Flashback Info -- SYSTEM RESOURCE
    if (flashback_info.isActive()) {
      // This sum uses the raw archive and flashback figures even when the archive and flashback
      // sizes above were written as zero. For example, 4 plus 6 gives 10 times Constants.c_kb.
      long min_fra_size =
          (steadyData.get_pMinArchiveLogGen() + (steadyData.get_pMinFlashbackLogGen()))
              * Constants.c_kb;

      tbXML = new StringBuilder("  <Flashback_info name=\"" + flashback_info.getName() + "\" ");
      tbXML.append("limit=\"").append(Long.toString(flashback_info.getLimit())).append("\" ");
      tbXML.append("used=\"").append(Long.toString(flashback_info.getUsed())).append("\" ");
      tbXML.append("size=\"").append(Long.toString(flashback_info.getDSize())).append("\" ");
      tbXML.append("reclaimable=\"").append(Long.toString(flashback_info.getReclaimable()))
          .append("\" ");
      tbXML.append("files=\"").append(Long.toString(flashback_info.getFiles())).append("\" ");
      tbXML.append("min_fra_size=\"").append(Long.toString(min_fra_size)).append("\" />")
          .append(lineSeparator);
      tbsXML.append(tbXML);
    }
    tbsXML.append("</SystemResource>").append(lineSeparator);
    return tbsXML.toString();
  }

  /**
   * Returns only the opening tag, without a line separator; generateReport appends the separator
   * and later closes the element. Missing constants appear as the text "null".
   */
  private String generateRdbmsupXML() {
    Map<String, String> constants = steadyData.getConstants();

    StringBuilder RDBMSUPXML =
        new StringBuilder("<RDBMSUP xmlns=\"http://www.oracle.com/Upgrade\"");
    RDBMSUPXML.append(" version=\"").append(constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"))
        .append("\" ");
    RDBMSUPXML.append("SupportedOracleVersions=\"")
        .append(constants.get("C_UPGRADABLE_VERSIONS"))
        .append("\">");
    return RDBMSUPXML.toString();
  }

  private String generateCheckResultXML(CheckResult result) throws Exception {
    String lineSeparator = System.getProperty("line.separator");
    // The ID is the check name lowercased, while the Message IDs below use it uppercased.
    StringBuilder preUpgradeCheckXML =
        new StringBuilder("<PreUpgradeCheck ID=\"").append(result.getCheckName().toLowerCase())
            .append("\" Status=\"").append(result.getSeverity().toString()).append("\">").append(
            lineSeparator);
    String indent = "  ";

    // Rule
    preUpgradeCheckXML.append(generateResultAndActionXML(result, indent, "Rule",
        result.getCheckName(), result.getRawValues()));

    // Broken Rule
    preUpgradeCheckXML.append(generateResultAndActionXML(result, indent,
        "Broken_Rule", result.getCheckName(), result.getRawValues()));

    // Action
    preUpgradeCheckXML.append(generateResultAndActionXML(result, indent, "Action",
        result.getCheckName(), result.getRawValues()));

    // Detail
    StringBuilder detailXML =
        new StringBuilder("  <Detail Type=\"TEXT\"></Detail>").append(lineSeparator);
    preUpgradeCheckXML.append(detailXML);
    // FixUp
    StringBuilder fixUpXML =
        new StringBuilder("  <FixUp Type=\"").append(result.isFixable() ? "AUTOMATIC" : "MANUAL")
            .append("\" FixAtStage=\"").append(result.getFixAtStage()).append("\"/>").append(
            lineSeparator);
    preUpgradeCheckXML.append(fixUpXML);
    preUpgradeCheckXML.append("</PreUpgradeCheck>").append(lineSeparator);
    return preUpgradeCheckXML.toString();
  }

  /**
   * index numbers every value produced in the call, starting at 1, including values that
   * processCheckresult later drops. valueIndex counts only table values and drives that filter.
   */
  private String generateResultAndActionXML(CheckResult result, String indent, String type,
      String name, List<String> rawValue) throws Exception {
    int index = 1;
    int valueIndex = 0;
    String lineSeparator = System.getProperty("line.separator");
    StringBuilder typeXML =
        new StringBuilder(indent).append("<").append(type).append(">").append(lineSeparator);
    // The deeper indent applies to Message and its values; the closing tag at the end uses a
    // literal two spaces, which lines up only because callers pass two spaces.
    indent = indent + "  ";
    StringBuilder messageXML = new StringBuilder(indent).append(
        "<Message ID=\"CHECK.").append(name.toUpperCase()).append(".")
        .append(type.toUpperCase()).
        append("\">").append(lineSeparator);
    for (String str : rawValue) {
      str = str.trim();
      // A table value spans several lines. The first line, which carries the TT[ prefix, is read
      // and discarded, and each later line is split on '|'. For TT[h, then x|y, then z], the
      // values are x at 1, y at 2 and z at 3.
      if (str != null && str.startsWith("TT[")) {
        // Table values: first line is skipped, remaining lines hold '|' separated values
        BufferedReader bufReader = new BufferedReader(new StringReader(str));
        String line;
        line = bufReader.readLine();
        line = bufReader.readLine();
        while (line != null) {
          int ind = line.indexOf('|');
          while (ind > -1) {
            StringBuilder messageValueXML = new StringBuilder(indent).append(
                "  <MessageValue Position=\"").append(new Long(index++).toString())
                .append("\">");
            messageValueXML.append(line.substring(0, ind)).append("</MessageValue>")
                .append(lineSeparator);
            valueIndex++;
            valueIndex = processCheckresult(name, valueIndex, messageXML, messageValueXML);
            // The rest of the line after the separator is kept; once no '|' remains, it is handled
            // as the row's last value.
            line = line.substring(ind + 1);
            ind = line.indexOf('|');
          }
          // A final segment ending in ']' closes the table and loses that bracket; otherwise the
          // segment is written whole.
          if (line.endsWith("]")) {
            StringBuilder messageValueXML = new StringBuilder(indent).append(
                "  <MessageValue Position=\"").append(new Long(index++).toString())
                .append("\">");
            messageValueXML.append(line.substring(0, line.length() - 1)).
                append("</MessageValue>").
                append(lineSeparator);

            valueIndex++;
            valueIndex = processCheckresult(name, valueIndex, messageXML, messageValueXML);
          } else {
            StringBuilder messageValueXML = new StringBuilder(indent).
                append("  <MessageValue Position=\"")
                .append(new Long(index++).toString()).append("\">");
            messageValueXML.append(line).append("</MessageValue>").append(lineSeparator);

            valueIndex++;
            valueIndex = processCheckresult(name, valueIndex, messageXML, messageValueXML);
          }
          line = bufReader.readLine();
        }
      } else {
        // Plain values bypass processCheckresult, so they are kept even for tablespaces_info and
        // do not advance valueIndex.
        StringBuilder messageValueXML = new StringBuilder(indent).append(
            "  <MessageValue Position=\"")
            .append(new Long(index++).toString()).append("\">");
        messageValueXML.append(str).append("</MessageValue>").
            append(lineSeparator);
        messageXML.append(messageValueXML);
      }
    }
    messageXML.append(indent).append("</Message>").append(lineSeparator);
    typeXML.append(messageXML);
    typeXML.append("  </").append(type).append(">").append(lineSeparator);

    return typeXML.toString();
  }

  // For tablespaces_info only the values at positions 1, 3, 8 and 9 of each
  // 15-value row are kept; the counter restarts after the last one.
  private int processCheckresult(String checkName, int valueIndex, StringBuilder messageXML,
      StringBuilder messageValueXML) {
    // The counter is returned unchanged except at 15, where it resets to 0 so the next value
    // counts as 1. The fifteenth value itself is not written. Because index keeps climbing,
    // tablespaces_info keeps positions 1, 3, 8, 9, then 16, 18, 23, 24.
    int ret = valueIndex;
    if (checkName.equalsIgnoreCase("tablespaces_info")) {
      if (valueIndex == 1 || valueIndex == 3 || valueIndex == 8 || valueIndex == 9) {
        messageXML.append(messageValueXML);
      } else if (valueIndex == 15) {
        ret = 0;
      }
    } else {
      // Every other check keeps all its table values.
      messageXML.append(messageValueXML);
    }
    return ret;
  }
}
