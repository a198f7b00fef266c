/*
 * Finds SYS.USER$ entries whose names are reserved by a release newer than the database but not
 * newer than the target release, and reports them as an error. reservedUserRolesList builds the
 * quoted name list that both methods put into an IN clause. checkCode lists the matches with the
 * database version, and fixUpCode, when run, drops them in one batch. An empty list short-circuits
 * both methods to SUCCESS or a no-op fix.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
This check is used to verify if there are users in the database that are
reserved for Oracle during the Upgrade.

This checks whether there are users with name that it's reserved in later
versions than the one being upgraded from.
*/
@CheckInfo(contact = "jdoe", fixable = true, lastModified = "10/10/18")
public class oracle_reserved_users extends Check {
    public oracle_reserved_users(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible  = true;
        this.fixable        = false;
        this.minIncVersion  = "NONE";
        this.maxExcVersion  = "NONE";
        this.stage          = Stage.PRECHECKS;
        this.severity       = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        StringBuilder sb = reservedUserRolesList();
        if (sb.length() == 0) {
            return Action.newJavaResult("SUCCESS");
        }

        String listUsers = sb.toString();
        // The list arrives already quoted, e.g. 'A','B', so it drops straight into the IN clause.
        String query = "SELECT NAME from SYS.USER$ WHERE name in (" + listUsers + ");";
        List<String> reservedUsersRoles = sql.quickSQL(conName, query);
        String aux = "SUCCESS";
        if ( reservedUsersRoles.size() > 0 ) {
            aux = "";
            for ( String rur : reservedUsersRoles ) {
                aux += "[" + rur + "] ";
            }
            aux += "#" + engine.val("DB_VERSION_4_DOTS");
        }

        return Action.newJavaResult(aux);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        StringBuilder sb = null;
        StringBuilder userAndRoles = null;
        String dropCode = null;

        if (run) {
            sb = reservedUserRolesList();
            if (sb.length() == 0) {
                return Action.newJavaFix();
            }

            String listUsers = sb.toString();
            // Rows with type# 1 become DROP USER ... CASCADE statements, and rows with type# 0
            // become DROP ROLE statements.
            String rollQuery = "SELECT NAME from SYS.USER$ WHERE name in (" + listUsers + ") AND type#=1;";
            userAndRoles = new StringBuilder();
            // Because this line is appended first, the batch in a CDB is never empty and runs even
            // when nothing matches.
            if ( uc.isCdb() ) {
                userAndRoles.append("alter session set \"_oracle_script\"=true;" + Constants.NEW_LINE);
            }

            List<String> reservedUsers = sql.quickSQL(conName, rollQuery);
            if ( reservedUsers.size() > 0 ) {
                for ( String user : reservedUsers ) {
                    userAndRoles.append("DROP USER " + user + " CASCADE;" + Constants.NEW_LINE);
                }
            }

            String userQuery = "SELECT NAME from SYS.USER$ WHERE name in (" + listUsers + ") AND type#=0;";
            List<String> reservedRoles = sql.quickSQL(conName, userQuery);
            if ( reservedRoles.size() > 0 ) {
                for ( String role : reservedRoles ) {
                    userAndRoles.append("DROP ROLE " + role + ";" + Constants.NEW_LINE);
                }
            }

            // All statements go out in a single quickSQL call, separated by newlines; only one
            // trailing character is removed.
            if (userAndRoles.length() != 0) {
                // remove trailing new line char
                userAndRoles.deleteCharAt(userAndRoles.length() - 1);
                sql.quickSQL(conName, userAndRoles.toString());
            }
        }

        return Action.newJavaFix();
    }

    private StringBuilder reservedUserRolesList() throws SQLException {
        StringBuilder sb = new StringBuilder();

        for ( String name : engine.getUsersRoles() ) {
            String first_version_reserved = engine.getUserOrRoleVersion(name);
            String dbver = engine.val("DB_VERSION_4_DOTS");
            String highver = engine.val("C_ORACLE_HIGH_VERSION_4_DOTS");
            if (
                Utilities.cmpVersions(dbver, first_version_reserved) == -1 &&
                Utilities.cmpVersions(highver, first_version_reserved) >= 0
            ) {
                sb.append("'");
                sb.append(name);
                sb.append("',");
            }
        }

        if ( sb.length() != 0 ) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb;
    }
}
