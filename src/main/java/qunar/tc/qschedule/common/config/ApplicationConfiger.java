/*
 * The property is read at every call, so a change counts at once; the value is returned untrimmed.
 */
package qunar.tc.qschedule.common.config;

/**
 * Settings of this application instance.
 */
public class ApplicationConfiger {
    /**
     * This instance's myid, from the system property qschedule.myid; null when it is unset.
     */
    public String getMyid() {
        return System.getProperty("qschedule.myid");
    }
}
