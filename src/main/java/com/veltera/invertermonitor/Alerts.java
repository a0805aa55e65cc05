/*
 * Polls the home PC for health-monitor events and turns them into notifications. schedule
 * registers a periodic JobScheduler job whose onStartJob runs check on a worker thread. check
 * calls fetch, which tries the LAN address first and falls back to the onion address through Tor.
 * It then posts each enabled event and advances the al_last bookmark. The token, addresses,
 * per-type switches, interval and bookmark all live in the one private SharedPreferences file
 * returned by sp, and after a background pass Tor is stopped unless MainActivity.visible is set.
 */
package com.veltera.invertermonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/** Alerts from your own PC.  Periodically the phone asks the PC for events
 *  its health monitor has noted since we last looked and posts each one we
 *  care about as a notification.  LAN first; the .onion over Tor only when
 *  the LAN address doesn't answer. */
public class Alerts extends JobService {

    static final String CH_URGENT = "qnd_alerts";
    static final String CH_INFO   = "";
    static final int JOB = 4711;

    static final String[][] TYPES = {
        {"",          "Battery getting low"},
        {"batt_full", "Battery full"},
        {"overtemp",  "Battery or inverter too hot"},
        {"fault",     "Inverter fault / warning codes"},
        {"grid",      "Grid power lost / back"},
        {"contact",   "PC lost contact with an inverter"},
    };

    static SharedPreferences sp(Context c) { return c.getSharedPreferences("", MODE_PRIVATE); }

    /**
     * Per-type switch keyed by the type string; a type never stored counts as enabled, so event
     * types the user never toggled are posted.
     */
    static boolean on(Context c, String type) { return sp(c).getBoolean("" + type, true); }

    /** (Re)register the background job per the user's choice.  Safe to call
     *  any time; nothing is rescheduled when a job with the same interval is
     *  already pending. */
    static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
        if (!sp(c).contains("token") || !sp(c).getBoolean("al_master", true)) {
            js.cancel(JOB);
            return;
        }
        // JobScheduler's periodic minimum is 15 minutes, so smaller stored values are raised:
        // al_every 5 gives 15 minutes, while 30 stays 30.
        int mins = Math.max(15, sp(c).getInt("al_every", 15));
        // A pending job with this id and the same interval means nothing changed; otherwise the
        // schedule call below replaces any job with this id, for example after the interval
        // setting changes.
        for (JobInfo j : js.getAllPendingJobs())
            if (j.getId() == JOB && j.getIntervalMillis() == mins * DateUtils.MINUTE_IN_MILLIS) return;
        js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, Alerts.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)   // need not be unmetered
            .setPersisted(true).setPeriodic(mins * DateUtils.MINUTE_IN_MILLIS).build());
    }

    /**
     * Creating a channel that already exists leaves the user's settings for it alone, so this can
     * run before every posting pass; below API 26 there are no channels.
     */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH_URGENT, "Problems", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(CH_INFO,   "Good news (battery full, power back)", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Returns the PC's body for path. The LAN gets a 1.5 s connect timeout, and any failure or
     * non-200 answer falls through to Tor. Tor is started (a no-op when already bound) and its
     * SOCKS port is polled every 2 s until timeoutMs runs out, so 90000 ms allows about 45 polls.
     */
    static String fetch(Context c, String path, long timeoutMs) throws Exception {
        SharedPreferences p = sp(c);
        String lan = p.getString("lan", ""), onion = p.getString("onion", ""), tok = p.getString("token", "");
        if (!lan.isEmpty()) try {
            Net.Resp r = Net.lan(lan, path, tok, 1500);
            if (r.code == HttpURLConnection.HTTP_OK) return r.body;
        } catch (Exception ignored) {}
        if (onion.isEmpty()) throw new Exception("not at home");
        Tor.start(c, onion, p.getString("key", ""));
        long deadline = System.currentTimeMillis() + timeoutMs;
        int port;
        while ((port = Tor.socksPort()) < 0) {
            if (System.currentTimeMillis() > deadline) throw new Exception("tor not ready");
            Thread.sleep(2000);
        }
        Net.Resp r = Net.tor(port, onion, path, tok);
        if (r.code != HttpURLConnection.HTTP_OK) throw new Exception("PC answered " + r.code);
        return r.body;
    }

    /** One pass: fetch new events since last time, post the wanted ones.
     *  The first run only sets the bookmark — we never replay history. */
    static synchronized void check(Context c, long timeoutMs) throws Exception {
        // The class-level lock keeps a job pass and any other caller from posting the same batch
        // twice or racing on the bookmark.
        SharedPreferences p = sp(c);
        if (!p.contains("token") || !p.getBoolean("al_master", true)) return;
        // al_last is -1 until the first successful pass; since is clamped to 0 for that first
        // request.
        long last = p.getLong("al_last", -1);
        String body = fetch(c, "/inverters/api/alerts?since=" + Math.max(0, last), timeoutMs);
        JSONObject j = new JSONObject(body);
        long lastId = j.optLong("last_id", 0);
        if (last < 0 || lastId < last) {           // first run, or the PC's event ids went back
            // Rebasing posts nothing: with al_last 500 and a reply carrying last_id 12, the
            // bookmark becomes 12 and the events in this reply are skipped.
            p.edit().putLong("al_last", lastId).apply();
            return;
        }
        JSONArray ev = j.optJSONArray("events");
        channels(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        String name = p.getString("name", "Your system");
        // When events is absent, optJSONArray gives null and nothing is posted, but the bookmark
        // still advances.
        for (int i = 0; ev != null && i < ev.length(); i++) {
            JSONObject e = ev.getJSONObject(i);
            if (!on(c, e.optString("type"))) continue;
            // level picks channel, title and icon: good events go to the info channel under the
            // plain name, and all others go to the high-importance channel with a "needs a look"
            // title.
            boolean good = "".equals(e.optString("level"));
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, good ? CH_INFO : CH_URGENT)
                : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.stat_sys_warning)
             .setContentTitle(good ? name : name + ": needs a look")
             .setContentText(e.optString("text"))
             .setStyle(new Notification.BigTextStyle().bigText(e.optString("text")))
             .setWhen(e.optLong("ts") * DateUtils.SECOND_IN_MILLIS).setShowWhen(true).setAutoCancel(true)
             .setContentIntent(open);
            if (good) b.setSmallIcon(android.R.drawable.stat_notify_more);
            // The notification id derives from the event id, so re-posting the same event replaces
            // its notification: id 123456 gives 123456 % 100000 + 1000 = 24456. A
            // SecurityException is swallowed so the remaining events still post.
            try { nm.notify((int)(e.optLong("id") % 100000) + 1000, b.build()); } catch (SecurityException ignored) {}
        }
        // Written only after the loop, so an exception partway through the list leaves the
        // bookmark unchanged and the same events are fetched again next pass.
        p.edit().putLong("al_last", lastId).putLong("al_checked", System.currentTimeMillis()).apply();
    }

    /**
     * Returning true tells JobScheduler that work continues on the thread. jobFinished(params,
     * false) ends it without a retry, and failures are swallowed so the periodic schedule simply
     * tries again next interval.
     */
    @Override public boolean onStartJob(final JobParameters params) {
        new Thread(() -> {
            try { check(this, 90_000L); }
            catch (Exception ignored) {}
            if (!MainActivity.visible) Tor.stop(this);
            jobFinished(params, false);
        }).start();
        return true;
    }

    /**
     * Returning true asks JobScheduler to reschedule a run that was stopped early; the worker
     * thread itself is not interrupted.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
