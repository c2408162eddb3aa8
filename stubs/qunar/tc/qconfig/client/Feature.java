package qunar.tc.qconfig.client;

/**
 * Stand-in for the config-center client: how a config file is loaded; only the default exists.
 */
public class Feature {
    public static final Feature DEFAULT = new Feature();
}
