/*
 * Tracks how far the fixup step of one stage has got, per container and for the stage as a whole,
 * and reports that progress to the owning JobProgress. A stage is either built empty from the
 * upgrade config, with one entry per container keyed by upper-cased name, or restored from its
 * saved JSON form. After that, init sets the expected fixup counts. Each updatePDB call records a
 * fixup starting or finishing in its container's entry, recomputes the stage percentage, asks the
 * job to recompute its own and may write the job status. Entries live in an insertion-ordered map,
 * so getContainers lists them in creation order.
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

public class StageFixupProgress extends StageProgress {

    /**
     * Status codes for updatePDB. FIXUP_RUNNING marks a fixup as started, and the per-container
     * update treats any other value as finished.
     */
    public static final int FIXUP_RUNNING = 0;
    public static final int FIXUP_COMPLETED = 1;
    public static final int NONEFIXUP = -1;
    public static final int PREFIXUP = 0;
    public static final int POSTFIXUP = 1;
    /**
     * Number of updatePDB calls on one container between status writes; at 1, every call writes.
     */
    private static final int COUNTNO = 1;

    /**
     * Per-container progress keyed by upper-cased container name. Insertion order fixes the order
     * getContainers reports, with CDB$ROOT first for a CDB.
     */
    protected LinkedHashMap <String,StageFixupPDBProgress> pdbsProgress;
    /**
     * Stage-wide sums: init builds totalFixups from the per-container counts, and each completed
     * update adds one to totalCompletedFixups.
     */
    private int totalFixups = 0;
    private int totalCompletedFixups = 0;
    /**
     * These hide the StageProgress fields of the same names. The overridden accessors below read
     * and write these copies, so callers holding a StageProgress reference see them too.
     */
    protected String additionalInfo = "";
    protected String lastUpdateTime = "";


    /**
     * Progress of one container: counts, the names of fixups that are running, finished or hit an
     * execution error, the latest message and time, and a countdown to the next status write.
     */
    class StageFixupPDBProgress {
        String container;
        int totalFixups;
        int completedFixups;
        Vector <String> runningFixups;
        Vector <String> finishedFixups;
        Vector <String> fixupsWithExecutionError;
        String additionalInfo;
        String lastUpdateTime;
        int countDown;

        StageFixupPDBProgress() {
            container = "";
            totalFixups = 0;
            completedFixups = 0;
            runningFixups = new Vector <String> ();
            finishedFixups = new Vector <String> ();
            fixupsWithExecutionError = new Vector <String> ();
            additionalInfo = "";
            lastUpdateTime = "";
            countDown = COUNTNO;
        }

        /**
         * Synchronized so that concurrent updates to the same container do not interleave their
         * list changes. A running status appends the name, even if it is already present. Any
         * other status removes the first matching running entry, if there is one, appends the name
         * to finished and resets completedFixups to the finished list size. A null message keeps
         * the previous one, while the time is always replaced.
         */
        public synchronized void  update( String FixupName, int status, String additionalInfo, String lastUpdateTime) {
            if ( status == FIXUP_RUNNING )
                runningFixups.add(FixupName);
            else
            {
                if ( runningFixups.indexOf(FixupName) > -1 )
                    runningFixups.remove(runningFixups.indexOf(FixupName));
                finishedFixups.add( FixupName );
                completedFixups = finishedFixups.size();
            }
            if ( additionalInfo != null )
                this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }


        public String getContainer() {
            return container;
        }

        public int getTotalFixups() {
            return totalFixups;
        }

        public int getCompletedFixups() {
            return completedFixups;
        }

        /**
         * These return the internal vectors themselves, not copies, so changes made by a caller
         * show up in this entry.
         */
        public Vector <String> getRunningFixups() {
            return runningFixups;
        }

        public Vector <String> getFinishedFixups() {
            return finishedFixups;
        }

        public Vector <String> getFixupsWithExecutionError() {
            return fixupsWithExecutionError;
        }

        public String getAdditionalInfo() {
            return additionalInfo;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }

        /**
         * Records an execution error without touching the running or finished lists or the
         * completed count.
         */
        public void addFixupWithError( String fixupName, String additionalInfo, String lastUpdateTime) {
            fixupsWithExecutionError.add( fixupName );
            if ( additionalInfo != null )
                this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }
    }

    /**
     * Builds empty per-container state from the config. For a CDB this is a CDB$ROOT entry
     * followed by one entry per PDB in list order; otherwise it is a single entry named after the
     * database. Names are upper-cased so later lookups ignore case. If two PDB names match after
     * upper-casing, the later one replaces the earlier entry but keeps its position.
     */
    public StageFixupProgress(UpgradeConfig config, JobProgress jobProgress, String stage) {
        pdbsProgress = new LinkedHashMap <String,StageFixupPDBProgress> ();
        StageFixupPDBProgress pdbProgress;
        this.stage = stage;
        isCDB = config.isCdb();
        this.jobProgress = jobProgress;
        if ( isCDB ) {
          pdbProgress = new StageFixupPDBProgress();
          pdbProgress.container = "CDB$ROOT";
          pdbProgress.lastUpdateTime = Utilities.getUtcDate();
          pdbsProgress.put( "CDB$ROOT" , pdbProgress );
          List < String > pdbList = config.getPdbNamesList();
          for ( int i = 0; i < pdbList.size(); i++ ) {
            String pdb = pdbList.get(i).toUpperCase();
            pdbProgress = new StageFixupPDBProgress();
            pdbProgress.container = pdb.toUpperCase();
            pdbProgress.lastUpdateTime = Utilities.getUtcDate();
            pdbsProgress.put( pdb.toUpperCase() , pdbProgress );
          }
        }
        else {
          pdbProgress = new StageFixupPDBProgress();
          pdbProgress.container = config.getDbName().toUpperCase();
          pdbProgress.lastUpdateTime = Utilities.getUtcDate();
          pdbsProgress.put( config.getDbName().toUpperCase() , pdbProgress );
        }
    }

    /**
     * Restores a stage from its saved JSON. The percentage is stored as a string and parsed, so a
     * non-numeric value throws NumberFormatException. Each container's three name lists are
     * rebuilt from JSON arrays.
     */
    public StageFixupProgress(JsonObject stage, JobProgress jobProgress) {
        pdbsProgress = new LinkedHashMap < String,StageFixupPDBProgress > ();
        StageFixupPDBProgress pdbProgress;
        this.stage = stage.getString("stage");
        this.jobProgress = jobProgress;
        this.percentCompleted = Integer.parseInt( stage.getString("percentCompleted") );
        totalFixups = stage.getInt( "totalFixups" );
        totalCompletedFixups = stage.getInt( "totalCompletedFixups" );
        additionalInfo =  stage.getString( "additionalInfo" );
        lastUpdateTime = stage.getString( "lastUpdateTime" );
        JsonArray containers = stage.getJsonArray("containers");
        for ( int i = 0 ; i < containers.size(); i++ ){
          JsonObject container = containers.getJsonObject(i);
          pdbProgress = new StageFixupPDBProgress();
          String dbName = container.getString( "container" );
          pdbProgress.container = dbName.toUpperCase();
          pdbProgress.totalFixups = container.getInt( "totalFixups" );
          pdbProgress.completedFixups = container.getInt( "completedFixups" );
          pdbProgress.runningFixups = new Vector <String> ();
          JsonArray array = container.getJsonArray(
              "runningFixups" );
          for ( int j = 0 ; j < array.size() ; j++ )
            pdbProgress.runningFixups.add( array.getString(j) );
          pdbProgress.finishedFixups = new Vector <String>() ;
          array = container.getJsonArray( "finishedFixups" );
          for ( int j = 0 ; j < array.size() ; j++ )
            pdbProgress.finishedFixups.add( array.getString(j) );
          pdbProgress.fixupsWithExecutionError = new Vector <String> ();
          array = container.getJsonArray( "fixupsWithExecutionError" );
          for ( int j = 0 ; j < array.size() ; j++ )
            pdbProgress.fixupsWithExecutionError.add(array.getString(j) );
          pdbProgress.additionalInfo = container.getString( "additionalInfo" );
          pdbProgress.lastUpdateTime = container.getString( "lastUpdateTime" );
          pdbsProgress.put( dbName.toUpperCase() , pdbProgress );
        }
        // The JSON has no CDB flag, so it is inferred from whether a CDB$ROOT container was saved.
        isCDB = pdbsProgress.containsKey( "CDB$ROOT" );
    }

    public int getTotalFixups() {
        return totalFixups;
    }

    public int getTotalCompletedFixups() {
        return totalCompletedFixups;
    }

    /**
     * Sets each container's expected fixup count and adds it to the stage total. Names without a
     * matching container are skipped and add nothing. The total is added to, not reset, so
     * repeated calls accumulate. For example, {cdb$root: 3, pdb1: 5} gives totalFixups 8.
     */
    public void init(Map<String, Integer> FixupNoList) {
        String conName;
        int FixupNo;
        StageFixupPDBProgress stageFixupPDBProgress;
        for ( Iterator < String > it = FixupNoList.keySet().iterator(); it.hasNext(); ) {
          conName = it.next();
          FixupNo = FixupNoList.get( conName );
          stageFixupPDBProgress =  (StageFixupPDBProgress) pdbsProgress.get( conName.toUpperCase() );
          if ( stageFixupPDBProgress != null ) {
            stageFixupPDBProgress.totalFixups = FixupNo;
            this.totalFixups += FixupNo;
            stageFixupPDBProgress.lastUpdateTime = Utilities.getUtcDate();
          }
        }
        // With nothing to run, the stage is complete at once, because updatePDB would never move
        // the percentage while the total is 0.
        if ( totalFixups == 0 )
        {
          this.percentCompleted = 100;
          this.jobProgress.computeTotalPercentCompleted();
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
     * Returns a new list, so adding or removing items does not change the map, but the entries
     * themselves are shared.
     */
    public ArrayList <StageFixupPDBProgress> getContainers() {
        ArrayList <StageFixupPDBProgress> ret = new ArrayList <StageFixupPDBProgress> ();
        for ( Iterator it = pdbsProgress.values().iterator(); it.hasNext(); ) {
            ret.add( (StageFixupPDBProgress) it.next() );
        }
        return ret;
    }

    /**
     * An unknown container only skips the per-container record. The stage time is still set, the
     * job updated and the status written on every call.
     */
    public void addFixupWithError(String conName, String FixupWithExecutionError, String additionalInfo) {
       String lastUpdateTime = Utilities.getUtcDate();
       StageFixupPDBProgress pdbProgress = pdbsProgress.get(conName.toUpperCase());
       if (pdbProgress != null ) {
           pdbProgress.addFixupWithError(FixupWithExecutionError, additionalInfo, lastUpdateTime);
       }
       this.lastUpdateTime = lastUpdateTime;
       jobProgress.update( lastUpdateTime );
       // A failure to write the status is dropped, so recording progress does not fail the caller.
       try { this.jobProgress.writeJsonStatus(); } catch (Exception e) {}
       return;
    }

    public void updatePDB(String conName, String FixupName, int status, String additionalInfo) {
      String lastUpdateTime = Utilities.getUtcDate();
      StageFixupPDBProgress pdbProgress;
      // A non-CDB has a single entry, so the caller's container name is replaced by the job's
      // database name.
      if ( !this.isCDB ) {
        conName = this.jobProgress.getDbName().toUpperCase();
      }
      conName = conName.toUpperCase();
      pdbProgress = pdbsProgress.get( conName );
      // Updates for containers that were never registered are ignored entirely, with no time
      // change or status write.
      if ( pdbProgress == null )
        return;
      pdbProgress.update(FixupName, status, additionalInfo, lastUpdateTime);
      pdbProgress.countDown--;
      // Only FIXUP_COMPLETED adds to the stage total, even though the container treats every other
      // status as finished.
      if ( status == FIXUP_COMPLETED )
        totalCompletedFixups++;
      if ( totalFixups != 0 ) {
        // Integer percentage with truncation: 3 of 8 completed gives 0.375 * 100 = 37. The step is
        // skipped when totalFixups is 0, to avoid dividing by zero, leaving the value init set.
        percentCompleted = (int) (((double)totalCompletedFixups *1.0 / totalFixups)*100.0);
        jobProgress.computeTotalPercentCompleted();
      }
      this.lastUpdateTime = lastUpdateTime;
      // Writes the status when the countdown runs out or the container has finished all its
      // expected fixups, then restarts the countdown. With COUNTNO at 1, the countdown reaches 0
      // on every call, so each update is written.
      if ( pdbProgress.countDown < 1 || pdbProgress.completedFixups == pdbProgress.totalFixups) {
        jobProgress.update( lastUpdateTime );
        pdbProgress.countDown = COUNTNO;
        try { this.jobProgress.writeJsonStatus(); } catch (Exception e) {}
      }
    }
}
