/*
 * Checks that SYS's default temporary tablespace can use a temp file and can add one when it
 * cannot. When that name is a tablespace group, at least one member must have a temp file.
 * checkCode reads the name from DBA_USERS, decides whether it is a group, counts temp files, and
 * returns SUCCESS or a text naming the offending tablespace or group. fixUpCode finds the same
 * name through the SYS dictionary tables. It takes a file path beside the SYSTEM data file and an
 * unused tablespace name from the two private helpers. Then it adds a temp file to the tablespace
 * or creates a new member of the group.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Default Temporary Tablespace without a temp file <br><br>
 * 
 * Checks that the SYS default temporary tablespace (or tablespace group)
 * has a temp file associated.
 * 
 * There's also an autofix, which adds a temp file.
 */
@CheckInfo(
    contact = "asmith"
  , fixable = true
  , lastModified = "02/28/19"
)
public class tempts_notempfile extends Check
{
  public tempts_notempfile(ChecksEngine engine)
  {
    super(engine);
    
    PDBCompatible = true;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.ERROR;
  }
  
  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    String valid_scenario = "";
    String deftmpts = "";
    String query = "SELECT TEMPORARY_TABLESPACE "+
                   "    FROM DBA_USERS A " +
                   "    WHERE UPPER(USERNAME)='SYS';"
        ;
        
    // Only the first row is used; if quickSQL returns an empty list, get(0) throws
    // IndexOutOfBoundsException and the check ends there.
    deftmpts = sql.quickSQL(conName, query).get(0);

    // The name is spliced into the SQL text as a literal, and DECODE turns the row count into YES
    // when DBA_TABLESPACE_GROUPS lists it as a group name and NO otherwise.
    query =
                        "SELECT DECODE(COUNT(1), 0,'NO','YES') "
                          + "   FROM DBA_TABLESPACE_GROUPS "
                          + "   WHERE GROUP_NAME='" + deftmpts + "';"
        ;
    
    /* if the default temp ts is a group, check that the group has a file
    associated, if none has one that's a flag that indicates the issue */
    String deftsisgroup = sql.quickSQL(conName, query).get(0); 
    if(deftsisgroup.equals("YES")) {
      query = "SELECT COUNT(A.TABLESPACE_NAME) " +
        "        FROM DBA_TABLESPACE_GROUPS A JOIN DBA_TEMP_FILES B " + 
        "       ON(A.TABLESPACE_NAME=B.TABLESPACE_NAME) " +
        "       WHERE A.GROUP_NAME='" + deftmpts + "';";
      String groupts = sql.quickSQL(conName, query).get(0);
      // A group passes when any of its member tablespaces has a row in DBA_TEMP_FILES; only a
      // count of exactly 0 fails it.
      if(groupts.equals("0")) {
        valid_scenario = "NO";
        // For a failing group, the result text is a header line plus one "group tablespace" line
        // per member, each ended with the platform line separator; for example, group TEMPGRP with
        // members T1 and T2 gives three lines.
        StringBuilder t_deftmpts = new StringBuilder();
        t_deftmpts.append("GROUP_NAME       TABLESPACE_NAME").append(System.getProperty("line.separator"));
        query = " SELECT TABLESPACE_NAME FROM DBA_TABLESPACE_GROUPS WHERE GROUP_NAME='" + deftmpts + "';";
        List<String> p_tablespace_names = sql.quickSQL(conName, query);
        for(String tablespaceName : p_tablespace_names)  {
          t_deftmpts.append(deftmpts).append(" ").append(tablespaceName).append(System.getProperty("line.separator"));
        }
        deftmpts = t_deftmpts.toString();
      }
      else 
        valid_scenario = "YES"; 
    }
    else { // not a tempts group
      /* validate if the default temp ts points to a temp file*/
      query =
                        "SELECT COUNT(TABLESPACE_NAME) "
                          + "       FROM DBA_TEMP_FILES "
                          + "       WHERE TABLESPACE_NAME='" + deftmpts + "';"
           ;

      String inv_ts = sql.quickSQL(conName, query).get(0);

      // Integer.valueOf parses the count text, so a non-numeric value throws NumberFormatException
      // instead of setting the flag.
      if(Integer.valueOf(inv_ts) > 0)  
          valid_scenario = "YES";
        else
          valid_scenario = "NO";        
    }
    
    if(valid_scenario.equals("YES")) 
      return Action.newJavaResult("SUCCESS");

    // On failure, deftmpts holds either the plain tablespace name or the group listing built
    // above, and that text becomes the result instead of SUCCESS.
    return Action.newJavaResult(deftmpts);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) 
      throws IOException, SQLException
  {
    // With run false, nothing is queried or changed and only the fix action is returned.
    if(run) {
      // mintemp_ts serves twice: it is the free-space floor in bytes passed to getTmpTSLocation,
      // and it sets the file size. 75,000,000 / (500*250 = 125,000) = 600, so ttssize is "600M".
      long mintemp_ts = 75*1000*1000;
      String ttssize = (mintemp_ts/(500*250)) +"M";
      // This reads SYS's temporary tablespace from USER$ joined with TS$ and the profile tables
      // rather than from DBA_USERS; again only the first row is used.
      String query =
          engine.assemble("SELECT TTS.NAME TEMPORARY_TABLESPACE",
          "FROM SYS.USER$ U LEFT OUTER JOIN SYS.RESOURCE_GROUP_MAPPING$ CGM",
          "       ON (CGM.ATTRIBUTE = 'ORACLE_USER' AND CGM.STATUS = 'ACTIVE' AND",
          "      CGM.VALUE = U.NAME),",
          "       SYS.TS$ DTS, SYS.TS$ TTS, SYS.PROFNAME$ P,",
          "       SYS.USER_ASTATUS_MAP M, SYS.PROFILE$ PR, SYS.PROFILE$ DP",
          "WHERE U.DATATS# = DTS.TS#",
          "       AND U.RESOURCE$ = P.PROFILE#",
          "       AND U.TEMPTS# = TTS.TS#",
          "       AND ((U.ASTATUS = M.STATUS#) OR",
          "       (U.ASTATUS = (M.STATUS# + 16 - BITAND(M.STATUS#, 16))))",
          "       AND U.TYPE# = 1",
          "       AND U.RESOURCE$ = PR.PROFILE#",
          "       AND DP.PROFILE# = 0",
          "       AND DP.TYPE#=1",
          "       AND DP.RESOURCE#=1",
          "       AND PR.TYPE# = 1",
          "       AND PR.RESOURCE# = 1",
          "AND UPPER(U.NAME) = 'SYS';")
          ;
        
      String deftmpts = sql.quickSQL(conName, query).get(0);
      
     // The replace call binds only to the last string literal, which is the one holding the
     // DEFTMPTS placeholder. The YES or NO result of the TS$ count chooses between the two
     // statements below.
     query =
          "SELECT DECODE(COUNT(ts2.name), 0,'NO','YES') \n"
          + "FROM TS$ TS, TS$ TS2                         \n"
          + "WHERE TS.ONLINE$ != 3                        \n"
          + "AND BITAND(TS.FLAGS,1024) = 1024             \n"
          + "AND TS.DFLMAXEXT  = TS2.TS#                  \n"
          + "AND TS2.NAME = 'DEFTMPTS';".replace("DEFTMPTS", deftmpts);
        
      String deftsisgroup = sql.quickSQL(conName, query).get(0);
      // Both helpers run before any DDL, so a lack of disk space makes getTmpTSLocation throw
      // IOException while the database is still unchanged.
      String targetPath = getTmpTSLocation(conName, mintemp_ts);
      String autoUpgTSName = getTmpTSName(conName);
      String statement;
      
      // On YES, a new temporary tablespace with the generated name and file is created in the
      // group named by deftmpts. Otherwise the file is added to the existing tablespace with
      // AUTOEXTEND ON. Placeholders are filled by chained replace calls; for example, TMPTSSIZEMB
      // becomes 600M.
      if(deftsisgroup.equals("YES")) 
        statement = "CREATE TEMPORARY TABLESPACE NEWTMPTS TEMPFILE 'TEMPFILELOCATION' SIZE TMPTSSIZEMB TABLESPACE GROUP TEMPGRPQ;"
                         .replace("NEWTMPTS", autoUpgTSName)
                         .replace("TEMPFILELOCATION", targetPath)
                         .replace("TMPTSSIZEMB", ttssize)
                         .replace("TEMPGRPQ", deftmpts)
        ;
      else // not a tempts group
        statement = "ALTER TABLESPACE TEMPTSNAME ADD TEMPFILE 'TEMPFILELOCATION' SIZE TMPTSSIZEMB AUTOEXTEND ON;"
                    .replace("TEMPTSNAME", deftmpts)
                    .replace("TEMPFILELOCATION", targetPath)
                    .replace("TMPTSSIZEMB", ttssize);
      engine.getAutoUpgLogger().info("adding new temp file " + targetPath + " of " + ttssize + " MB to "+conName+" as part of an automated fixup, " + 
          " ensure you review the space left in the machine to perform any custom adjustment once the upgrade finished");
      sql.quickSQL(conName, statement);
    }
    
    return Action.newJavaFix();
  }
  /**
   * Gets a suitable path for an auto generated temp tablespace file,
   * next to the SYSTEM data file.
   */
  private String getTmpTSLocation(String conName, long mintemp_ts) throws SQLException, IOException {
    // The CDB query limits the x$kccfe entries to the current container, or to rows with a NULL
    // con_id, and the non-CDB query uses them unfiltered. Both union files with and without
    // f.spare1 set, and both keep only those of the SYSTEM tablespace.
    String query;
    if (engine.getUpgradeConfig().isCdb())
    { 
      // locate the SYSTEM data file of the current container through x$kccfe
      query = engine.assemble(
          "SELECT DBADF.FILE_NAME",
          "FROM (",
          "   select v.name FILE_NAME, ts.name TABLESPACE_NAME",
          "   from sys.file$ f, sys.ts$ ts, sys.v$dbfile v,",
          "        (select * from x$kccfe",
          "         where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) fe",
          "   where v.file# = f.file#",
          "     and f.spare1 is NULL",
          "     and f.ts# = ts.ts#",
          "     and fe.fenum = f.file#",
          "   union all",
          "   select",
          "          v.name, ts.name",
          "   from sys.v$dbfile v, sys.file$ f, sys.x$ktfbhc hc, sys.ts$ ts,",
          "        (select * from x$kccfe",
          "         where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) fe",
          "   where v.file# = f.file#",
          "     and f.spare1 is NOT NULL",
          "     and v.file# = hc.ktfbhcafno",
          "     and hc.ktfbhctsn = ts.ts#",
          "     and fe.fenum = f.file#",
          "   ) DBADF --DBA_DATA_FILES ",
          "WHERE UPPER(DBADF.TABLESPACE_NAME)='SYSTEM'",
          "AND ROWNUM = 1;");
    }
    else 
    {
      // Here ROWNUM = 1 sits in each branch of the UNION ALL, so up to two rows can come back;
      // only the first is read below.
      query = engine.assemble(
          "select v.name-- FILE_NAME",
          "from sys.file$ f, sys.ts$ ts, sys.v$dbfile v, x$kccfe fe",
          "where v.file# = f.file#",
          "  and f.spare1 is NULL",
          "  and f.ts# = ts.ts#",
          "  and fe.fenum = f.file#",
          "  and ROWNUM = 1",
          "  and UPPER(ts.name)='SYSTEM'",
          "union all",
          "select v.name",
          "from sys.v$dbfile v, sys.file$ f, sys.x$ktfbhc hc, sys.ts$ ts, x$kccfe fe",
          "where v.file# = f.file#",
          "  and f.spare1 is NOT NULL",
          "  and v.file# = hc.ktfbhcafno",
          "  and hc.ktfbhctsn = ts.ts#",
          "  and fe.fenum = f.file#",
          "  and ROWNUM = 1",
          "  and UPPER(ts.name)='SYSTEM';");
    }
        
    String systemTS = sql.quickSQL(conName, query).get(0);
    // The directory is everything before the last File.separator; for example,
    // /u01/oradata/CDB1/system01.dbf gives /u01/oradata/CDB1. A path with no separator makes
    // lastIndexOf return -1 and substring throw.
    String targetPath = systemTS.substring(0, systemTS.lastIndexOf(File.separator));
    // Usable space must be strictly greater than mintemp_ts, 75,000,000 bytes. Equal or less
    // throws IOException before any file name is chosen.
    if (Utilities.getUsableSpace(targetPath, sql, logger) <= mintemp_ts) {
      throw new IOException("Not enough space in " + targetPath + " to allocate " + mintemp_ts
        + " bytes required to create a temp ts for the upgrade");
    }
    targetPath+=File.separator;
    // Candidates run aupgtemp00.dbf, aupgtemp01.dbf, up to aupgtemp0999.dbf, because i is appended
    // after the fixed 0. The first name that does not exist as seen by this JVM is taken. If all
    // 1000 exist, only the directory with its trailing separator is returned.
    for (int i = 0; i < 1000 ; i++) {
      String tmp = "aupgtemp0"+i+".dbf";
      if(!new File(targetPath + tmp).exists()) {
        targetPath +=tmp;
        break;
      }      
    }
    return targetPath;
  }

  /**
   * Returns the first of AUPGTEMP00, AUPGTEMP01, ... that is not among the listed temp tablespace
   * names (which are upper case); with no rows, the result is AUPGTEMP0.
   */
  private String getTmpTSName(String conName) throws SQLException {
    String autoUpgTSName="AUPGTEMP0";
    int idx=0;
    String query;
    if (engine.getUpgradeConfig().isCdb())
    {
      query = engine.assemble(
        "SELECT /*+ ordered use_nl(hc) */",
        "       upper(ts.name) TABLESPACE_NAME",
        "from sys.x$kccfn v, sys.x$ktfthc hc, sys.ts$ ts,",
        "     (select * from  sys.x$kcctf",
        "      where (con_id is NULL or con_id = sys_context('USERENV', 'CON_ID'))) tf",
        "where v.fntyp = 7 and v.fnnam is not null",
        "  and v.fnfno = hc.ktfthctfno",
        "  and hc.ktfthctsn = ts.ts#",
        "  and v.fnfno = tf.tfnum",
        "  and tf.tffnh = v.fnnum",
        "  and tf.tfdup != 0",
        "  and bitand(tf.tfsta, 32) <> 32;");
    }
    else
    {
      query = engine.assemble(
        "select /*+ ordered use_nl(hc) */",
        "       upper(ts.name)",
        "from sys.x$kccfn v, sys.x$ktfthc hc, sys.ts$ ts, sys.x$kcctf tf",
        "where v.fntyp = 7 and v.fnnam is not null",
        "  and v.fnfno = hc.ktfthctfno",
        "  and hc.ktfthctsn = ts.ts#",
        "  and v.fnfno = tf.tfnum",
        "  and tf.tffnh = v.fnnum",
        "  and tf.tfdup != 0",
        "  and bitand(tf.tfsta, 32) <> 32;");
    }
        
    // List.contains compares case-sensitively, which matches here because the query upper-cases
    // the names. For example, with AUPGTEMP00 and AUPGTEMP01 present, idx climbs to 2 and
    // AUPGTEMP02 is returned. Past 9 the suffix just grows, as in AUPGTEMP010.
    List<String> tempts = sql.quickSQL(conName, query);
    if (!tempts.isEmpty()) {
      autoUpgTSName = "AUPGTEMP0"+idx;
      while (tempts.contains(autoUpgTSName)) {
        autoUpgTSName = "AUPGTEMP0"+(++idx);
      }
    }
    return autoUpgTSName;
  }
}
