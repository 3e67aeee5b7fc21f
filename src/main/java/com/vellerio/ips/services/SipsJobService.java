/*
 * Lets the framework job scheduler run queued jobs by handing it the same JobManager that the rest
 * of the application queues jobs on.
 */
package com.vellerio.ips.services;

import android.support.annotation.NonNull;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;
import com.vellerio.ips.VellerioIPSApplication;

public class SipsJobService extends FrameworkJobSchedulerService {
    @NonNull
    @Override
    protected JobManager getJobManager() {
        return VellerioIPSApplication.getInstance().getJobManager();
    }
}
