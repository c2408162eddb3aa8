/*
 * Registers a job name with a remote registry service after checking the application's name and
 * token from the server manager, and returns the name under which the job should be subscribed.
 * The constructor fails fast with a RuntimeException when the server manager cannot be obtained.
 * destroy releases the remote reference.
 */
package qunar.tc.qschedule.executor;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.google.common.base.Strings;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.AppConfig;
import qunar.management.ServerManager;
import qunar.tc.qmq.utils.ReferenceBuilder;
import qunar.tc.qschedule.common.api.JobRegistryService;
import qunar.tc.qschedule.common.config.ApplicationConfiger;
import qunar.tc.qschedule.common.pojo.JobDetail;
import qunar.tc.qschedule.common.pojo.exceptions.DuplicateJobException;

public class JobRegister {
    private static final Logger logger = LoggerFactory.getLogger(JobRegister.class);
    private final ReferenceConfig<JobRegistryService> jobRegistryService;
    private final ApplicationConfiger applicationConfiger;
    private final ServerManager serverManager;

    public JobRegister(ApplicationConfiger applicationConfiger, String registry) {
        try {
            serverManager = ServerManager.getInstance();
        } catch (Throwable e) {
            String message = "必须使用common 8.1.4及以上版本，并且在classpath下放置在应用中心申请的qunar-app.properties文件，参考: http://wiki.example/pages/viewpage.action?pageId=56225991";
            logger.error(message, e);
            throw new RuntimeException(message);
        }
        this.applicationConfiger = applicationConfiger;
        jobRegistryService = ReferenceBuilder.newRef(JobRegistryService.class)
                .withRegistryAddress(registry)
                .build();
    }

    public String registry(String jobName) {
        AppConfig appConfig = serverManager.getAppConfig();
        String token = appConfig.getServer().getToken();
        // Registration needs a non-empty token and an application name that matches the server's
        // application name; otherwise it throws before any remote call.
        if (Strings.isNullOrEmpty(token) || !appConfig.getName().equals(appConfig.getServer().getApp())) {
            String message = String.format("qunar-app.properties的name或token配置有误,token=%s,appName=%s,server_appName=%s", token, appConfig.getName(), appConfig.getServer().getApp());
            logger.error(message);
            throw new RuntimeException(message);
        }
        // With a non-empty myid the name gets a suffix: job "syncOrders" with myid " 2 " becomes
        // "syncOrders_2".
        if (!Strings.isNullOrEmpty(applicationConfiger.getMyid())) {
            jobName = jobName + "_" + StringUtils.trim(applicationConfiger.getMyid());
        }
        logger.info("注册的job name为: {}", jobName);
        try {
            JobDetail jobDetail = new JobDetail();
            jobDetail.setName(jobName);
            jobDetail.setAppCode(appConfig.getName());
            // A duplicate name aborts scheduling. Any other failure is only logged and the name is
            // still returned, so the job is subscribed anyway and must be added by hand.
            jobRegistryService.get().register(jobDetail);
        } catch (DuplicateJobException e) {
            throw new RuntimeException("重复的job name, job name必须是全局唯一的", e);
        } catch (Exception e) {
            logger.warn("Register job failed, add job manually", e);
        }
        return jobName;
    }

    public void destroy() {
        jobRegistryService.destroy();
    }
}
