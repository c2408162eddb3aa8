package qunar.tc.qschedule.common.api;

import qunar.tc.qschedule.common.pojo.JobDetail;
import qunar.tc.qschedule.common.pojo.exceptions.DuplicateJobException;

/**
 * Remote service of the scheduling server that records which application owns a job name.
 */
public interface JobRegistryService {
    /**
     * Throws DuplicateJobException when the name is already registered by another application.
     */
    void register(JobDetail jobDetail) throws DuplicateJobException;
}
