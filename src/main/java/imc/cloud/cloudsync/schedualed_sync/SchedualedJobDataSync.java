/*
 * Schedules and cancels a daily JobScheduler job that runs TestJobService, only on API level 23
 * and above; on older versions both methods just log. Both methods use job id 0, so cancelling
 * removes the job that scheduleJob created, and scheduling again replaces it.
 */
package imc.cloud.cloudsync.schedualed_sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * <p>Scheduled data sync using job scheduler</p>
 */

public class SchedualedJobDataSync
{
    public static void scheduleJob(Context ctx)
    {
        Log.i("medic_debug_data_sync","-------------- SchedualedJobDataSync scheduleJob");

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            Log.i("medic_debug_data_sync","-------------- Schedualing...");

            ComponentName serviceName = new ComponentName(ctx, TestJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Runs at most once per day, and only when some network is available
            // (NETWORK_TYPE_ANY).
            builder.setPeriodic(TimeUnit.DAYS.toMillis(1));
            // A failed run is retried after 1000 ms, with the delay growing exponentially on each
            // further failure.
            builder.setBackoffCriteria(1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            JobScheduler jobScheduler = ctx.getSystemService(JobScheduler.class);

            jobScheduler.schedule(builder.build());
        }
    }
    public static void unscheduleJob(Context ctx)
    {
        Log.i("medic_debug_data_sync","-------------- SchedualedJobDataSync unscheduleJob");

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            Log.i("medic_debug_data_sync","-------------- UnSchedualing...");
            JobScheduler jobScheduler = ctx.getSystemService(JobScheduler.class);
            jobScheduler.cancel(0);
        }
    }
}
