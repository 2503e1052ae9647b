/*
 * Runs as a started service that reports viewing statistics for one channel every five minutes.
 * Each start command cancels the polling and executor left by the previous start. Given channelId
 * and channelSession extras, it then schedules a StatisticsTask that sends a
 * ChannelStatisticRequest, whose reply reaches onStatisticReceived and is only logged. Without an
 * intent, or with either extra missing, the service stops itself for that start id.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ChannelStatisticRequest;

/**
 * Simple statistic collector
 */
public class AccountingService extends Service implements ChannelStatisticRequest.Listener {

    /**
     * Handle of the running periodic task, cancelled on every new start and in onDestroy.
     */
    private ScheduledFuture<?> pollingFuture;
    /**
     * -100 marks that no start has been handled yet, so the first call skips stopSelfResult.
     */
    private int startId = -100;
    private ScheduledExecutorService executor;

    @Override
    public void onStatisticReceived(String response) {
        SentryLogger.debugCapture("AccountingService", "Statistic collector report: " + response);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        if (pollingFuture != null) pollingFuture.cancel(true);
        if (executor != null) executor.shutdown();
        SentryLogger.debugCapture("AccountingService", "Destroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SentryLogger.debugCapture("AccountingService", "start");

        // cancel(true) also interrupts a run in progress, and shutdown lets the old executor
        // thread end once it has no queued work.
        if (pollingFuture != null) pollingFuture.cancel(true);
        if (executor != null) executor.shutdown();
        if (this.startId != -100) {
            if (stopSelfResult(this.startId)) {
                SentryLogger.debugCapture("AccountingService", "service stopped");
            }
        }
        this.startId = startId;

        // get channelId, restart pollingFuture
        if (intent != null) {
            int channelId = intent.getIntExtra("channelId", -1);
            int channelSession = intent.getIntExtra("channelSession", -1);
            if (channelId != -1 && channelSession != -1) {
                // A new executor is created on every valid start; the one of an earlier start was
                // shut down above.
                executor = Executors.newSingleThreadScheduledExecutor();
                final StatisticsTask statisticsTask = new StatisticsTask(channelId, channelSession);
                // With an initial delay of 0, the first report goes out at once, then again every
                // 5 minutes measured from the start of each run.
                pollingFuture = executor.scheduleAtFixedRate(statisticsTask, 0, 5, TimeUnit.MINUTES);
            } else {
                stopSelf(startId);
            }
        } else {
            // START_STICKY lets the system recreate the service with a null intent after its
            // process is killed. Such a restart carries no channel and stops itself here.
            stopSelf(startId);
        }
        return START_STICKY;
    }

    class StatisticsTask implements Runnable {
        private final int channelId;
        private final int channelSession;

        StatisticsTask(int channelId, int channelSession) {
            this.channelId = channelId;
            this.channelSession = channelSession;
        }

        @Override
        public void run() {
            // Requires the application object to be an ImpulsAppContext; the cast throws
            // otherwise.
            final Context context = getApplicationContext();
            ((ImpulsAppContext) context).getAppVariables();

            final String channelStatsUrl = AppVariables.getStatisticCollectorUrl();
            final ChannelStatisticRequest channelStatisticRequest = new ChannelStatisticRequest(context, channelId, channelSession);
            channelStatisticRequest.setListener(AccountingService.this);
            // Catching here keeps an exception from leaving run, which would cancel all later runs
            // scheduled by scheduleAtFixedRate.
            try {
                final ExecutorService executor = AppVariables.getAppExecutor();
                channelStatisticRequest.executeOnExecutor(executor, channelStatsUrl, "GET");
            } catch (Exception e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR);
            }
            // Logged after every run, including one whose request failed to start.
            SentryLogger.debugCapture("AccountingService", "Statistics transmitted: " + channelId);
        }
    }
}
