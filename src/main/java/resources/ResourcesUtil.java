/*
 * Loads classpath resources through ResourcesUtil's own Class. Names without a leading "/" resolve
 * inside the resources package, and names with one resolve from the classpath root.
 */
package resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourcesUtil {

    private ResourcesUtil() {

    }

    public static URL getResource(String resourceName) {
        return ResourcesUtil.class.getResource(resourceName);
    }

    public static InputStream getResourceAsFileInputStream(String resourceName) throws URISyntaxException {
        return ResourcesUtil.class.getResourceAsStream(resourceName);
    }

    /**
     * Returns null after logging at SEVERE when loading fails with IOException. A missing resource
     * yields a null stream, and prop.load then throws NullPointerException, which this catch does
     * not handle.
     */
    public static Properties getResourceProperties(String resourceName) {

        try (InputStream in = getResourceAsFileInputStream(resourceName)) {
            Properties prop = new Properties();

            // load a properties file from class path, inside static method; the stream is closed
            // on every path
            prop.load(in);

            return prop;
        } catch (IOException | URISyntaxException ex) {
            Logger.getLogger(ResourcesUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

}
