package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;

/**
 * This class implements a watchdog thread that wait of abort file to be created and the kill catctl.pl process
 */
public final class AbortCatctlThread implements Runnable {

  private final Language lang = Language.getInstance();

  private File file = null;
  private Thread thread = null;
  /**
   * Volatile because stopExecuting() is called from another thread. run() only sees the change
   * between 5-second sleeps, so a stop can take up to about 5 s to take effect.
   */
  private volatile boolean execute = true;
  private final ExecuteProcess executeProcess;
  private final String catctlAbortFile;
  private final String threadName;
  private final UpgLogger logger;

  /**
   * AbortCatctlThread constructor
   * 
   * @param executeProcess
   *        - instance to execute_process.
   * @param catctlAbortFile
   *        - the abort file (full path).
   * @param threadName
   *        - the name that will be the thread name.
   * @param logger
   *        - instance to UpgLogger.
   */
  AbortCatctlThread(ExecuteProcess executeProcess, String catctlAbortFile, String threadName, UpgLogger logger) {
    this.executeProcess = executeProcess;
    this.catctlAbortFile = catctlAbortFile;
    this.threadName = threadName;
    this.logger = logger;
  }

  @Override
  public void run() {
    // Grace-period counter. After the abort file is seen, 12 polls of 5000 ms (60000 ms) pass
    // before the process is destroyed, so about 60 to 65 s pass from file creation to the kill.
    long currentWait = 0;
    this.logger.info(lang.entxt("START"));
    this.file = new File(this.catctlAbortFile);
    try {
      while (this.execute) {
        Thread.sleep(5000);
        if (this.file.exists() && this.execute) { //We find the file, the most common case
          //After 1 minute the AbortCatctlThread will kill the do_cmd thread / catctl process
          while (currentWait < 60000 && this.execute) {
            Thread.sleep(5000);
            currentWait = currentWait + 5000;
          }
          // A stop during the grace period cancels the kill. The loop still ends, because the file
          // was found.
          if (this.execute) {
            this.logger.info(lang.entxt("BEGIN") + lang.entxt("UPGRADE_ABORT_THREAD"));
            this.executeProcess.destroyDoCmdsProcess();
            this.logger.info(lang.entxt("END") + lang.entxt("UPGRADE_ABORT_THREAD"));
          }
          this.execute = false; //We exit in any case --> we have found the abort file
        }
      }
    } catch (InterruptedException e) {
      // An interrupt ends the watch without destroying the process.
      this.execute = false;
    }
    this.logger.info(lang.entxt("STOP"));
  }

  /**
   * Start the thread execution.
   */
  public void start() {
    this.thread = new Thread(this, this.threadName);
    this.thread.start();
  }

  /**
   * Waits for this threads to die.
   * 
   * @param maxWaitTime
   *        - maximum time.
   */
  public void join(final long maxWaitTime) {
    try {
      // start() must run first, since thread is null until then.
      this.thread.join(maxWaitTime);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Stops the thread execution.
   */
  public void stopExecuting() {
    this.execute = false;
  }

}
