/*
 * Reads a text file fully into memory once and answers key lookups against its lines. A lookup
 * takes the last line that starts with the key, keeps the text after its first '=', cuts any '#'
 * comment and trims the result; the two-argument form builds the key as prefix.name.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File parser.
 *
 */
public final class FileParser {

    private final List<String> lines;

    private FileParser(String fileName) throws IOException {

        // Files.lines reads the file as UTF-8 and try-with-resources closes it; an IOException
        // propagates to the caller of newInstance.
        try (Stream<String> stream = Files.lines(Paths.get(fileName))) {
            lines = stream.collect(Collectors.toList());
        }
    }

    public static FileParser newInstance(String fileName) throws IOException {

        return new FileParser(fileName);
    }

    public String getPropertyValue(final String prefix, final String proName) {

         String rawValue = null;

        // Matching is by line start and the last matching line wins: with prefix upg1 and name
        // sid, the line upg1.sid=orcl # main gives orcl. A matching line with no '=' gets index -1
        // and keeps the whole line.
        for (String line : this.lines) {
            if (line.startsWith(prefix + "." + proName)) {
                rawValue = line.
                        substring(line.indexOf("=") + 1);
            }
        }

        // null means no line began with the key.
        if (rawValue == null) {
            return null;
        }

        return cleanData(rawValue);
    }

    public String getPropertyValue(final String proName) {

        String rawValue = null;

        for (String line : this.lines) {
            if (line.startsWith(proName)) {
                rawValue = line.
                        substring(line.indexOf("=") + 1);
            }
        }

        if (rawValue == null) {
            return null;
        }

        return cleanData(rawValue);
    }

    private String cleanData(final String data) {

        if (data == null){
            return null;
        }

        // Everything from the first '#' onward is cut, so a value cannot itself contain '#'.
        if (!data.contains("#")) {
            return data.trim();
        }

        int dPosition = data.indexOf("#");
        return data.substring(0, dPosition).trim();
    }

    /**
     * Returns the stored list itself.
     */
    public List<String> getLines() {
        return this.lines;
    }
}
