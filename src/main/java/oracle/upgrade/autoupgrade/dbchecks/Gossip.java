/*
 * Reports progress for a checks or fixups run by polling the inspector and publishing a table plus
 * a "remaining" message. It first polls once a second until the inspector allows the reporter to
 * start. It then reads the pending-task count every three seconds and rebuilds the table only when
 * that count changes. It stops when the count reaches zero or the thread is interrupted. The
 * checks flag chooses between the checks queue and the fixups queue and sets the header of the
 * second column.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Gossip thread, reports the remaining checks
 */
class Gossip extends BackBone implements Runnable {

  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final DBUpgradeInspector dbUpgradeInspector;
  /**
   * When true, rows come from the checks queue under a "CHECK" column; when false, they come from
   * the fixups queue under "FIXUP".
   */
  private final boolean checks;

  /**
   * One row per queued entry: the container, the check or fixup name, and its status text.
   */
  private class TableRow {

    private final String conName;
    private final String name;
    private final String colVal;

    TableRow(final String conName, final String name, final String colVal) {
      this.conName = conName;
      this.name = name;
      this.colVal = colVal;
    }

    String getName() {
      return name;
    }

    String getColVal() {
      return colVal;
    }

    String getConName() {
      return conName;
    }

  }

  Gossip(final int jobId, final DBUpgradeInspector dbUpgradeInspector, final boolean checks, final UpgradeConfig uc) {
    setJobId(jobId);
    // For example, job 7 gets the name "rep_checks-7".
    setName("rep_checks-" + jobId);
    this.dbUpgradeInspector = dbUpgradeInspector;
    this.checks = checks;
    this.uc = uc;
  }

  @Override
  public void run() {
    long newCount;
    double totalJobs;
    // Starts at -1 so the first poll always differs and builds a table.
    long currentCount = -1;

    // Wait until the inspector allows the reporter to start
    try {
      while (!dbUpgradeInspector.canReporterStart()) {
        TimeUnit.SECONDS.sleep(1);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return;
    }

    totalJobs = dbUpgradeInspector.getTotalJobs();
    try {
      do {
        newCount = dbUpgradeInspector.getPendingTasks().getCount();
        // Tables are rebuilt only on change: pending counts of 5, 5 and 3 produce tables at 5 and
        // at 3 only.
        if (newCount != currentCount) {
          generateTable();
          currentCount = newCount;
          updateMessage(lang.entxt("REMAINING", currentCount, totalJobs));
        }
        TimeUnit.SECONDS.sleep(3);
      } while (currentCount != 0);
      updateMessage("");
    } catch (InterruptedException ie) {
      // Restores the interrupt flag; the last message is left in place.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Actually produces a table to show the progress of checks/fixes.
   */
  private void generateTable() {
    if (checks) {
      generateChecksTable();
    } else {
      generateFixupsTable();
    }
  }

  /**
   * Create the remaining checks table.
   */
  private void generateChecksTable() {
    final Multimap<String, ResultGear> checksQueue =
        dbUpgradeInspector.getChecksQueue();
    final TableBuilder<TableRow> table = createTable();
    final List<TableRow> rows = new java.util.ArrayList<>();
    for (final String conName : checksQueue.keySet()) {
      for (final ResultGear gear : checksQueue.values(conName)) {
        // An entry that failed during execution shows "RUNTIME_ERR" instead of its status.
        if (gear.isExecutionError()) {
          rows.add(new TableRow(gear.getConName(), gear.getCheckName(), "RUNTIME_ERR"));
        } else {
          rows.add(new TableRow(gear.getConName(), gear.getCheckName(), gear.getStatus()));
        }
      }
    }
    // An empty queue leaves the previously published details unchanged.
    if (rows.size() != 0) {
      updateDetails(table.createString(rows));
    }
  }

  private void generateFixupsTable() {
    final Multimap<String, FixupResult> checksQueue =
        dbUpgradeInspector.getFixupsQueue();
    final List<TableRow> rows = new java.util.ArrayList<>();
    final TableBuilder<TableRow> table = createTable();
    for (final String conName : checksQueue.keySet()) {
      for (final FixupResult fr : checksQueue.values(conName)) {
        if (fr.isRuntimeError()) {
          rows.add(new TableRow(fr.getConName(), fr.getCheckName(), "RUNTIME_ERR"));
        } else {
          rows.add(new TableRow(fr.getConName(), fr.getCheckName(), fr.getStatus()));
        }
      }
    }
    if (rows.size() != 0) {
      updateDetails(table.createString(rows));
    }
  }

  private TableBuilder<TableRow> createTable() {
    final TableBuilder<TableRow> table = new TableBuilder<>();
    final String columnHeader1;
    // Container databases label the first column "CONTAINER"; all others use "DATABASE".
    if (uc.isCdb()) {
      columnHeader1 = "CONTAINER";
    } else {
      columnHeader1 = "DATABASE";
    }
    table.addColumn(columnHeader1, TableRow::getConName);
    if (checks) {
      table.addColumn("CHECK", TableRow::getName);
    } else {
      table.addColumn("FIXUP", TableRow::getName);
    }
    table.addColumn("STATUS", TableRow::getColVal);
    return table;
  }

}
