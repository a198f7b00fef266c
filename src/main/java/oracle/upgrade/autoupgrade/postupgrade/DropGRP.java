/*
 * Post-upgrade step that drops the GRP only when the tool runs in DEPLOY mode and the
 * configuration asks both to drop it after upgrade and for restoration. Every other case is
 * recorded as SUCCESS without touching the database. executeStep sets the status, and getDetails
 * and getENDetails later report it, adding the captured exception on failure, in localized and
 * English text respectively.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DropGRP implements PostUpgradeStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final int jobId;

    /**
     * Stays PENDING until executeStep runs; the details methods report whatever value it holds at
     * that time.
     */
    private PostActions.PostStatus dropGRPStatus = PostActions.PostStatus.PENDING;
    private Exception dropGRPException;

    public DropGRP(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.jobId = jobId;
    }

    private void dropGRP() throws AutoUpgException {

        try {
            // Targets the root container for a CDB, otherwise the database named by the SID.
            String conn = upgcfg.isCdb() ? "CDB$ROOT" : upgcfg.getSID();
            Grp grp = new Grp(upgcfg, logger, jobId, false);
            grp.dropGRP(conn);

        } catch (AutoUpgException e) {
            dropGRPStatus = PostActions.PostStatus.FAILURE;
            // The original exception is kept for the details report, while callers only see the
            // generic ERROR1515.
            dropGRPException = e;

            logger.error(lang.entxt("EXCEPTION_ERROR") + e.getMessage(), e, lang.txt("EXCEPTION_ERROR"));

            throw new AutoUpgException(Constants.ERROR1515);
        }

        dropGRPStatus = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("BEGIN") + lang.entxt("DROPGRP_MSG"));

        // All three conditions must hold for dropGRP to run; if any one of them fails, the step is
        // marked SUCCESS and nothing is dropped.
        if (AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY)) {
            if (upgcfg.isDropGRPAfterUpgrade()) {
                // and isRestoration
                if (upgcfg.isRestoration()) {
                    dropGRP();
                } else {
                    dropGRPStatus = PostActions.PostStatus.SUCCESS;
                }
            } else {
                dropGRPStatus = PostActions.PostStatus.SUCCESS;
            }
        } else {
            dropGRPStatus = PostActions.PostStatus.SUCCESS;
        }

        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.txt("DROPGRP_MSG");
    }

    @Override
    public String getDetails() {
        // dropGRPException is assigned only together with FAILURE, so it is dereferenced only in
        // that case.
        String exceptionDetails = dropGRPStatus == PostActions.PostStatus.FAILURE ? dropGRPException.toString() :
                lang.txt("NONE");

        return lang.txt("DROPGRP_DETAILS", upgcfg.getDbName(),
                        lang.txt(dropGRPStatus.name()),
                        exceptionDetails);
    }

    @Override
    public String getENDetails() {
        String exceptionDetails = dropGRPStatus == PostActions.PostStatus.FAILURE ? dropGRPException.toString() :
                lang.entxt("NONE");

        return lang.entxt("DROPGRP_DETAILS", upgcfg.getDbName(),
                          lang.entxt(dropGRPStatus.name()),
                          exceptionDetails);
    }
}
