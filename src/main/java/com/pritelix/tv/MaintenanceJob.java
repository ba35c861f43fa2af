package com.pritelix.tv;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * Periodic background maintenance: subscription sync, update check,
 * reminders, widget refresh and auto-connect. A separate one-shot job
 * only retries the tunnel.
 */
public class MaintenanceJob extends JobService {

    private static final String TAG = "Eclipse";
    private static final int JOB_ID = 42;
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms.
     */
    private static final long PERIOD_MS = 3 * 60 * 60 * 1000L;

    static void schedule(Context context) {
        try {
            JobScheduler scheduler =
                    context.getSystemService(JobScheduler.class);
            // Returning early keeps an existing job with the same period, so repeated calls don't
            // restart its interval. A job with a different period is cancelled and rescheduled.
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() != JOB_ID) continue;
                // Already scheduled at this period: nothing to do;
                // otherwise replace it.
                if (pending.getIntervalMillis() == PERIOD_MS) return;
                scheduler.cancel(JOB_ID);
            }
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, MaintenanceJob.class))
                    .setPeriodic(PERIOD_MS)
                    // Keep the job across reboots.
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
            Log.i(TAG, "maintenance job scheduled");
        } catch (Exception e) {
            Log.w(TAG, "maintenance job not scheduled", e);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Both the periodic job and the reconnect job run through this service; the job id tells
        // them apart.
        if (params.getJobId() == RECONNECT_JOB_ID) {
            // One-shot reconnect: only retry the tunnel.
            new Thread(() -> {
                try {
                    AutoConnect.tryStart(this);
                } catch (Exception e) {
                    Log.w(TAG, "reconnect job failed", e);
                }
                // false asks for no retry. Failures are only logged and wait for the next
                // schedule.
                jobFinished(params, false);
            }, "reconnect-job").start();
            return true;
        }
        new Thread(() -> {
            // All steps share one try, so an exception in any step skips the steps after it in
            // this run.
            try {
                SubscriptionSync.refreshIfDue(this);
                Updater.run(this, true);
                Notify.check(this);
                EclipseWidget.updateAll(this);
                AutoConnect.tryStart(this);
            } catch (Exception e) {
                Log.w(TAG, "maintenance job failed", e);
            }
            jobFinished(params, false);
        }, "maintenance-job").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Let the next run pick the work up; nothing here needs to be
        // resumed mid-flight.
        return false;
    }

    /**
     * Must differ from JOB_ID, or scheduling one job would replace the other.
     */
    private static final int RECONNECT_JOB_ID = 43;

    /** Schedule a one-shot reconnect after the minimum delay. */
    static void scheduleReconnect(Context context) {
        scheduleReconnect(context, 3_000L);
    }

    /** Schedule a one-shot reconnect no earlier than the given delay
     * (at least three seconds), with a 15-minute deadline. */
    static void scheduleReconnect(Context context, long minimumLatencyMs) {
        try {
            // Scheduling with the same id replaces a pending reconnect, so repeated calls leave a
            // single job.
            context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(RECONNECT_JOB_ID,
                    new ComponentName(context, MaintenanceJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(Math.max(3_000L, minimumLatencyMs))
                    .setOverrideDeadline(15 * 60_000L)
                    .build());
        } catch (Exception e) {
            Log.w(TAG, "reconnect job not scheduled", e);
        }
    }
}
