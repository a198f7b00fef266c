package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class implements various operations related to autoupgrades main class.
 */
public final class AutoUpgrade extends BackBone {

  private final Language lang = Language.getInstance();
  private final DbUpgrade dbUpgrade;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final BlockingQueue<String> queue;

  /**
   * AutoUpgrade constructor.
   * 
   * @param upgCfg
   *        - instance to UpgradeConfig.
   * @param logger
   *        - instance to UpgLogger.
   * @param jobId
   *        - the job id.
   * @param queue
   *        - instance to BlockingQueue.
   */  
  public AutoUpgrade(UpgradeConfig upgCfg, UpgLogger logger, int jobId, BlockingQueue<String> queue) {
    this.logger = logger;
    this.upgCfg = upgCfg;
    this.queue  = queue;
    // The job id must be set before getJob() is read for the DbUpgrade below.
    this.setJobId(jobId);
    this.dbUpgrade = new DbUpgrade(this.upgCfg, this.logger, this.getJob().getJobId(), this.queue);
  }

  /**
   * Run the upgrade.
   * 
   * @return 0 means success.
   * @throws AutoUpgException
   *         If an error occurred during the upgrade.
   */
  public int runDBUpgrade() throws AutoUpgException {
    //We need to create the dbupgrade dir before everything
    new File(upgCfg.path(Directories.DBUPGRADE_DIR.name())).mkdirs();

    String msgeng  = "";
    String msgloc  = "";
    // getDbName() must not be null. The lower-cased name prefixes both result messages.
    final String dbName = upgCfg.getDbName().toLowerCase();
    int retStat = 0;
    this.logger.info(lang.entxt("START_JOB", this.getJob().getJobId()));
    try {
      retStat = this.dbUpgrade.upgradeStartUp();
    } catch (AutoUpgException e) {
      // Marks the failure so the finally block logs the error result before the exception reaches
      // the caller.
      retStat = 1;
      throw e;
    } finally {
      msgeng = dbName + " ";
      msgloc = dbName + " ";
      //All okay
      if (retStat == 0) {
        msgeng = msgeng + lang.entxt("RETURN_SUCCESS");
        msgloc = msgloc + lang.txt("RETURN_SUCCESS");
        //Updating Log file
        this.logger.info(msgeng, msgloc);
        msgeng = lang.entxt("UPGRADE_COMPLETED", lang.entxt("SUCCEEDED"));
        this.updateMessage(msgeng);
      } else {
        msgeng = msgeng + lang.entxt("RETURN_ERROR");
        msgloc = msgloc + lang.txt("RETURN_ERROR");
        //Updating Log file
        this.logger.error(msgeng, msgloc);
        msgeng = lang.entxt("UPGRADE_COMPLETED", lang.entxt("FAILED"));
        this.updateMessage(msgeng);
      }
      this.logger.info(lang.entxt("END_JOB", this.getJob().getJobId()));
    }

    // 0 means success. Any other value from upgradeStartUp() is reported as failed.
    return retStat;
  }

  /**
   * This method will abort an autoupgrade run.
   * 
   * @param containerName
   *        - the container name
   * @return AutoUpgrade Return codes.
   */
  public int abortAutoUpgrade(final String containerName) {
    int retstat = 0;

    this.logger.info(lang.entxt("START"));

    // The status from abortDbUpgrade() is returned unchanged.
    retstat = this.dbUpgrade.abortDbUpgrade(containerName);

    this.logger.info(lang.entxt("STOP"));

    return retstat;
  }
}
