package oracle.upgrade.commons.pojos;

import java.util.ArrayList;
import java.util.List;

/**
 * A check message: text, optionally followed by a table whose first row is the header.
 */
public final class Result {

    private final String text;
    private final List<List<String>> table;

    public Result() {
        this("");
    }

    public Result(String text) {
        this(text, new ArrayList<>());
    }

    public Result(String text, List<List<String>> table) {
        this.text = text;
        this.table = table;
    }

    public String getText() {
        return text;
    }

    /**
     * Rows of the table, the header first; empty when the message has no table.
     */
    public List<List<String>> getTable() {
        return table;
    }
}
