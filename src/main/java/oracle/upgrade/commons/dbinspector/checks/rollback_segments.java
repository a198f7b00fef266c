/*
 * Lists rollback segments as a table when undo is not managed automatically. The method runs one
 * query whose rows are '@'-joined fields and rewrites the in-use column from KB to readable bytes.
 * It then hands the rows and a matching header to the engine's serializer, whose text becomes the
 * result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "checkowner1",
    fixable = false,
    lastModified = "10/10/18")
public class rollback_segments extends Check {

  public rollback_segments(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    introducedInRelease = "18";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    // equals is called on the returned value, so db_undo must return a non-null string for this
    // container. AUTO ends the check at once with SUCCESS.
    if (engine.db_undo(conName).equals("AUTO")) {
      return Action.newJavaResult("SUCCESS");
    }

    // Each row carries eight '@'-separated fields, in the same order as the header. Autoextend is
    // ON when the summed growth room (maxbytes minus bytes, counted as 0 where maxbytes is 0),
    // divided by Constants.c_kb and rounded, is above 0. In-use is the summed segment bytes
    // divided by the count of distinct data files and by Constants.c_kb, rounded up. The SYSTEM
    // segment is left out.
    String rbs_segs = engine.assemble(
            "SELECT t.tablespace_name || ' / ' || r.segment_name || '@' ||", 
            "       r.segment_name || '@' ||", 
            "       t.tablespace_name || '@' ||", 
            "       r.status || '@' ||", 
            "       (CASE ",
            "          WHEN (round(SUM(DECODE(d.maxbytes, 0, 0, d.maxbytes-d.bytes)/" + Constants.c_kb + ")) > 0)", 
            "          THEN 'ON' ", 
            "          ELSE 'OFF' ", 
            "        END) || '@' ||",
            "       ceil(sum(t.bytes)/count(DISTINCT d.file_id)/" + Constants.c_kb + ") || '@' ||", 
            "       r.next_extent || '@' ||", 
            "       r.max_extents ", 
            "FROM SYS.dba_rollback_segs r ",
            "     JOIN SYS.dba_segments t on r.segment_name = t.segment_name ", 
            "     JOIN sys.dba_data_files d on d.tablespace_name = t.tablespace_name ", 
            "WHERE r.owner='PUBLIC' OR ", 
            "       (r.owner='SYS' AND r.segment_name != 'SYSTEM') ",
            "GROUP BY r.segment_name, t.tablespace_name, r.status, r.next_extent, r.max_extents ",
            "ORDER BY t.tablespace_name, r.segment_name;");

    List<String> rollback_segs = new ArrayList<>();

    List<String> queryRows = sql.quickSQL(conName, rbs_segs);

    // Sixth column holds the in-use size in KB; reformat it as readable bytes
    Pattern rowPattern = Pattern.compile("^(.+@.+@.+@.+@.+@)(.+)(@.+@.+)$");
    // A null result adds no rows, and the serializer then gets only the header.
    if (queryRows != null) {
      for (String row : queryRows) {
        Matcher m = rowPattern.matcher(row);
        String newRow;
        // Group 1 is greedy but must leave room for exactly two more '@' fields in group 3, so
        // group 2 is always the sixth field. For example, ...@OFF@2048@65536@121 gives group 2 =
        // 2048. A row that does not match the pattern is kept unchanged.
        if (m.matches()) {
          // A sixth field that is not an integer makes parseLong throw NumberFormatException,
          // which propagates out of checkCode.
          long inUse = Long.parseLong(m.group(2)) * Constants.c_kb;
          newRow = m.group(1) + engine.displayBytes(inUse) + m.group(3);
        } else {
          newRow = row;
        }
        rollback_segs.add(newRow);
      }
    }

    String header = "Tablespace Name / Segment Name@Segment Name@Tablespace " +
            "name@Status@Autoextend@Inuse@Next Extents@Max Extents";

    String reslt = engine.serializeTable(rollback_segs, "@", header);
    return Action.newJavaResult(reslt);
  }
}
