package oracle.upgrade.commons.lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Message lookup by key, loaded from properties files named resource + "_" + language +
 * ".properties".
 */
public class Language implements Serializable {

    private static final long serialVersionUID = 358849365485784974L;

    private static Language instance = null;

    private final Map<String, String> nativeDictionary;
    private final Map<String, String> englishDictionary;

    private final List<String> resourceFiles;
    private String lang;
    private final List<String> supportedLanguages;

    private Language(String lang) {

        this.nativeDictionary = new HashMap<>();
        this.englishDictionary = new HashMap<>();
        this.resourceFiles = new ArrayList<>();
        this.supportedLanguages = Arrays.asList("en", "es");
        this.lang = lang;
    }

    /**
     * Must use this singleton instance, with the default language
     * defined by the System property user.language.
     * @return Language instance
     */
    public static Language getInstance() {
        
        // One lazily created instance; its language is fixed from user.language at the first call.
        if (instance != null) {
            return instance;
        }
        
        instance = new Language(System.getProperty("user.language"));
        return instance;
    }

    /**
     * Returns the Language instance populated with the default
     * common, autoupgrade and error resources.
     * @return Language instance pre populated
     */
    public static Language getInstanceWithDefaultResources() {

        // Resources accumulate on the single instance, so a second call loads every file again and
        // populate throws on the repeated keys.
        return Language.getInstance()
                .addResource("/resources/common/lang/text")
                .addResource("/resources/autoupgrade/lang/text")
                .addResource("/resources/common/error_mgtm/errors")
                .populate();
    }

    /**
     * Adds a resource, not throwing exceptions here.
     * It lazy loads the resources when the populate method is executed.
     * 
     * @param resource
     * @return Language instance, for chaining
     */
    public Language addResource(String resource) {

        this.resourceFiles.add(resource);
        return this;
    }

    /**
     * It reads and load all the resources to memory.
     * @return Language instance
     */
    public Language populate() {

        // A null or "C" language (any case) falls back to English, as does any language not in the
        // list; that list check is case-sensitive.
        if (lang != null && !lang.toLowerCase().equals("c")) {
            if (!this.supportedLanguages.contains(lang)) {
                System.err.printf("Unsupported language [%s], defaulting to English\n", lang);
                lang = "en";
            }
        } else {
            System.err.printf("Language [%s] cannot be determined, defaulting to English\n", lang);
            lang = "en";
        }

        // At least one resource must be added before populating.
        if (this.resourceFiles.size() == 0) {
            System.err.println("No dictionary file loaded!");
            throw new IllegalStateException("No dictionary file loaded!");
        }

        // The first failing file, including one that cannot be found, is printed and stops loading
        // of the rest; the instance is still returned.
        try {
            for (String resource : resourceFiles) {
                String path = resource + "_" + lang + ".properties";
                try (InputStream is = getClass().getResourceAsStream(path)) {
                    populateGlobalDictionary(new PropertyResourceBundle(new InputStreamReader(is, StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Loads a ResourceBundle into memory, putting each message into both dictionaries.
     * The structure of the Map is [messageId, message]
     *
     * @param source
     */
    private void populateGlobalDictionary(ResourceBundle source) {

        Enumeration<String> keys = source.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            // Both maps get the same text, so entxt returns the loaded language's text, not
            // English. A key defined in two files throws.
            String oldVal1 = nativeDictionary.put(key, source.getString(key));
            String oldVal2 = englishDictionary.put(key, source.getString(key));
            if (oldVal1 != null || oldVal2 != null) {
                System.out.println("Overlapping Resource File (" + key + "). Exiting...");
                throw new IllegalStateException("Overlapping Resource File (" + key + "). Exiting...");
            }
        }
    }

    /**
     * Returns the message of the given key in the current language,
     * falling back to the English dictionary.
     * Example: txt("my.key")
     *
     * @param StringKey key of the message to present
     * @return the message. If no message has been found, the input param is returned
     */
    public String txt(String StringKey) {

        if (this.nativeDictionary.containsKey(StringKey)) {
            return this.nativeDictionary.get(StringKey);
        } else {
            return entxt(StringKey);
        }
    }

    public String txt(String StringKey, Object... values) {

        if (this.nativeDictionary.containsKey(StringKey)) {
            // Formatting only applies when values are given, so a message read without arguments
            // keeps its braces and doubled quotes, e.g. "it''s" stays as is.
            if (values.length > 0) {
                return MessageFormat.format(this.nativeDictionary.get(StringKey), values);
            } else {
                return this.nativeDictionary.get(StringKey);
            }
        } else {
            return entxt(StringKey, values);
        }
    }

    public String entxt(String StringKey) {

        if (this.englishDictionary.containsKey(StringKey)) {
            return this.englishDictionary.get(StringKey);
        } else {
            // An unknown key is returned as the message itself.
            return StringKey;
        }
    }

    public String entxt(String StringKey, Object... values) {

        if (this.englishDictionary.containsKey(StringKey)) {
            if (values.length > 0) {
                return MessageFormat.format(this.englishDictionary.get(StringKey), values);
            } else {
                return this.englishDictionary.get(StringKey);
            }
        } else {
            return StringKey;
        }
    }
}
