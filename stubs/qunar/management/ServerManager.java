package qunar.management;

import qunar.AppConfig;
import qunar.tc.qconfig.client.Feature;
import qunar.tc.qconfig.client.MapConfig;

/**
 * Stand-in for the application-info client: reads qunar-app.properties from the classpath, through
 * the config-center stand-in.
 */
public class ServerManager {
    /**
     * Throws when the classpath has no qunar-app.properties.
     */
    public static ServerManager getInstance() {
        ServerManager serverManager = new ServerManager();
        serverManager.getAppConfig();
        return serverManager;
    }

    /**
     * Read anew at each call, so the file as it is now counts.
     */
    public AppConfig getAppConfig() {
        return new AppConfig(MapConfig.get("app", "qunar-app.properties", Feature.DEFAULT).asMap());
    }
}
