/*
 * Compares each tablespace's allocated and autoextend capacity with the space an upgrade needs,
 * reports shortfalls as a table, and generates resize statements to cover them. checkCode and
 * fixUpCode both fetch the list from engine.tablespaces and classify each entry with the same two
 * conditions, using getTotalSpace for the required size, so each row flagged by the check gets one
 * statement in the fixup. getTotalSpace enlarges the need for the active undo tablespace.
 * getMaxDataFileSize caps fixup sizes at the largest datafile the block size allows. Tablespace
 * sizes are treated as megabytes: they are scaled by Constants.c_mb for display and suffixed with
 * M in SQL.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "owner3",
        fixable = true,
        lastModified = "02/14/19")
public class tablespaces extends Check {

    public tablespaces(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "18";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(final String oh, final String conName) throws SQLException {

        List<Tablespace> tbs = engine.tablespaces(conName);
        int inc_by_cnt = 0;
        List<String> tbsString = new ArrayList<>();

        for (Tablespace tb : tbs) {

            // Get the total space required for the tablespace based on whether its the undo tbs
            long total_space = getTotalSpace(tb, conName);
            String tbs_action;
            // Extend applies when more space is needed and no file of the tablespace autoextends.
            // Adjust applies when a file autoextends but the available space is still below
            // total_space. The first test is tried first, and it requires autoextend to be off, so
            // a tablespace with autoextend on never gets Extend even when getToIncrease is
            // positive.
            if ((tb.getToIncrease() > 0) && (!tb.isaFileHasAutoExtendOn())) {
                tbs_action = "Extend";
            } else if ( ( tb.isaFileHasAutoExtendOn() == true) &&
                     (tb.getAvailable() < total_space) ) {
                tbs_action = "Adjust  datafileMAXBYTES";
            } else {
                tbs_action = "None";
            }

            if (!tbs_action.equals("None")) {
                inc_by_cnt++;
                // The fields are joined with @ in the same order as the fourteen header columns
                // below, so reordering one requires reordering the other.
                tbsString.add(tb.getName() + "@"
                                + tbs_action + "@"
                                + engine.displayBytes(tb.getAllocatedToTbs() * Constants.c_mb)+ "@"
                                + engine.displayBytes(tb.getInUse() * Constants.c_mb) + "@"
                                + engine.displayBytes(tb.getAutoExtendAvail() * Constants.c_mb)
                                + "@"
                                + engine.displayBytes(tb.getReqForUpgrade() * Constants.c_mb)
                                + "@"
                                + engine.displayBytes(tb.getToIncrease() * Constants.c_mb) + "@"
                                + engine.displayBytes(tb.getMinReqForUpgrade() * Constants.c_mb)
                                + "@"
                                + engine.displayBytes(tb.getAddAllocForUpgrade() * Constants.c_mb)
                                + "@"
                                + tb.getFileNameInTbs() + "@"
                                + tb.isaFileHasAutoExtendOn() + "@"
                                + tb.isTempTbs() + "@"
                                + tb.isLocallyManaged() + "@"
                                + tb.getContents());
            }
        }

        // With no flagged tablespace, the result is the bare SUCCESS string and no table is
        // logged.
        if (inc_by_cnt  == 0) {
            return Action.newJavaResult("SUCCESS");
        }

        String header = "Tablespace Name@TBS Action@Allocated Space@Used Space@"
                + "Autoextend Size Available@"
                + "Required Space for Upgrade@"
                + "Required Space to Increase@"
                + "Minimum Size Required for Upgrade@"
                + "Additional Space to Allocate for Upgrade@"
                + "Filename in Tablespace@Autoextend on@Is TempDB@Is Locally Managed@Contents";
        String reslt = engine.serializeTable(tbsString, "@", header);
        engine.getAutoUpgLogger().info("Tablespaces table\n" + reslt);
        return Action.newJavaResult(reslt);
    }

    @Override
    public Action fixUpCode(final String oh, final String conName, final boolean run)
            throws SQLException {

        String checkCode = null;
        // Each appended line is an execute immediate whose file name sits between doubled quotes,
        // for example execute immediate 'alter database datafile ''f.dbf'' resize 610M'; inside
        // this block.
        StringBuilder sbFixup = new StringBuilder("DECLARE\nBEGIN\n");
        List<Tablespace> tbs = engine.tablespaces(conName);
        int inc_by_cnt = 0;

        for (Tablespace tb : tbs) {

            //Get the total space required for the tablespace based on whether its the undo tbs
            long total_space = getTotalSpace(tb, conName);
            // The limit is looked up for each tablespace. A result of -1 means no dba_tablespaces
            // row was found, and it disables the cap below.
            long max_space = getMaxDataFileSize(tb.getName(), conName);

            if ((tb.getToIncrease() > 0) && (!tb.isaFileHasAutoExtendOn())) {

                // Temporary tablespaces are resized through a tempfile and all others through a
                // datafile. The statement acts only on the single name returned by
                // getFileNameInTbs.
                if (tb.getContents().equals("TEMPORARY")) {
                    sbFixup.append("execute immediate 'alter database tempfile ''");
                } else {
                    sbFixup.append("execute immediate 'alter database datafile ''");
                }

                sbFixup.append(tb.getFileNameInTbs())
                .append("'' resize ");
                // get required size with additional 10% cushion
                long size = tb.getAllocatedToTbs() + (long) (tb.getToIncrease() * 1.1);
                // The resize target adds 10% to the shortfall. Allocated 500 and toIncrease 100
                // give 500 + 110 = 610 MB, which is lowered to max_space when max_space is
                // positive and smaller.
                size = max_space >0 ? size > max_space ? max_space : size : size;
                sbFixup.append(size)
                .append("M';\n");
                inc_by_cnt++;
            } else if (tb.isaFileHasAutoExtendOn() == true &&
                                tb.getAvailable() < total_space) {

                if (tb.getContents().equals("TEMPORARY")) {
                    sbFixup.append("execute immediate 'alter database tempfile ''");
                } else {
                    sbFixup.append("execute immediate 'alter database datafile ''");
                }

                sbFixup.append(tb.getFileNameInTbs())
                        .append("'' autoextend on maxsize ");
                //get required size with additional 5% cushion
                long size = (long) (total_space * 1.05);
                // The autoextend limit adds 5% to total_space, so 1000 MB gives 1050 MB. It is
                // capped the same way as in the resize branch.
                size = max_space >0 ? size > max_space ? max_space : size : size;
                sbFixup.append(size)
                        .append("M';\n");
                inc_by_cnt++;
            }
        }

        sbFixup.append(" END;\n/");
        /* if no files needed to be increased, do not return fixup for upgrade*/
        if (inc_by_cnt > 0) {
            // checkCode stays null unless a statement was added, so a block with an empty body is
            // never returned as code.
            checkCode = sbFixup.toString();
        }
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * Returns the MB a tablespace must be able to reach. For the tablespace named by the
     * undo_tablespace parameter, it adds engine.get_addl_undo_space to the minimum required size.
     * When local undo is off and NUM_PDBS_UPG_IN_PARALLEL exceeds 1, it multiplies that sum by the
     * count: 200 + 300 = 500 with 4 parallel PDBs gives 2000. Other tablespaces need only
     * getMinReqForUpgrade. The parameter is queried again on every call, which means once per
     * tablespace.
     */
    private long getTotalSpace(Tablespace tb, String conName) throws SQLException {

        String query = "SELECT value FROM v$parameter WHERE "
                + "name = 'undo_tablespace';";
        String db_undo_tbs = sql.simpleQueryNoError(conName, query);

        if (db_undo_tbs == null) {
            db_undo_tbs = "";
        }

        long total_space;

        // if the tbs name being checked is UNDO
        if (tb.getName().equalsIgnoreCase(db_undo_tbs)) {
            total_space = tb.getMinReqForUpgrade()
                    + engine.get_addl_undo_space(conName);
            // Integer.parseInt throws NumberFormatException if the configured value is not a plain
            // integer, and that ends the check.
            int pdbs_para = Integer.parseInt(engine.val("NUM_PDBS_UPG_IN_PARALLEL"));
            if (!isLocalUndoEnabled(conName) && pdbs_para > 1) {
                total_space =  total_space * pdbs_para;
            }
        } else {
            total_space =  tb.getMinReqForUpgrade();
        }

        return total_space;

    }

    /**
     * Counts the DATABASE_PROPERTIES rows that declare local undo as TRUE. The count text is
     * parsed, so a non-numeric result throws NumberFormatException.
     */
    private boolean isLocalUndoEnabled(String conName) throws SQLException {
        String undoQuery = "SELECT COUNT(*) FROM DATABASE_PROPERTIES WHERE "
                + "PROPERTY_NAME='LOCAL_UNDO_ENABLED' AND PROPERTY_VALUE='TRUE';";
        String undoResult = sql.simpleQuery(conName, undoQuery);
        int undoNumber = Integer.parseInt(undoResult);

        return undoNumber>0;
    }


    /**
     * Returns the largest datafile size in MB for the tablespace, or -1 when dba_tablespaces has
     * no row for it.
     */
    private long getMaxDataFileSize(String tablespace, String conName) throws SQLException {
        long max_size_in_mb = -1;
        // quotes in the name are doubled so it stays inside the SQL literal
        String safeName = tablespace == null ? null : tablespace.replace("'", "''");
        String query = "SELECT BLOCK_SIZE||'#'||BIGFILE from dba_tablespaces where "
                + "tablespace_name='" + safeName + "';";
        long mb = 1024 * 1024;

        List<String> retList = sql.quickSQL(conName, query);
        if (retList != null && !retList.isEmpty()) {
            // The query yields one row of the form blocksize#flag. Column 0 is the block size in
            // bytes and column 1 is the bigfile flag, which is compared as YES.
            String[] cols =  retList.get(0).split("#");
            // position 0 block size
            long block_size = Long.parseLong(cols[0]);
            //position 1 bignfile
            boolean bigfile = cols[1].trim().equalsIgnoreCase("YES") ? true : false ;

            // maximum number of blocks per datafile times the block size, in MB
            if (bigfile) {
                // A bigfile tablespace allows 4294967295 blocks per file. With 8192-byte blocks
                // that is 4294967295 * 8192 / 1048576 = 33554431 MB after integer division. The 4L
                // keeps the product in long arithmetic.
                max_size_in_mb = 4L * 1024 * 1024 * 1024 - 1;
                max_size_in_mb = max_size_in_mb * block_size / mb;
            } else {
                // A smallfile tablespace allows 4194303 blocks per file. With 8192-byte blocks
                // that gives 4194303 * 8192 / 1048576 = 32767 MB.
                max_size_in_mb = 4 * 1024 * 1024 - 1;
                max_size_in_mb = max_size_in_mb * block_size / mb;
            }
        } else {
            logger.info("getMaxDataFileSize: NO_DATA_FOUND while querying dba_tablespaces");
        }
        return max_size_in_mb;
    }
}
