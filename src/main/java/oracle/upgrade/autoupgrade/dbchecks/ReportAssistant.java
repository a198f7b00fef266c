/*
 * Writes the report files for a checks stage from a map of check results and the inspector's
 * steady data. The private constructor maps the stage to its output directory, and the two
 * factories build it for PRECHECKS or POSTCHECKS. createReports drives one ReportFactory through
 * the CFG, LOG and HTML formats, and through XML when the config asks for it. It records where the
 * CFG report went so that getCheckListFile can return it.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.reports.ReportFactory;

class ReportAssistant {
    private final Language lang = Language.getInstance();
    private final SteadyData steadyData;
    private final Map<String, List<CheckResult>> checkList;
    private final Stage stage;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final String reportsBase;
    /**
     * Stays empty until createReports writes the CFG report; a failure on that first format leaves
     * it empty.
     */
    private String checkListFile = "";

    private ReportAssistant(SteadyData steadyData, Map<String, List<CheckResult>> checkList, UpgLogger logger, UpgradeConfig uc, Stage stage) {
        this.steadyData = steadyData;
        this.checkList = checkList;
        this.stage = stage;
        this.logger = logger;
        this.uc = uc;
        switch (stage) {
            case PRECHECKS:
                this.reportsBase = uc.path(Directories.PRECHECKS_DIR.name());
                break;
            case POSTCHECKS:
                this.reportsBase = uc.path(Directories.POSTCHECKS_DIR.name());
                break;
            case PREFIXUPS:
                this.reportsBase = uc.path(Directories.PREFIXUPS_DIR.name());
                break;
            case POSTFIXUPS:
                this.reportsBase = uc.path(Directories.POSTFIXUPS_DIR.name());
                break;
            // Any stage without a directory mapping is rejected; the factories here never reach
            // this branch.
            default:
                throw new IllegalArgumentException(stage.name());
        }
    }

    static ReportAssistant newPreChecksAssistant(SteadyData steadyData, Map<String, List<CheckResult>> checkList, UpgradeConfig uc, UpgLogger logger) {
        return new ReportAssistant(steadyData, checkList, logger, uc, Stage.PRECHECKS);
    }

    static ReportAssistant newPostChecksAssistant(SteadyData steadyData, Map<String, List<CheckResult>> checkList, UpgradeConfig uc, UpgLogger logger) {
        return new ReportAssistant(steadyData, checkList, logger, uc, Stage.POSTCHECKS);
    }

    void createReports() throws AutoUpgException {
        ReportFactory reportFactory = new ReportFactory(checkList, steadyData, logger, stage);
        reportFactory.setReportBase(reportsBase);

        logger.info(lang.entxt("RUNNING_REPORT", uc.getDbName()));
        // CFG file
        reportFactory.setFormat(ReportFactory.Format.CFG);
        try {
            reportFactory.generateReport();
            checkListFile = reportFactory.getReportLocation();
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1309);
        }
        // LOG
        reportFactory.setFormat(ReportFactory.Format.LOG);
        try {
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1310);
        }
        // HTML
        reportFactory.setFormat(ReportFactory.Format.HTML);
        try {
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1311);
        }
        if (uc.isGlobalUpgradeXML()) {
            // XML
            reportFactory.setFormat(ReportFactory.Format.XML);
            // Only the XML report is given a name here, the fixed name upgrade.
            reportFactory.setReportName("upgrade");
            try {
                reportFactory.generateReport();
            } catch (IOException | IllegalStateException e) {
                throw new AutoUpgException(Constants.ERROR1306);
            }
        }
        logger.info(lang.entxt("FINISHED_REPORT", uc.getDbName()));
    }

    /**
     * Read after createReports; returns the CFG report location or an empty string.
     */
    String getCheckListFile() {
        return checkListFile;
    }
}
