package oracle.upgrade.autoupgrade.jobManager.aloop;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.upgrade.commons.pojos.Job;

/**
 * Re-applies the protection of the log folders of every job, so files created since the last run
 * are protected too.
 */
public class FilesProtector extends TimerEvent {

    private final Settings settings;
    private final SetProtection setProtection;

    public FilesProtector(Settings settings, SetProtection setProtection) {
        this.settings = settings;
        this.setProtection = setProtection;
    }

    @Override
    int timer() {
        return 60;
    }

    @Override
    public void run() {
        for (Job job : JobsReporter.getAllJobs()) {
            setProtection.setProtections(job, settings, settings.getLogger());
        }
    }
}
