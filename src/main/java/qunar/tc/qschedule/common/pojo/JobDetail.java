/*
 * Serializable bean passed to JobRegistryService.register: a job name and the app code that claims
 * it. Both fields stay null until their setters are called.
 */
package qunar.tc.qschedule.common.pojo;

import java.io.Serializable;

public class JobDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String appCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }
}
