/*
 * Looks up a named file under the "resources/" folder of the class path and hands it back either
 * as a raw stream or as its whole text, with the text path reading through the stream method.
 */
package oracle.upgrade.commons.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.upgrade.commons.context.Constants;

public class ResourceFinder {

    private String resourceName;
    private String resourceLocation;

    public ResourceFinder(String resourceName) {

        this.resourceName = resourceName;

        String resourcePath = "resources/";
        this.resourceLocation = resourcePath;
    }

    public InputStream getResourceAsStream() {

        InputStream resourceStream = null;

        String resourcePath = resourceLocation + resourceName;

        // The path is resolved from the class loader root, so a name such as "x.txt" becomes
        // "resources/x.txt"; a missing resource leaves the result null.
        if (getClass().getClassLoader().getResource(resourcePath) != null) {
            resourceStream = getClass().getClassLoader().getResourceAsStream(resourcePath);
        }

        return resourceStream;
    }
    
    public String getResourceAsText() {
        
        StringBuilder content = new StringBuilder();
        
        InputStream is = getResourceAsStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        String line;
        try {
            while ((line = br.readLine()) != null) {
                // Each line gets Constants.NEW_LINE appended, so the original line endings are
                // replaced and non-empty text always ends with that separator.
                content.append(line).append(Constants.NEW_LINE);
            }
            is.close();
        } catch (IOException ex) {
            // read errors are ignored, the text read so far is returned
        }
        return content.toString();
    }
}
