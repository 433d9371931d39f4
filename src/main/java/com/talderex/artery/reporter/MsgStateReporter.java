/*
 * Tracks which pushed messages still need a delivery report and sends them in one POST. Messages
 * go into a MessageDataKeeper through saveMessage. report snapshots them, posts them as JSON, and
 * only on a 2xx answer removes them and stamps the report time in PreferenceUtils. Callers can use
 * getUnreportCount and getLastReportTime to decide when to call report.
 */
package com.talderex.artery.reporter;

import android.content.Context;

import com.talderex.artery.model.PushMessage;
import com.talderex.artery.utils.LogUtils;
import com.talderex.artery.utils.PreferenceUtils;
import com.talderex.highlife.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Keeps the state of each received message and reports them to the push server. Reported
 * messages are dropped from the keeper; the report time is kept in PreferenceUtils.
 */
public class MsgStateReporter {

    /**
     * Where report() posts. Null means the artery_report_url setting; tests point it at their
     * own server.
     */
    static String sReportUrl;

    private Context mContext;

    private MessageDataKeeper mMessageKeeper;

    public MsgStateReporter(Context context, MessageDataKeeper messageKeeper) {
        mContext = context;
        mMessageKeeper = messageKeeper;
        // The first report period starts when the reporter is first used.
        if (PreferenceUtils.getLastReportTime(context) == 0) {
            PreferenceUtils.saveLastReportTime(context, System.currentTimeMillis());
        }
    }

    public void saveMessage(PushMessage msg) {
        mMessageKeeper.save(msg);
    }

    public int getUnreportCount() {
        return mMessageKeeper.count();
    }

    /**
     * Epoch milliseconds.
     */
    public long getLastReportTime() {
        return PreferenceUtils.getLastReportTime(mContext);
    }

    /**
     * Posts {"messages":[{"id":"...","state":"received","time":ms},...]}. On a 2xx answer the
     * reported messages no longer count as unreported and the report time is kept; on any
     * failure everything stays for the next report.
     */
    public void report() {
        // The snapshot is taken before the post, so only these ids are removed afterwards. A
        // message saved while the request runs stays for the next report.
        Map<String, Long> messages = mMessageKeeper.getAll();
        String url = sReportUrl != null ? sReportUrl : mContext.getString(R.string.artery_report_url);
        try {
            // With nothing kept, the body is {"messages":[]}; a 2xx answer to it still resets the
            // report time.
            JSONArray states = new JSONArray();
            for (Map.Entry<String, Long> entry : messages.entrySet()) {
                states.put(new JSONObject().put("id", entry.getKey()).put("state", "received")
                        .put("time", entry.getValue()));
            }
            byte[] body = new JSONObject().put("messages", states).toString().getBytes("UTF-8");

            // report does blocking network I/O, so it must run off the main thread, where Android
            // throws NetworkOnMainThreadException.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Blocks until the server answers or the 15 s read timeout fires; a timeout surfaces
            // as an exception caught below.
            int code = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps only the status class: 204 / 100 = 2 passes, while 302 / 100
            // = 3 and 500 / 100 = 5 fail.
            if (code / 100 != 2) {
                LogUtils.d("report failed, http " + code);
                return;
            }
        } catch (Exception e) {
            LogUtils.e(e, "report failed");
            return;
        }
        mMessageKeeper.remove(messages.keySet());
        PreferenceUtils.saveLastReportTime(mContext, System.currentTimeMillis());
        LogUtils.d("reported " + messages.size() + " messages");
    }
}
