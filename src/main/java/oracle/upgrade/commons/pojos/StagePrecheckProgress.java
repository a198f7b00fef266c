/*
 * Tracks the checks of one stage per container and for the stage as a whole, and reports to the
 * owning JobProgress. Entries are created from the config or restored from saved JSON, and init
 * then sets the expected check counts. updatePDB records checks starting and finishing, recomputes
 * the percentage and asks the job to recompute its total. Failed checks and checks that hit an
 * execution error are recorded apart, through addCheckFailed and addCheckWithError, which write
 * the status at once. updatePDB writes only after every twentieth completed check in a container,
 * or when that container's completed count matches its expected count.
 */
package oracle.upgrade.commons.pojos;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.upgrade.commons.helpers.Utilities;

public class StagePrecheckProgress extends StageProgress {

    /**
     * Status codes for updatePDB. CHECK_RUNNING marks a check as started, and the container treats
     * any other value as finished.
     */
    public static final int CHECK_RUNNING = 0;
    public static final int CHECK_COMPLETED = 1;
    public static final int NONECHECKS = -1;
    public static final int PRECHECKS = 0;
    public static final int PRECHECKS_AFTER_PREFIXUP = 1;
    public static final int POSTCHECKS = 2;
    public static final int POSTCHECKS_AFTER_POSTFIXUP = 3;

    /**
     * Per-container progress keyed by upper-cased name. Insertion order decides the order
     * getContainers returns.
     */
    protected LinkedHashMap <String,StagePrecheckPDBProgress> pdbsProgress;
    /**
     * Stage-wide sums: init accumulates the total, and each CHECK_COMPLETED update adds one to the
     * completed count.
     */
    private int totalChecks = 0;
    private int totalCompletedChecks = 0;
    /**
     * These hide the same-named StageProgress fields. The overridden accessors work on these
     * copies, so they are what callers see through either type.
     */
    protected String additionalInfo = "";
    protected String lastUpdateTime = "";


    /**
     * Progress of one container: counts and name lists for running, finished, errored and failed
     * checks, the latest message and time, and a countdown of completed checks until the next
     * status write.
     */
    class StagePrecheckPDBProgress {
        String container;
        int totalChecks;
        int completedChecks;
        int succeededChecks;
        int failedChecks;
        Vector <String> runningChecks;
        Vector <String> finishedChecks;
        Vector <String> checksWithExecutionError;
        Vector <String> checksFailed;
        String additionalInfo;
        String lastUpdateTime;
        int countDown;

        StagePrecheckPDBProgress() {
            container = "";
            totalChecks = 0;
            completedChecks = 0;
            succeededChecks = 0;
            failedChecks = 0;
            runningChecks = new Vector <String> ();
            finishedChecks = new Vector <String> ();
            checksWithExecutionError = new Vector <String> ();
            checksFailed = new Vector <String> ();
            additionalInfo = "";
            lastUpdateTime = "";
            // Starting at 20 means updatePDB writes the status once per 20 completed checks in
            // this container, unless the container finishes sooner.
            countDown = 20;
        }

        /**
         * Synchronized so that concurrent updates to one container keep their list changes whole.
         * A running status appends the name, allowing duplicates. Any other status drops the first
         * matching running entry, if any, appends the name to finished and sets completedChecks to
         * the finished list size. A null message keeps the previous text; the time is always
         * overwritten.
         */
        public synchronized void  update( String checkName, int status, String additionalInfo, String lastUpdateTime) {
            if ( status == CHECK_RUNNING )
                runningChecks.add(checkName);
            else
            {
                if ( runningChecks.indexOf(checkName) > -1 )
                    runningChecks.remove(runningChecks.indexOf(checkName));
                finishedChecks.add( checkName );
                completedChecks = finishedChecks.size();
            }
            if ( additionalInfo != null )
                this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }

        public String getContainer() {
            return container;
        }

        public int getTotalChecks() {
            return totalChecks;
        }

        public int getCompletedChecks() {
            return completedChecks;
        }

        /**
         * Derived rather than read from succeededChecks: completed checks minus the size of the
         * failed list. For example, 10 completed with 2 failed gives 8.
         */
        public int getSucceededChecks() {
            return this.completedChecks - this.getFailedChecks();
        }

        /**
         * Counts the failed list, not the failedChecks field.
         */
        public int getFailedChecks() {
           return checksFailed.size();
        }

        /**
         * These hand out the live vectors, not copies, so caller changes affect this entry.
         */
        public Vector <String> getRunningChecks() {
            return runningChecks;
        }

        public Vector <String> getFinishedChecks() {
            return finishedChecks;
        }

        public Vector <String> getChecksWithExecutionError() {
            return checksWithExecutionError;
        }

        public Vector <String> getChecksFailed() {
            return checksFailed;
        }

        public String getAdditionalInfo() {
            return additionalInfo;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }

        public void addCheckWithError( String checkName, String additionalInfo, String lastUpdateTime) {
            checksWithExecutionError.add( checkName );
            if ( additionalInfo != null )
                this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }

        /**
         * Failed checks are kept apart from finished ones. A check reported both ways appears in
         * both lists and so lowers getSucceededChecks.
         */
        public void addCheckFailed( String checkName, String additionalInfo, String lastUpdateTime) {
            checksFailed.add( checkName );
            if ( additionalInfo != null )
                this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }
    }

    /**
     * Creates empty entries from the config: CDB$ROOT plus each PDB in list order for a CDB, or
     * one entry for the database otherwise. All keys are upper-cased, and a PDB name that repeats
     * after upper-casing replaces the earlier entry in its original position.
     */
    public StagePrecheckProgress(UpgradeConfig config, JobProgress jobProgress, String stage) {
        pdbsProgress = new LinkedHashMap <String,StagePrecheckPDBProgress> ();
        StagePrecheckPDBProgress pdbProgress;
        this.stage = stage;
        isCDB = config.isCdb();
        this.jobProgress = jobProgress;
        if ( isCDB ) {
          pdbProgress = new StagePrecheckPDBProgress();
          pdbProgress.container = "CDB$ROOT";
          pdbProgress.lastUpdateTime = Utilities.getUtcDate();
          pdbsProgress.put( "CDB$ROOT" , pdbProgress );
          List < String > pdbList = config.getPdbNamesList();
          for ( int i = 0; i < pdbList.size(); i++ ) {
            String pdb = pdbList.get(i).toUpperCase();
            pdbProgress = new StagePrecheckPDBProgress();
            pdbProgress.container = pdb.toUpperCase();
            pdbProgress.lastUpdateTime = Utilities.getUtcDate();
            pdbsProgress.put( pdb.toUpperCase() , pdbProgress );
          }
        }
        else {
          pdbProgress = new StagePrecheckPDBProgress();
          pdbProgress.container = config.getDbName().toUpperCase();
          pdbProgress.lastUpdateTime = Utilities.getUtcDate();
          pdbsProgress.put( config.getDbName().toUpperCase() , pdbProgress );
        }
    }

    /**
     * Rebuilds the stage from saved JSON. The string percentage is parsed and throws
     * NumberFormatException if it is not numeric. The per-container succeededChecks and
     * failedChecks values are stored, but the getters derive their results from completedChecks
     * and the checksFailed list instead.
     */
    public StagePrecheckProgress(JsonObject stage, JobProgress jobProgress) {
        pdbsProgress = new LinkedHashMap < String,StagePrecheckPDBProgress > ();
        StagePrecheckPDBProgress pdbProgress;
        this.stage = stage.getString("stage");
        this.jobProgress = jobProgress;
        this.percentCompleted = Integer.parseInt( stage.getString("percentCompleted") );
        totalChecks = stage.getInt( "totalChecks" );
        totalCompletedChecks = stage.getInt( "totalCompletedChecks" );
        additionalInfo =  stage.getString( "additionalInfo" );
        lastUpdateTime = stage.getString( "lastUpdateTime" );
        JsonArray containers = stage.getJsonArray("containers");
        for ( int i = 0 ; i < containers.size(); i++ ){
          JsonObject container = containers.getJsonObject(i);
          pdbProgress = new StagePrecheckPDBProgress();
          String dbName = container.getString( "container" );
          pdbProgress.container = dbName.toUpperCase();
          pdbProgress.totalChecks = container.getInt( "totalChecks" );
          pdbProgress.completedChecks = container.getInt( "completedChecks" );
          pdbProgress.succeededChecks = container.getInt( "succeededChecks" );
          pdbProgress.failedChecks = container.getInt( "failedChecks" );
          pdbProgress.runningChecks = new Vector <String> ();
          JsonArray array = container.getJsonArray(
              "runningChecks" );
          for ( int j = 0 ; j < array.size() ; j++ )
            pdbProgress.runningChecks.add( array.getString(j) );
          pdbProgress.finishedChecks = new Vector <String>() ;
          array = container.getJsonArray( "finishedChecks" );
          for ( int j = 0 ; j < array.size() ; j++ )
            pdbProgress.finishedChecks.add( array.getString(j) );
          pdbProgress.checksWithExecutionError = new Vector <String> ();
          array = container.getJsonArray( "checksWithExecutionError" );
          for ( int j = 0 ; j < array.size() ; j++ )
            pdbProgress.checksWithExecutionError.add(array.getString(j) );
          pdbProgress.checksFailed = new Vector <String> ();
          array = container.getJsonArray( "checksFailed" );
          for ( int j = 0 ; j < array.size() ; j++ )
            pdbProgress.checksFailed.add(array.getString(j) );
          pdbProgress.additionalInfo = container.getString( "additionalInfo" );
          pdbProgress.lastUpdateTime = container.getString( "lastUpdateTime" );
          pdbsProgress.put( dbName.toUpperCase() , pdbProgress );
        }
        // The CDB flag is not saved, so it is inferred from the presence of a CDB$ROOT container.
        isCDB = pdbsProgress.containsKey( "CDB$ROOT" );
    }

    public int getTotalChecks() {
        return totalChecks;
    }

    public int getTotalCompletedChecks() {
        return totalCompletedChecks;
    }

    /**
     * Assigns each matching container its expected check count and adds that count to the stage
     * total. Unmatched names are skipped, and repeated calls keep adding. A total of 0 leaves
     * percentCompleted as it was, and updatePDB then never changes it.
     */
    public void init(Map<String, Integer> checkNoList) {
        String conName;
        int checkNo;
        StagePrecheckPDBProgress stagePrecheckPDBProgress;
        for ( Iterator < String > it = checkNoList.keySet().iterator(); it.hasNext(); ) {
          conName = it.next();
          checkNo = checkNoList.get( conName );
          stagePrecheckPDBProgress =  (StagePrecheckPDBProgress) pdbsProgress.get( conName.toUpperCase() );
          if ( stagePrecheckPDBProgress != null ) {
            stagePrecheckPDBProgress.totalChecks = checkNo;
            this.totalChecks += checkNo;
            stagePrecheckPDBProgress.lastUpdateTime = Utilities.getUtcDate();
          }
        }
    }

    @Override
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * A fresh list in map order that shares the entry objects.
     */
    public ArrayList <StagePrecheckPDBProgress> getContainers() {
        ArrayList <StagePrecheckPDBProgress> ret = new ArrayList <StagePrecheckPDBProgress> ();
        for ( Iterator it = pdbsProgress.values().iterator(); it.hasNext(); ) {
            ret.add( (StagePrecheckPDBProgress) it.next() );
        }
        return ret;
    }

    /**
     * Records an execution error and writes the status immediately, regardless of the countdown.
     * An unknown container only skips the per-container record; the stage time and job are still
     * updated.
     */
    public void addCheckWithError(String conName, String checkWithExecutionError, String additionalInfo) {
       String lastUpdateTime = Utilities.getUtcDate();
       StagePrecheckPDBProgress pdbProgress = pdbsProgress.get(conName.toUpperCase());
       if (pdbProgress != null ) {
           pdbProgress.addCheckWithError(checkWithExecutionError, additionalInfo, lastUpdateTime);
       }
       this.lastUpdateTime = lastUpdateTime;
       jobProgress.update( lastUpdateTime );
       // Write failures are dropped, so progress recording never throws from here.
       try { this.jobProgress.writeJsonStatus(); } catch (Exception e) {}
       return;
    }

    /**
     * Records a failed check and writes the status right away. Stage counts and the percentage are
     * not changed here, so the check must still be reported through updatePDB to count as
     * completed.
     */
    public void addCheckFailed(String conName, String checkFailed, String additionalInfo) {
       String lastUpdateTime = Utilities.getUtcDate();
       StagePrecheckPDBProgress pdbProgress = pdbsProgress.get(conName.toUpperCase());
       if (pdbProgress != null ) {
           pdbProgress.addCheckFailed(checkFailed, additionalInfo, lastUpdateTime);
       }
       this.lastUpdateTime = lastUpdateTime;
       jobProgress.update( lastUpdateTime );
       try { this.jobProgress.writeJsonStatus(); } catch (Exception e) {}
       return;
    }

    public void updatePDB(String conName, String checkName, int status, String additionalInfo) {
      String lastUpdateTime = Utilities.getUtcDate();
      StagePrecheckPDBProgress pdbProgress;
      // A non-CDB holds one entry, so whatever name the caller passes is replaced by the job's
      // database name.
      if ( !this.isCDB ) {
        conName = this.jobProgress.getDbName().toUpperCase();
      }
      conName = conName.toUpperCase();
      pdbProgress = pdbsProgress.get( conName );
      // Unregistered containers are ignored, with no time change or write.
      if ( pdbProgress == null )
        return;
      pdbProgress.update(checkName, status, additionalInfo, lastUpdateTime);
      // Only completions add to the stage total and count down, so a running notice triggers a
      // write only when the container's completed and expected counts already match.
      if ( status == CHECK_COMPLETED ){
        totalCompletedChecks++;
        pdbProgress.countDown--;
      }
      if ( totalChecks != 0 ) {
        // Truncating integer percentage: 45 of 120 gives 0.375 * 100 = 37. The step is skipped
        // when totalChecks is 0, to avoid dividing by zero.
        percentCompleted = (int) (((double)totalCompletedChecks *1.0 / totalChecks)*100.0);
        jobProgress.computeTotalPercentCompleted();
      }
      this.lastUpdateTime = lastUpdateTime;
      // For a container expecting 50 checks, the status is written after the 20th and 40th
      // completions, when the countdown hits 0, and again at the 50th, when completed equals
      // expected. The countdown restarts at 20 after each write.
      if ( pdbProgress.countDown < 1 || pdbProgress.completedChecks == pdbProgress.totalChecks) {
        jobProgress.update( lastUpdateTime );
        pdbProgress.countDown = 20;
        try { this.jobProgress.writeJsonStatus(); } catch (Exception e) {}
      }
    }
}
