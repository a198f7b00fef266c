/*
 * Wraps one container's upgrade as a Callable so it can be submitted to an executor. Each instance
 * is bound at construction to a container name and an UpgradeLevel. call() delegates to the shared
 * DbUpgThreads.dbUpgrade with the ManageStatus singleton, logging start and stop. It returns that
 * method's status, and an AutoUpgException from it propagates out of call().
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

final class PdbThreads implements Callable<Integer> {
  private final Language lang = Language.getInstance();
  private final DbUpgThreads dbUpgThreads;
  private final String containerName;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final ManageStatus manageStatus;
  private final UpgradeLevel upgradeLevel;

  PdbThreads(DbUpgThreads dbUpgThreads, String containerName, UpgradeConfig upgCfg,
      UpgLogger logger, UpgradeLevel upgradeLevel) {
    this.containerName = containerName;
    this.dbUpgThreads = dbUpgThreads;
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.manageStatus = ManageStatus.getInstance();
    this.upgradeLevel = upgradeLevel;
  }

  @Override
  public Integer call() throws AutoUpgException {
    Integer retStat = 0;
    retStat = doPdbUpgrades(this.dbUpgThreads, this.containerName, this.upgCfg, this.manageStatus,
        this.upgradeLevel);
    return retStat;
  }

  private Integer doPdbUpgrades(DbUpgThreads dbUpgThreads, String containerName,
      UpgradeConfig upgCfg, ManageStatus manageStatus, UpgradeLevel upgradeLevel)
          throws AutoUpgException {
    Integer retStat = 0;

    logger.info(lang.entxt("START"));

    // All containers share the same DbUpgThreads instance, so its per-container work is driven
    // only by the container name and level passed here.
    retStat = dbUpgThreads.dbUpgrade(containerName, manageStatus, upgradeLevel);

    logger.info(lang.entxt("STOP"));

    return retStat;
  }
}
