/*
 * Records delivered push messages off the caller's thread and sends a report first when enough
 * messages are pending or the last report is old. Each save runs as a task on a small pool. The
 * task checks the report threshold and then stores the message through MsgStateReporter, which is
 * backed by a "message_record" keeper.
 */
package com.talderex.artery.reporter;

import android.content.Context;

import com.talderex.artery.model.PushMessage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReportMan {

    private MsgStateReporter reporter;

    public static final int REPORT_MESSAGE_COUNT = 200;
    public static final long REPORT_MESSAGE_INTERVAL = 24 * 3600 * 1000;

    ThreadPoolExecutor mThreadPool;

    private ReportMan() {
    }

    public static ReportMan get(Context context) {
        ReportMan man = new ReportMan();
        MessageDataKeeper messageKeeper = new MessageDataKeeper(context, "message_record");
        man.reporter = new MsgStateReporter(context, messageKeeper);
        // Allows one core thread, up to four threads and three queued tasks. With four threads
        // busy and three tasks waiting, an eighth save runs on the calling thread instead of being
        // rejected.
        man.mThreadPool = new ThreadPoolExecutor(1, 4, 2, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.CallerRunsPolicy());
        return man;
    }

    public void saveMessage(final PushMessage msg) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The threshold is checked against the pending count as it stands before this
                // message is added.
                if (needReport()) {
                    reporter.report();
                }
                reporter.saveMessage(msg);
            }
        });
    }

    private boolean needReport() {
        boolean result = false;

        int unReportCount = reporter.getUnreportCount();
        long lastReportTime = reporter.getLastReportTime();
        long now = System.currentTimeMillis();
        // Because && binds tighter than ||, this means more than 200 pending, or more than 24
        // hours since the last report with at least one pending. For example, 5 pending after 25
        // hours triggers a report, while 0 pending never does.
        if (unReportCount > REPORT_MESSAGE_COUNT || (now - lastReportTime) > REPORT_MESSAGE_INTERVAL
                && unReportCount > 0) {
            result = true;
        }

        return result;
    }
}
