package qunar;

import java.util.Map;

/**
 * Stand-in for the application-info client: this application's entry in the app center, as
 * qunar-app.properties gives it (name, token, and server.app, the app this server is registered to).
 */
public class AppConfig {
    private final Map<String, String> properties;

    public AppConfig(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getName() {
        return properties.get("name");
    }

    public Server getServer() {
        return new Server();
    }

    public class Server {
        public String getToken() {
            return properties.get("token");
        }

        public String getApp() {
            return properties.get("server.app");
        }
    }
}
