package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Keys of the internal settings file, returned by val(). Every key must be present in the file.
 * The file is read by prefix, so no key may be the start of another one.
 */
public enum SysParameter {
    DB_UPGRADE_FATAL_ERRORS("db.upgrade_fatal_errors"),
    DB_UPGRADE_ABORT_TIMER("db.upgrade_abort_timer"),
    DB_UPGRADE_DURATION_TIMER("db.upgrade_duration_timer"),
    DB_UPGRADE_WAKEUP_TIMER("db.upgrade_wakeup_timer"),
    DB_POST_UPGRADE_ABORT_TIMER("db.post_upgrade_abort_timer"),
    DB_RESTORE_ABORT_TIMER("db.restore_abort_timer"),
    DB_GRP_ABORT_TIMER("db.grp_abort_timer"),
    DB_PRE_CHECK_ABORT_TIMER("db.pre_check_abort_timer"),
    HEARTBEAT_HEARTBEAT_SLEEP("heartbeat.heartbeat_sleep"),
    HEARTBEAT_HEARTBEAT_RETRIES("heartbeat.heartbeat_retries");

    private final String val;

    SysParameter(String val) {
        this.val = val;
    }

    public String val() {
        return this.val;
    }
}
