package resources;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Configuração lida de drivers.properties, ao lado desta classe: o nome de cada driver de token
 * (token.windows.*, token.linux.*, token.mac.*) e o caminho da sua biblioteca PKCS#11.
 */
public class Configuration {

    private static final String ARQUIVO_DRIVERS = "drivers.properties";

    private static Configuration instance = null;

    private Map<String, String> drivers = new HashMap<String, String>();

    private Configuration() {
        Properties prop = ResourcesUtil.getResourceProperties(ARQUIVO_DRIVERS);
        for (String nome : prop.stringPropertyNames()) {
            drivers.put(nome, prop.getProperty(nome));
        }
    }

    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    public Map<String, String> getDrivers() {
        return drivers;
    }
}
