package oracle.upgrade.commons.io;

/**
 * Change a fixup makes to a parameter in a pfile.
 */
public enum PFileOperation {
    /** Adds the parameter. */
    ADD,
    /** Removes the parameter. */
    DELETE,
    /** Sets the value, adding the parameter when it is missing. */
    UPDATE_OR_ADD,
    /** Sets the value only when it is greater than the current one. */
    UPDATE_IF_GREATER
}
