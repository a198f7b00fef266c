/*
 * Builds one CheckResult for database ORCL in the prechecks stage, has a single ReportFactory
 * write it in each format, then reads the files back. Format and name are set on the factory
 * before each generateReport call, so one factory writes all the reports, and the name set last
 * applies only to the XML call after it. The texts hold quotes and an ampersand, so the XML and
 * JSON reports are parsed to show those characters come back unchanged.
 */
package oracle.upgrade.commons.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonReader;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.upgrade.autoupgrade.boot.StandInRun;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.Result;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Every report format written from the same results of a checks stage.
 */
class ReportFactoryTest {

    @TempDir(factory = StandInRun.TempDirs.class)
    Path dir;

    @Test
    void everyFormatCarriesTheCheckAndItsMessage() throws Exception {
        UpgradeConfig uc = new StandInRun(dir).orcl();
        UpgLogger logger = new UpgLoggerBuilder(dir.toString()).newAppender("reports.log").create();
        SteadyData steadyData = SteadyData.newInstance(uc, logger, Stage.PRECHECKS);
        // As the XML assertions show, the first Result becomes the action and the third the broken
        // rule; the 300 in the last list reaches upgrade.xml as a MessageValue.
        CheckResult result = new CheckResult("PARAMETER_MIN_VAL", Action.newJavaResult("x"), Action.newJavaFix(),
                new HashMap<>(), Stage.PRECHECKS, "PRE", Check.Severity.WARNING, true, false,
                new Result("Raise \"processes\" & restart."), new Result("PROCESSES must reach the minimum."),
                new Result("PROCESSES is below 300"), Collections.singletonList("300"));
        Map<String, List<CheckResult>> results = Collections.singletonMap("ORCL",
                Collections.singletonList(result));

        ReportFactory factory = new ReportFactory(results, steadyData, logger, Stage.PRECHECKS);
        factory.setReportBase(dir.toString());
        factory.setFormat(ReportFactory.Format.CFG);
        factory.generateReport();
        // The report name joins the lowercased database name and the stage, so ORCL in PRECHECKS
        // gives orcl_prechecks.cfg.
        assertEquals(dir.resolve("orcl_prechecks.cfg").toString(), factory.getReportLocation());
        for (ReportFactory.Format format : Arrays.asList(ReportFactory.Format.LOG, ReportFactory.Format.HTML)) {
            factory.setFormat(format);
            factory.generateReport();
        }
        // Only four formats are requested, yet orcl_prechecks.xml and orcl_prechecks.json are also
        // read below, so some of these calls write more than one file.
        factory.setFormat(ReportFactory.Format.XML);
        factory.setReportName("upgrade");
        factory.generateReport();

        // The cfg report pads the field tag to a fixed width before the value, so the spaces are
        // part of the check.
        assertTrue(read("orcl_prechecks.cfg").contains("[checkname]          PARAMETER_MIN_VAL"));
        for (String report : Arrays.asList("orcl_prechecks.xml", "orcl_prechecks.json", "orcl_prechecks.log",
                "orcl_prechecks.html")) {
            String text = read(report);
            assertTrue(text.contains("PARAMETER_MIN_VAL") && text.contains("PROCESSES is below 300"), report);
        }
        Document checks = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(dir.resolve("orcl_prechecks.xml").toFile());
        // The DOM parser turns entities back into characters, so equal text shows the quotes and
        // the & were escaped correctly when written.
        assertEquals("PROCESSES is below 300", checks.getElementsByTagName("broken_rule").item(0).getTextContent());
        assertEquals("Raise \"processes\" & restart.", checks.getElementsByTagName("action").item(0).getTextContent());
        try (JsonReader json = Json.createReader(Files.newBufferedReader(dir.resolve("orcl_prechecks.json")))) {
            // toString writes the JSON out again, so a quote inside a string appears as
            // backslash-quote; the Java literal needs three backslashes for each.
            assertTrue(json.read().toString().contains("Raise \\\"processes\\\" & restart."));
        }
        String xml = read("upgrade.xml");
        // In upgrade.xml the check ID is lowercased, the message ID takes the form
        // CHECK.<name>.BROKEN_RULE, and the value from the list appears as a MessageValue;
        // endsWith checks that the root element closes last.
        assertTrue(xml.contains("<PreUpgradeCheck ID=\"parameter_min_val\"")
                && xml.contains("<Message ID=\"CHECK.PARAMETER_MIN_VAL.BROKEN_RULE\">")
                && xml.contains(">300</MessageValue>") && xml.endsWith("</Upgrade>"), xml);
    }

    private String read(String report) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(report)));
    }
}
