package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Pojo class used to hold information about
 * phases requiring a database.
 */
public final class DispatcherHelper extends BackBone {

  private final Database db;
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final String home;
  private final String sqlStmt =
      "alter session set \"_oracle_script\" = true;"
          + System.lineSeparator()
          + "alter system set job_queue_processes=0 scope=memory;";
  private final String stage;
  private final int jobId;

  /**
   * Creates the dispatcher helper from its builder
   *
   * @param builder - builder
   */
  private DispatcherHelper(DispatcherHelperBuilder builder) {
    // The builder's values are copied once, so later builder calls do not change an already built
    // helper. Fields never set stay null, and the job id stays 0.
    this.db = builder.db;
    this.uc = builder.uc;
    this.logger = builder.logger;
    this.home = builder.home;
    this.stage = builder.stage;
    // The builder's job value is stored as jobId.
    this.jobId = builder.job;
  }

  /**
   * Builder for DispatcherHelper.
   */
  public static class DispatcherHelperBuilder {

    private Database db;
    private UpgradeConfig uc;
    private UpgLogger logger;
    private String home;
    private String stage;
    private int job;

    /**
     * Each setter returns the builder so calls can be chained in any order; none of them checks
     * its argument.
     */
    public DispatcherHelperBuilder db(Database db) {
      this.db = db;
      return this;
    }

    public DispatcherHelperBuilder logger(UpgLogger logger) {
      this.logger = logger;
      return this;
    }

    public DispatcherHelperBuilder uc(UpgradeConfig uc) {
      this.uc = uc;
      return this;
    }

    public DispatcherHelperBuilder home(String home) {
      this.home = home;
      return this;
    }

    public DispatcherHelperBuilder stage(String stage) {
      this.stage = stage;
      return this;
    }

    public DispatcherHelperBuilder job(int job) {
      this.job = job;
      return this;
    }

    /**
     * Every call creates a new helper, so one builder can produce several helpers.
     */
    public DispatcherHelper build() {
      return new DispatcherHelper(this);
    }
  }

  /**
   * Gets db - database
   *
   * @return the db
   */
  public Database getDb() {
    return db;
  }

  /**
   * Gets uc - upgrade configuration
   *
   * @return the uc
   */
  public UpgradeConfig getUc() {
    return uc;
  }

  /**
   * Gets logger - logger
   *
   * @return the logger
   */
  public UpgLogger getLogger() {
    return logger;
  }

  /**
   * Gets stage - stage
   *
   * @return - the stage
   */
  public String getStage() {
    return stage;
  }
}
