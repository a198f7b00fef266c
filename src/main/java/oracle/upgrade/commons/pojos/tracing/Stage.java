/*
 * Enumerates the upgrade stages in sequence, each carrying a fixed integer from 0 to 11 that
 * equals its declaration position.
 */
package oracle.upgrade.commons.pojos.tracing;

public enum Stage {
    SETUP(0),
    PREUPGRADE(1),
    PRECHECKS(2),
    GRP(3),
    PREFIXUPS(4),
    DRAIN(5),
    DBUPGRADE(6),
    POSTCHECKS(7),
    POSTFIXUPS(8),
    POSTUPGRADE(9),
    NONCDBTOPDB(10), 
    GRPRESTORE(11);

    private int val;

    Stage(int val){
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
