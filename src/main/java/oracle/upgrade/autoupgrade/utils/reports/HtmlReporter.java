/*
 * Writes an HTML dashboard of the current jobs to one target file. updateReport loads the
 * dashboard template on each call, fills its {{tag}} placeholders from a map, with the content tag
 * built by genTable from AutoUpgMain.jobsTable, and writes the merged page over the target file.
 * Write and close failures are logged as warnings and never thrown to the caller.
 */
package oracle.upgrade.autoupgrade.utils.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * It's a simple html reporter, which supports only tags replacements
 * The {{tag}} will be replaced by introducing new map (e.g <content, GENERATED_TABLE>)
 * In case value is removed or not specified, the corresponding tag will be left intact
 *
 *
 */
public class HtmlReporter {
    private final Language lang = Language.getInstance();
    /**
     * Fixed at construction; every update rewrites this same file.
     */
    private final File report;
    private final UpgLogger logger;
    
    public HtmlReporter(String targetFile, UpgLogger logger) {
        report = new File(targetFile);
        this.logger = logger;
    }
    
    public void updateReport() {
        
       // Read anew on every call, so template changes show up in the next report.
       final String layout =  new ResourceFinder("autoupgrade/templates/dashboard.html").getResourceAsText();
        HashMap<String, String> map = new HashMap<>();
        map.put("title", "Autoupgrade Tool");
        // Date.toString uses the JVM's default time zone.
        map.put("date", new Date().toString());
        map.put("h1Title", "Current Upgrade Status");
        map.put("OS", System.getProperty("os.name"));
        map.put("menu", "Menu");
        // The table is built at this moment, so the report shows jobsTable as of this call.
        map.put("content", genTable());
        final String result = mergeTags(layout, map);
        sendToFile(report.getAbsolutePath(), result);
    }
    
    /**
     * Each {{tag}} is replaced with String.replace, so the text is literal and not a pattern;
     * placeholders without a map entry stay as they are. HashMap order is unspecified, so a value
     * that itself holds a {{tag}} may or may not be replaced.
     */
    private String mergeTags(String source, HashMap <String, String> map) {
        for (String tag : map.keySet()) {
            source = source.replace("{{" + tag + "}}", map.get(tag));
        }

        return source;
    }

    /**
     * FileWriter replaces any existing content of target instead of appending.
     */
    private void sendToFile(String target, String content) {
        BufferedWriter bw = null;
        FileWriter         fw = null;

        try {
            fw = new FileWriter(target);
            bw = new BufferedWriter(fw);
            bw.write(content);

        } catch (IOException e) {
            logger.warn(lang.entxt("HTML_REP_WRITE", target), e);
        } finally {
            try {
                // Closing the BufferedWriter flushes the content and also closes fw; the second
                // close then has no effect.
                if (bw != null) {
                    bw.close();
                }
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException ex) {
                logger.warn(lang.entxt("IOEXCEP_CLOSE_RESORC", target),
                            ex, lang.txt("IOEXCEP_CLOSE_RESORC", target));
            }
        }

    }
    
    /**
     * Builds a header row and one body row per job, keyed by the job id in jobsTable.
     */
    private String genTable() {
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("<table class=\"GeneratedTable\">");
        sb.append("<thead>");
        sb.append("<tr>");
        sb.append("<th>").append("jobId").append("</th>");
        sb.append("<th>").append("DbName").append("</th>");
        sb.append("<th>").append("Stage").append("</th>");
        sb.append("<th>").append("Operation").append("</th>");
        sb.append("<th>").append("Status").append("</th>");
        sb.append("<th>").append("Details").append("</th>");
        sb.append("</tr>");
        sb.append("</thead>");
        sb.append("<tbody>");

        for (int jobId : AutoUpgMain.jobsTable.keySet()) {
            Job job = AutoUpgMain.jobsTable.get(jobId);
            String details = job.getErrorDetails();
            // Error details take precedence; general details are shown only when the error text is
            // null or empty.
            if (details == null || details.equals("")) {
                details = job.getDetails();
            }
            
            sb.append("<tr>");
            sb.append("<td>").append(jobId).append("</td>");
            sb.append("<td>").append(job.getDbname()).append("</td>");
            sb.append("<td>").append(job.getStageName()).append("</td>");
            sb.append("<td>").append(job.getOperationName()).append("</td>");
            sb.append("<td>").append(job.getStatusName()).append("</td>");
            // Wrapped in pre so the details keep their spaces and line breaks.
            sb.append("<td>").append("<pre>").append(details).append("</pre>").append("</td>");
            sb.append("</tr>");
            
        }
        
        sb.append("</tbody></table>");

        return sb.toString();
    }
}
