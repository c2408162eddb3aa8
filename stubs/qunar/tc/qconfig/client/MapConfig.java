package qunar.tc.qconfig.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import com.google.common.collect.Maps;

/**
 * Stand-in for the config-center client: a config file is a properties file on the classpath,
 * whatever its group.
 */
public class MapConfig {
    private final Map<String, String> map;

    private MapConfig(Map<String, String> map) {
        this.map = map;
    }

    /**
     * Throws when the classpath has no such file.
     */
    public static MapConfig get(String group, String fileName, Feature feature) {
        Properties properties = new Properties();
        try (InputStream in = MapConfig.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in == null) {
                throw new IllegalStateException("no config " + group + "/" + fileName);
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + fileName, e);
        }
        return new MapConfig(Maps.fromProperties(properties));
    }

    public Map<String, String> asMap() {
        return map;
    }
}
