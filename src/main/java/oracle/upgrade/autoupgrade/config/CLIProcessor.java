/*
 * Builds the run's SettingsGear by passing one gear object into a fixed chain of nine CLILink
 * steps. The links are joined in list order and only the first is invoked directly. Once the chain
 * returns, the gear's own logger records the gear at debug level.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.links.AutoUpgradeLocker;
import oracle.upgrade.autoupgrade.config.links.CLIOptionsParser;
import oracle.upgrade.autoupgrade.config.links.ContextFinder;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.InternalSettingsParser;
import oracle.upgrade.autoupgrade.config.links.LoggerMaker;
import oracle.upgrade.autoupgrade.config.links.SettingsMaker;
import oracle.upgrade.autoupgrade.config.links.UpgradeConfigMaker;
import oracle.upgrade.autoupgrade.config.links.UserConfigFileParser;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * CLI processor.
 *
 */
public final class CLIProcessor {


    private final String[] args;
    private final Map<Integer, Job> jobsTable;

    public CLIProcessor(String[] args, Map<Integer, Job> jobsTable) {
        this.args = args;
        this.jobsTable = jobsTable;
    }

    public SettingsGear processCLIParams() {

        SettingsGear gear = new SettingsGear();
        // List order is chain order: each link is joined to the entry after it, so reordering
        // entries reorders the steps.
        List<CLILink> links = Arrays.asList(new CLIOptionsParser(this.args),
                                            new GlobalConstants(),
                                            new AutoUpgradeLocker(),
                                            new LoggerMaker(),
                                            new ContextFinder(this.jobsTable),
                                            new UserConfigFileParser(),
                                            new InternalSettingsParser(),
                                            new UpgradeConfigMaker(),
                                            new SettingsMaker());


        // The loop stops one short of the end, so the last link gets no next link; with nine links
        // this makes eight connections.
        for (int i = 0; i < links.size() - 1; i++) {
            links.get(i).setNextLink(links.get(i + 1));
        }

        // Later links run only as each link hands on to its next one.
        links.get(0).process(gear);

        // Relies on a link in the chain having put a logger in the gear; the debug line uses the
        // gear's toString.
        UpgLogger logger = gear.getLogger();

        logger.debug(gear.toString());

        return gear;
    }
}
