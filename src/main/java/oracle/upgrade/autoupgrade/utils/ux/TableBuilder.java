package oracle.upgrade.autoupgrade.utils.ux;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import oracle.upgrade.commons.context.Constants;

/**
 * Renders rows as a text table: one column per addColumn call, in call order, each cell filled by
 * the column getter and left-aligned. Null values show as empty cells.
 *
 * @param <T> type of a row
 */
public final class TableBuilder<T> {

    private final List<String> headers = new ArrayList<>();
    private final List<Function<T, ?>> getters = new ArrayList<>();

    public void addColumn(String header, Function<T, ?> getter) {
        headers.add(header);
        getters.add(getter);
    }

    /**
     * @return the table, lines separated by new lines, with no new line after the last one
     */
    public String createString(List<T> rows) {
        List<List<String>> cells = new ArrayList<>();
        int[] widths = new int[headers.size()];
        for (int i = 0; i < headers.size(); i++) {
            widths[i] = headers.get(i).length();
        }
        for (T row : rows) {
            List<String> line = new ArrayList<>();
            for (int i = 0; i < getters.size(); i++) {
                Object value = getters.get(i).apply(row);
                String text = value == null ? "" : value.toString();
                widths[i] = Math.max(widths[i], text.length());
                line.add(text);
            }
            cells.add(line);
        }

        StringBuilder border = new StringBuilder("+");
        for (int width : widths) {
            border.append("-".repeat(width)).append('+');
        }

        StringBuilder table = new StringBuilder(border).append(Constants.NEW_LINE);
        appendLine(table, headers, widths);
        table.append(border).append(Constants.NEW_LINE);
        for (List<String> line : cells) {
            appendLine(table, line, widths);
        }
        return table.append(border).toString();
    }

    private void appendLine(StringBuilder table, List<String> line, int[] widths) {
        table.append('|');
        for (int i = 0; i < widths.length; i++) {
            table.append(line.get(i)).append(" ".repeat(widths[i] - line.get(i).length())).append('|');
        }
        table.append(Constants.NEW_LINE);
    }
}
