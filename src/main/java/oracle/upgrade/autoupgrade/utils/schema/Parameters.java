package oracle.upgrade.autoupgrade.utils.schema;

/**
 * Names of the files kept under the config files folder, returned by val(). CHECKLIST is the job
 * context key of the checklist file instead.
 * <p>
 * At the end of a run every file of that folder whose name does not contain JOBS_INDEX is deleted,
 * so no other name (nor the redundancy files "&lt;i&gt;_" + JOBS_TABLE) may contain it.
 */
public enum Parameters {
    JOBS_TABLE("jobs_table.dat"),
    JOBS_INDEX("jobid.ser"),
    SETTINGS("settings.ser"),
    DB_STATE("db_state"),
    DEFAULT_INTERNAL_CONFIG("internal_settings.cfg"),
    CHECKLIST("checklist");

    private final String val;

    Parameters(String val) {
        this.val = val;
    }

    public String val() {
        return this.val;
    }
}
