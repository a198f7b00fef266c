package oracle.upgrade.autoupgrade.utils.ux;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.pojos.cfgPath;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;

/**
 * Class that is responsible for creating config file sample by request
 */
public final class ConfigFileMaker {

    private final Language lang = Language.getInstance();
    private final String target;
    private final String targetDirectory;
    private final Map<String, String> buildInfo;

    /**
     * Output always goes to the process working directory (user.dir).
     */
    private ConfigFileMaker(String target, Map<String, String> buildInfo) {
        this.target = target;
        this.targetDirectory = System.getProperty("user.dir");
        this.buildInfo = buildInfo;
    }

    /**
     * @param target    this parameter is responsible for file flavour.
     *                  If value is 'config' - user config sample file (upgrade.cfg) will be created
     *                  otherwise internal option sample file content will be dumped to target
     * @param buildInfo build related information as map of keys and values
     * @return full path to new file
     */
    public static String createConfigFile(String target, Map<String, String> buildInfo) {
        ConfigFileMaker configFileMaker = new ConfigFileMaker(target, buildInfo);
        return configFileMaker.create();
    }

    /**
     * method that based on class set up parameters call appropriate file making function
     *
     * @return full path to new file
     */
    private String create() {
        String newFilesPath;
        // Only the exact, case-sensitive value "config" selects the user sample; any other value
        // writes the internal settings sample.
        if (target.equals("config")) {
            newFilesPath = assembleConfigFile();
        } else {
            newFilesPath = createInternalSettingsFile();
        }
        return newFilesPath;
    }

    /**
     * Just file dumping routine
     *
     * @return full path to new file
     */
    private String createInternalSettingsFile() {
        final String sampleAutoupg = "sample_autoupg.cfg";
        final String destPath = targetDirectory + File.separator + sampleAutoupg;
        ResourceFinder resourceFinder = new ResourceFinder(cfgPath.INTERNAL_SETTING.val());
        File configFile = new File(destPath);
        try {
            // Files.write with no options creates the file or truncates an existing one, so an
            // earlier sample in the working directory is overwritten.
            Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
        } catch (IOException e) {
            // A write failure is reported on stderr and raised as BootStopRequest instead of
            // returning a path.
            System.err.println(lang.txt("OP_FILE_ERROR", sampleAutoupg, targetDirectory));
            throw new BootStopRequest();
        }
        return destPath;
    }

    /**
     * routine for substitution template tags into actual values
     *
     * @return full path to new file
     */
    private String assembleConfigFile() {
        final String sampleConfig = "sample_config.cfg";
        final String destPath = targetDirectory + File.separator + sampleConfig;
        ResourceFinder resourceFinder = new ResourceFinder(cfgPath.SAMPLE_USER_CONFIG.val());
        Map<String, String> replaceTags = new HashMap<>();

        // Custom variables
        final String autoupgLogDir = targetDirectory + File.separator + "upg_logs";
        replaceTags.put("autoupg_log_dir", Matcher.quoteReplacement(autoupgLogDir));
        // Built from the log directory path, not through the template, so it is a plain path
        // such as <cwd>/upg_logs/employee.
        replaceTags.put("upg1_log_dir", Matcher.quoteReplacement(autoupgLogDir + File.separator + "employee"));
        // getLocalhostName resolves the host again on each call.
        replaceTags.put("upg1_upgrade_node", getLocalhostName());
        replaceTags.put("upg2_upgrade_node", getLocalhostName());
        replaceTags.put("build_version", this.buildInfo.get("build.version"));
        replaceTags.put("build_date", this.buildInfo.get("build.date"));
        // One hour ahead of now, formatted dd/MM/yyyy HH:mm:ss with a 24-hour clock.
        replaceTags.put("upg2_start_time", LocalDateTime.now().plusHours(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));

        if (Constants.IS_WINDOWS) {
            // Values are used as replaceAll replacement strings, where a backslash escapes the
            // next character. The Java literal holds doubled backslashes so the written file shows
            // single ones, e.g. C:\app\Administrator\...
            replaceTags.put("upg1_source_home", "C:\\\\app\\\\Administrator\\\\product\\\\11.2.0\\\\dbhome_1");
            replaceTags.put("upg1_target_home", "C:\\\\app\\\\Administrator\\\\product\\\\19.1.0\\\\dbhome_1");
        } else {
            replaceTags.put("upg1_source_home", "/u01/app/oracle/product/11.2.0/dbhome_1");
            replaceTags.put("upg1_target_home", "/u01/app/oracle/product/19.1.0/dbhome_1");
        }

        // Create destination file
        try {
            Files.write(Paths.get(destPath), processContent(resourceFinder.getResourceAsText(), replaceTags));
        } catch (IOException e) {
            System.err.println(lang.txt("OP_FILE_ERROR", sampleConfig, targetDirectory));
            throw new BootStopRequest();
        }
        return destPath;
    }

    /**
     * Falls back to "localhost" when the local host name cannot be resolved.
     */
    private String getLocalhostName() {
        String defaultHostname = "localhost";
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return defaultHostname;
        }
    }

    /**
     * Very simple template processor
     *
     * @param rawContent  file contain as string
     * @param replaceTags map of templates that must be replaced in file contain with their actual values
     * @return updated file's contain as byte array
     */
    private byte[] processContent(String rawContent, Map<String, String> replaceTags) {
        for (Map.Entry<String, String> e : replaceTags.entrySet()) {
            // The key is a regex with the opening brace escaped, so a template tag such as
            // {build_version} is matched literally and every occurrence is replaced.
            final String key = "\\{" + e.getKey() + "}";
            final String val = e.getValue();
            rawContent = rawContent.replaceAll(key, val);
        }
        // HashMap order is unspecified, so a replacement value must not itself contain a tag meant
        // for another entry. A '$' in a value would be read as a group reference.
        return rawContent.getBytes(Charset.forName("UTF-8"));
    }
}
