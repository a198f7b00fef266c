/*
 * Maps each constant to a fixed directory-name string returned by val(); all are lowercase words
 * except JOB_DIRECTORY, whose string is the literal text <Number>.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum Directories {
    TEMP_DIR("temp"),
    JOB_DIRECTORY("<Number>"),
    STATUS_DIR("status"),
    PREUPGRADE_DIR("preupgrade"),
    PRECHECKS_DIR("prechecks"),
    GRP_DIR("grp"),
    PREFIXUPS_DIR("prefixups"),
    DRAIN_DIR("drain"),
    DBUPGRADE_DIR("dbupgrade"),
    POSTCHECKS_DIR("postchecks"),
    POSTFIXUPS_DIR("postfixups"),
    POSTUPGRADE_DIR("postupgrade"),
    NONCDB_TO_PDB_DIR("noncdbtopdb");

    private final String value;

    Directories(String value) {
        this.value = value;
    }

    public String val() {
        return value;
    }
}
