/*
 * Console "hist" command that prints the command history in ascending key order and marks the
 * entry whose key equals gIdx with brackets.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;

/**
 * Class responsible to command "hist"
 */
public final class Hist extends Cmd {
    private final Language lang = Language.getInstance();

    private final Map<Integer, String> history;
    private final int gIdx;

    public Hist(final Map<Integer, String> history, final int gIdx) {
        this.history = history;
        this.gIdx = gIdx;
    }

    @Override
    protected void execute() {
        // An empty history prints only a notice.
        if (this.history.size() == 0) {
            System.out.println(this.lang.entxt("C_EMPTY_HIST"));
            return;
        }

        // The keys are copied and sorted, so the output follows index order whatever order the map
        // iterates in.
        final List<Integer> list =  new ArrayList<>(this.history.keySet());
        Collections.sort(list);

        final StringBuilder message = new StringBuilder();
        for (int idx : list) {
            // With gIdx 2, that line reads "[2] -> cmd" while the others read " 1  -> cmd"; for
            // one-digit indices both prefixes are seven characters wide.
            if (idx == gIdx) {
                message.append("[").append(idx).append("] -> ").append(this.history.get(idx)).append(Constants.NEW_LINE);
                continue;
            }

            message.append(" ").append(idx).append("  -> ").append(this.history.get(idx)).append(Constants.NEW_LINE);
        }

        // Removing the last character trims the final line break before println adds its own; the
        // empty check above guarantees at least one line exists.
        System.out.println(message.deleteCharAt(message.length() - 1).toString());
    }
}
