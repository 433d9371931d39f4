/*
 * Checks when ReportMan sends stored push-message states to the report endpoint: on the 201st
 * unreported message, or on a save made after the report interval has passed since the last
 * report. Each test points MsgStateReporter's static sReportUrl at a local HttpServer whose
 * ReportHandler collects every state it receives. The save helper uses a new ReportMan for each
 * save and drains its thread pool before the assertions run. The last report time lives in
 * PreferenceUtils, so a test can move it back to trigger a report.
 */
package com.talderex.artery.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.talderex.artery.model.PushMessage;
import com.talderex.artery.utils.PreferenceUtils;
import com.talderex.stub.push.ReportHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReportManTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Collects each reported state as a JsonObject, in arrival order; the assertions read its list
     * size and the "id" fields.
     */
    private final ReportHandler mReportHandler = new ReportHandler();
    private HttpServer mServer;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the OS choose a free port; the real port is read back below to build the
        // URL.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/artery/report", mReportHandler);
        mServer.start();
        // The report URL is a static field, so it is set before any save and cleared in stopServer
        // so that no later test posts to a stopped server.
        MsgStateReporter.sReportUrl = "http://127.0.0.1:" + mServer.getAddress().getPort()
                + "/artery/report";
    }

    @After
    public void stopServer() {
        MsgStateReporter.sReportUrl = null;
        mServer.stop(0);
    }

    @Test
    public void reportsOnceMoreThan200AreUnreported() throws Exception {
        // Saving straight into the "message_record" store fills it without going through
        // ReportMan, so nothing is reported for these 200.
        MessageDataKeeper keeper = new MessageDataKeeper(mApp, "message_record");
        for (int i = 0; i < 200; i++) {
            keeper.save(message("m" + i));
        }
        save(message("m200")); // 200 unreported: not yet
        assertEquals(0, mReportHandler.getReported().size());

        save(message("m201")); // 201 unreported: reported, then m201 kept

        // All 201 stored states (m0 through m201, less the one kept) reach the server in one
        // report, and the store is left holding only the newest message.
        assertEquals(201, mReportHandler.getReported().size());
        assertEquals(1, keeper.count());
    }

    @Test
    public void reportsADayAfterTheLastReport() throws Exception {
        save(message("a")); // the first period starts now
        assertEquals(0, mReportHandler.getReported().size());
        // Moving the last report time back by the whole interval plus one second makes the next
        // save see the period as over.
        long dayAgo = System.currentTimeMillis() - ReportMan.REPORT_MESSAGE_INTERVAL - 1000;
        PreferenceUtils.saveLastReportTime(mApp, dayAgo);

        save(message("b"));

        // Only "a" is reported; "b" stays in the store and the last report time moves forward to
        // about now.
        assertEquals(Arrays.asList("a"), reportedIds());
        assertEquals(1, new MessageDataKeeper(mApp, "message_record").count());
        assertTrue(PreferenceUtils.getLastReportTime(mApp) > dayAgo + 1000);
    }

    /** Saves through a fresh ReportMan, as after a restart, and waits for its pool. */
    private void save(PushMessage msg) throws Exception {
        // ReportMan.get is called once per save, and its pool is shut down below, so a pool is
        // never reused after shutdown.
        ReportMan man = ReportMan.get(mApp);
        man.saveMessage(msg);
        man.mThreadPool.shutdown();
        // Shutting down and then waiting lets any queued report post finish before the test reads
        // the handler; the assert fails if this takes more than 20 s.
        assertTrue(man.mThreadPool.awaitTermination(20, TimeUnit.SECONDS));
    }

    /**
     * Builds the smallest push that PushMessage.parse accepts here, {"message":{"id":id}},
     * received now.
     */
    private static PushMessage message(String id) throws Exception {
        return PushMessage.parse(new JSONObject().put("message", new JSONObject().put("id", id)),
                System.currentTimeMillis());
    }

    /**
     * Reads the "id" of each reported state, keeping the order in which the server received them.
     */
    private List<String> reportedIds() {
        List<String> ids = new ArrayList<String>();
        for (JsonObject state : mReportHandler.getReported()) {
            ids.add(state.get("id").getAsString());
        }
        return ids;
    }
}
