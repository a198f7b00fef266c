package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Process exit codes, returned by getVal().
 */
public enum ExitCode {
    ALL_IS_FINE(0),
    FINISHED_WITH_EXCEPTIONS(1);

    private final int val;

    ExitCode(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
